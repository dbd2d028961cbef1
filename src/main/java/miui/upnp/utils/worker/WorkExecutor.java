/*
 * Contract for a queue that dispatches jobs by their class, with a type enum that
 * WorkExecutorFactory uses to choose an implementation.
 */
package miui.upnp.utils.worker;

/**
 * Queues jobs and hands each one to the worker added for its class.
 */
public interface WorkExecutor {

    enum Type {
        /** One thread runs the jobs in submission order. */
        SERIAL,
    }

    void addWorker(Class<? extends Job> jobClass, Worker worker);

    void start();

    void stop();

    void put(Job job);
}
