/*
 * Runs a repeating callback on a Netty HashedWheelTimer. start schedules one timeout that carries
 * an object, and each time it fires, the listener's return value decides whether it is scheduled
 * again. The wheel is created on the first start and dropped by stop. Both methods synchronize on
 * the instance.
 */
package miui.upnp.runtime.lan.common.timer;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.concurrent.TimeUnit;

public class UpnpTimer {
	private Timer timer;
	private MyTask task;
	private Timeout timeout;
	private Object object;
	
   public UpnpTimer(UpnpTimerListener listener) {
	   task = new MyTask(listener);
   }
   
   public synchronized void start(Object object, int second) {
	  if (timer == null) {
		  timer = new HashedWheelTimer();
	  }
	  // A start while a timeout is still pending is ignored, including its object and delay; a new
	  // one is scheduled only after expiry or stop.
	  if (timeout == null || timeout.isExpired()) {
		  this.object = object;
		  timeout = timer.newTimeout(task, second, TimeUnit.SECONDS);
	  }
   }
   
   /**
    * A stopped wheel takes no new timeouts, so the next start makes a new one.
    */
   public synchronized void stop() {
	   if (timer != null) timer.stop();
	   timer = null;
	   timeout = null;
   }
   
   private class MyTask implements TimerTask {
		private UpnpTimerListener listener;
		
		public MyTask(UpnpTimerListener listener) {
			this.listener = listener;
		}

		@Override
		public void run(Timeout timeout) throws Exception {
			int second = listener.onTimeout(object);
			// A return of 30 schedules the same task again 30 seconds later on the same wheel and
			// replaces the stored timeout; zero or a negative value ends the chain.
			if (second > 0) UpnpTimer.this.timeout = timeout.timer().newTimeout(this, second, TimeUnit.SECONDS);
		}
   }
}
