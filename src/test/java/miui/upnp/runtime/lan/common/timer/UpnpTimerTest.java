/*
 * Checks that a UpnpTimer stopped before it fires can be started again, with the second start's
 * object being the first to reach onTimeout.
 */
package miui.upnp.runtime.lan.common.timer;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UpnpTimerTest {

    @Test
    public void startsAgainAfterStop() throws Exception {
        final BlockingQueue<Object> fired = new LinkedBlockingQueue<>();
        UpnpTimer timer = new UpnpTimer(new UpnpTimerListener() {
            @Override
            public int onTimeout(Object object) {
                fired.add(object);
                return 0;
            }
        });
        // The first start is stopped at once, so the first object polled must be "second". The
        // 5-second poll bounds the wait.
        timer.start("first", 1);
        timer.stop();
        timer.start("second", 1);
        assertEquals("second", fired.poll(5, TimeUnit.SECONDS));
        timer.stop();
    }
}
