package miui.upnp.utils.worker;

/**
 * A unit of work; its class picks the worker that runs it.
 */
public abstract class Job {
}
