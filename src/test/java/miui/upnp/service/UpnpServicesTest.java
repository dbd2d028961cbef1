/*
 * Runs ExampleApp against the bound services over the local, LAN and BLE transports. It also tests
 * two workers directly: UpnpScannerManager with two callers scanning the same type, and
 * RegistryWorker when an app's action listener has died. The BLE and RFCOMM bridge classes are
 * installed as Robolectric shadows through @Config. Each ExampleApp is closed in tearDown, so its
 * bindings are released even when a test fails.
 */
package miui.upnp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.DeadObjectException;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import miui.upnp.SampleDevice;
import miui.upnp.example.ExampleApp;
import miui.upnp.external.btxmp.RfcommBridge;
import miui.upnp.runtime.ble.BleBridge;
import miui.upnp.runtime.local.UpnpLocalRuntime;
import miui.upnp.service.controlpoint.manager.UpnpScannerManager;
import miui.upnp.service.handler.IActionListener;
import miui.upnp.service.handler.IScanListener;
import miui.upnp.service.host.worker.RegistryWorker;
import miui.upnp.service.host.worker.job.JobRegistry;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.ActionInfoCreator;
import miui.upnp.typedef.deviceupdate.DeviceUpdate;
import miui.upnp.typedef.error.UpnpError;

/**
 * Every job through the bound binders, as an app calls them (ExampleApp checks each answer), over
 * each transport that the services start; and the workers behind them, where two callers share a
 * scan or an app's action listener is gone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBridge.Gatt.class, BleBridge.Server.class, RfcommBridge.Adapter.class, RfcommBridge.Socket.class})
public class UpnpServicesTest {

    // Set only by tests that build an ExampleApp, so tearDown can close it even if run throws.
    private ExampleApp app;

    @After
    public void tearDown() {
        // JUnit makes a new instance for each test, so app is still null in the worker tests that
        // never build one.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void jobsOverLocal() throws Exception {
        app = new ExampleApp();
        // Local discovery needs no extra step while the app runs, so run gets an empty Runnable.
        app.run(DiscoveryType.LOCAL, () -> { });
    }

    @Test
    public void jobsOverLan() throws Exception {
        app = new ExampleApp();
        app.run(DiscoveryType.LAN, () -> { });
    }

    @Test
    public void jobsOverBle() throws Exception {
        // The shadowed adapter is switched on and given an address before the bridges are reset
        // and the app starts.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setAddress("A4:50:46:00:00:02");
        BleBridge.reset();
        // Both bridges are reset before the app starts, so this test starts without bridge state
        // from an earlier one.
        RfcommBridge.reset();
        app = new ExampleApp();
        // Here the Runnable idles the main looper and then calls BleBridge.advertise, the extra
        // step BLE takes where LOCAL and LAN pass an empty one.
        app.run(DiscoveryType.BLE, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            BleBridge.advertise();
        });
    }

    @Test
    public void scanGoesOnForTheCallerStillScanning() throws Exception {
        app = new ExampleApp();
        // A copy-on-write list, because found callbacks may be added from another thread while the
        // test reads the list.
        final List<String> lines = new CopyOnWriteArrayList<>();
        IScanListener listener = new IScanListener.Stub() {
            @Override
            public void onDeviceFound(Device device) {
                lines.add("found " + device.getDeviceId());
            }

            @Override
            public void onDeviceLost(Device device) {
            }

            @Override
            public void onDeviceUpdate(DeviceUpdate update) {
            }
        };
        // Two callers, "first" and "second", scan for the same type through one manager. Stopping
        // "first" must leave the scan running for "second".
        UpnpScannerManager manager = new UpnpScannerManager();
        manager.startScan("first", Collections.singletonList(SampleDevice.SERVICE_TYPE), listener);
        manager.startScan("second", Collections.singletonList(SampleDevice.SERVICE_TYPE), listener);
        manager.stopScan("first");

        Device device = SampleDevice.create("uuid:scanned", DiscoveryType.LOCAL);
        // The device is registered after "first" stopped, so only the scan still held by "second"
        // can report it.
        UpnpLocalRuntime.getInstance().register(device, SampleDevice.HANDLER);
        // found is read before the cleanup and asserted last, so the device is unregistered and
        // the scan stopped even when it was not found.
        boolean found = lines.contains("found uuid:scanned");
        UpnpLocalRuntime.getInstance().unregister(device);
        manager.stopScan("second");
        assertTrue(found);
    }

    @Test
    public void actionFailsWhenItsListenerIsGone() throws Exception {
        RegistryWorker worker = new RegistryWorker(RuntimeEnvironment.getApplication());
        Device device = SampleDevice.create("uuid:gone", DiscoveryType.LOCAL);
        // The listener throws DeadObjectException, as a call to a dead binder process does. The
        // worker must turn that into UPNP_ACTION_FAILED instead of letting it escape onAction.
        worker.doRegister(new JobRegistry(device, null, new IActionListener.Stub() {
            @Override
            public UpnpError onAction(ActionInfo action) throws DeadObjectException {
                throw new DeadObjectException();
            }
        }));
        ActionInfo getStatus = ActionInfoCreator.create(device, SampleDevice.SERVICE_ID, "GetStatus");
        UpnpError error = worker.onAction(getStatus);
        // Unregistered before the assertion, so a failed check still leaves no device registered.
        worker.doUnregister(new JobRegistry(device, null));
        assertEquals(UpnpError.UPNP_ACTION_FAILED, error);
    }
}
