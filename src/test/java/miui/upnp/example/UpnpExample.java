/*
 * Runs the example app with local discovery and then with LAN discovery, each time with a callback
 * that does nothing, and closes the app even when a run throws.
 */
package miui.upnp.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import miui.upnp.typedef.device.DiscoveryType;

/**
 * The README's start: the example app over LOCAL, then over LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpExample {

    @Test
    public void run() throws Exception {
        ExampleApp app = new ExampleApp();
        try {
            app.run(DiscoveryType.LOCAL, () -> { });
            app.run(DiscoveryType.LAN, () -> { });
        } finally {
            app.close();
        }
    }
}
