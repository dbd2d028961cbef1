/*
 * Checks that a serial WorkExecutor runs jobs in the order they are put and hands each to the
 * worker registered for its exact class. It also checks that a worker's initialize runs before
 * that worker's jobs and that a throwing job does not stop later ones. The latch counts down on
 * the last job, so log is read only after the queue has drained.
 */
package miui.upnp.utils.worker;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkExecutorTest {

    /**
     * JobB extends JobA, so JobB jobs reaching the second worker show that dispatch is by exact
     * class, not by the first matching supertype.
     */
    static class JobA extends Job {
        final String name;

        JobA(String name) {
            this.name = name;
        }
    }

    static class JobB extends JobA {
        JobB(String name) {
            super(name);
        }
    }

    @Test
    public void runsJobsInOrderOnTheirWorkers() throws Exception {
        final List<String> log = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);

        WorkExecutor executor = WorkExecutorFactory.create(WorkExecutor.Type.SERIAL);
        executor.addWorker(JobA.class, new Worker(null) {
            @Override
            public void initialize() {
                log.add("init");
            }

            @Override
            public void execute(Job job) {
                if (((JobA) job).name.equals("throw")) {
                    throw new IllegalStateException();
                }
                log.add("a:" + ((JobA) job).name);
            }
        });
        // This worker keeps the inherited initialize, so "init" in log comes only from the JobA
        // worker.
        executor.addWorker(JobB.class, new Worker(null) {
            @Override
            public void execute(Job job) {
                log.add("b:" + ((JobA) job).name);
                if (((JobA) job).name.equals("last")) {
                    done.countDown();
                }
            }
        });

        // One job is put before start and the rest after. It still runs first, after "init".
        executor.put(new JobA("1"));
        executor.start();
        executor.put(new JobB("2"));
        // The job named "throw" makes its worker throw. It adds nothing to log, and the jobs after
        // it must still run.
        executor.put(new JobA("throw"));
        executor.put(new JobA("3"));
        executor.put(new JobB("last"));

        assertEquals(true, done.await(5, TimeUnit.SECONDS));
        executor.stop();
        // Expected order: "init", then each job in put order, minus the one that threw.
        assertEquals(Arrays.asList("init", "a:1", "b:2", "a:3", "b:last"), log);
    }
}
