package miui.upnp.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import miui.upnp.example.ExampleApp;
import miui.upnp.external.btxmp.RfcommBridge;
import miui.upnp.runtime.ble.BleBridge;
import miui.upnp.typedef.device.DiscoveryType;

/**
 * Every job through the bound binders, as an app calls them (ExampleApp checks each answer), over
 * each transport that the services start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBridge.Gatt.class, BleBridge.Server.class, RfcommBridge.Adapter.class, RfcommBridge.Socket.class})
public class UpnpServicesTest {

    private ExampleApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void jobsOverLocal() throws Exception {
        app = new ExampleApp();
        app.run(DiscoveryType.LOCAL, () -> { });
    }

    @Test
    public void jobsOverLan() throws Exception {
        app = new ExampleApp();
        app.run(DiscoveryType.LAN, () -> { });
    }

    @Test
    public void jobsOverBle() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setAddress("A4:50:46:00:00:02");
        BleBridge.reset();
        RfcommBridge.reset();
        app = new ExampleApp();
        app.run(DiscoveryType.BLE, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            BleBridge.advertise();
        });
    }
}
