/*
 * Holds the Context given at construction for subclasses, which do their work in execute between
 * the initialize and destroy calls.
 */
package miui.upnp.utils.worker;

import android.content.Context;

/**
 * Runs the jobs of the classes it was added for, one at a time on the executor's thread.
 */
public abstract class Worker {

    protected final Context context;

    public Worker(Context context) {
        this.context = context;
    }

    /** Called when the executor starts. */
    public void initialize() {
    }

    /** Called when the executor stops. */
    public void destroy() {
    }

    public abstract void execute(Job job);
}
