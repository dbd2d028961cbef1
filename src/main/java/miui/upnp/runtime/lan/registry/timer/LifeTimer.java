/*
 * Runs one expiry countdown at a time, in seconds, on a Netty HashedWheelTimer made on first
 * start, and reports the USN recorded at start to a LifeTimerListener when it ends. start keeps a
 * pending countdown, restart cancels it first, and stop shuts the wheel down. The one task object
 * is reused and reads the shared usn field only when it fires.
 */
package miui.upnp.runtime.lan.registry.timer;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.concurrent.TimeUnit;

public class LifeTimer {
    private static final String TAG = LifeTimer.class.getSimpleName();

    private Timer timer;
    private Timeout timeout;
    private String usn;
    private MyTask task;

    public LifeTimer(LifeTimerListener listener) {
        this.task = new MyTask(listener);
    }

    /**
     * Replaces the pending timeout, if any, with one for this usn.
     */
    public synchronized void restart(String usn, long maxage) {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
        start(usn, maxage);
    }

    public synchronized void start(String usn, long maxage) {
        if (timer == null) {
            timer = new HashedWheelTimer();
        }

        // While a countdown is pending, start with another usn or age is ignored.
        if (timeout == null || timeout.isExpired()) {
            this.usn = usn;
            timeout = timer.newTimeout(task, maxage, TimeUnit.SECONDS);
        }
    }

    /**
     * A stopped wheel takes no new timeouts, so the next start makes a new one.
     */
    public synchronized void stop() {
        if (timeout != null) {
            timeout.cancel();
        }
        if (timer != null) {
            timer.stop();
        }
        timer = null;
        timeout = null;
    }

    /**
     * Stops only when a pending countdown belongs to this usn; null or an expired countdown
     * returns false.
     */
    public boolean stopIfNecessary(String usn) {
        boolean ret = false;
        if (isStartedBy(usn)) {
            ret = true;
            stop();
        }

        return ret;
    }

    private boolean isRunning() {
        boolean ret = false;
        if (timeout != null) {
            ret = !timeout.isExpired();
        }
        return ret;
    }

    private boolean isStartedBy(String usn) {
        boolean ret = false;
        if (isRunning() && usn != null) {
            ret = this.usn.equals(usn);
        }
        return ret;
    }

    private class MyTask implements TimerTask {
        private LifeTimerListener listener;

        public MyTask(LifeTimerListener listener) {
            this.listener = listener;
        }

        @Override
        public void run(Timeout timeout) throws Exception {
            // Called on the wheel's worker thread, not the caller's.
            listener.onLifeTimeout(usn);
        }
    }
}
