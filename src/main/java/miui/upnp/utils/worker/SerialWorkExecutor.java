/*
 * Runs queued jobs on a single background thread, looking up each job's worker by its exact class.
 * start initializes every worker in the order it was added and then starts the thread. stop
 * interrupts the thread, drops waiting jobs and destroys the workers. put never blocks, and jobs
 * put before start wait in the queue until the thread runs.
 */
package miui.upnp.utils.worker;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One thread takes the jobs in submission order. A job whose worker throws is logged and the next
 * one still runs.
 */
class SerialWorkExecutor implements WorkExecutor, Runnable {

    private static final String TAG = SerialWorkExecutor.class.getSimpleName();

    /**
     * Insertion order fixes the order of the initialize and destroy calls.
     */
    private final Map<Class<? extends Job>, Worker> workers = new LinkedHashMap<>();
    private final BlockingQueue<Job> jobs = new LinkedBlockingQueue<>();
    private Thread thread;

    @Override
    public synchronized void addWorker(Class<? extends Job> jobClass, Worker worker) {
        workers.put(jobClass, worker);
    }

    @Override
    public synchronized void start() {
        // Repeated start calls do nothing while the thread is set.
        if (thread == null) {
            for (Worker worker : workers.values()) {
                worker.initialize();
            }
            thread = new Thread(this, TAG);
            thread.start();
        }
    }

    @Override
    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
            jobs.clear();
            for (Worker worker : workers.values()) {
                worker.destroy();
            }
        }
    }

    @Override
    public void put(Job job) {
        jobs.offer(job);
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Job job;
            try {
                job = jobs.take();
            } catch (InterruptedException e) {
                break;
            }

            Worker worker;
            synchronized (this) {
                // Lookup is by exact class, so a subclass of a registered job class has no worker
                // and is logged and dropped. The read is under the lock because addWorker may run
                // on another thread.
                worker = workers.get(job.getClass());
            }

            if (worker == null) {
                Log.e(TAG, "no worker for " + job.getClass().getSimpleName());
                continue;
            }

            try {
                worker.execute(job);
            } catch (RuntimeException e) {
                Log.e(TAG, "job failed: " + job.getClass().getSimpleName(), e);
            }
        }
    }
}
