/*
 * Drives UpnpBleRuntime from end to end. host() registers SampleDevice and puts its advertisement
 * in the scanner, and scan() or discover() then finds it through the listener into found. After
 * that, invoke, subscribe and sendEvents travel between the two ends. The host's adapter address
 * chooses the path: GATT through BleBridge, or RFCOMM through RfcommBridge. The later tests use
 * BleConnector and BleUartClient alone, against a device whose connectGatt calls are only
 * collected, and bring links up by hand. The runtime is a singleton, so tearDown stops and
 * destroys it after every test.
 */
package miui.upnp.runtime.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import miui.upnp.SampleDevice;
import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.external.btxmp.RfcommBridge;
import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.runtime.ble.core.Blexmp;
import miui.upnp.runtime.ble.core.data.BleUuid;
import miui.upnp.runtime.ble.core.uart.BleConnector;
import miui.upnp.runtime.ble.core.uart.BleUartClient;
import miui.upnp.runtime.ble.core.uart.BleUartServer;
import miui.upnp.runtime.ble.host.provider.UpnpBleDeviceProviderImpl;
import miui.upnp.runtime.ble.register.UpnpBleRegistry;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.ActionInfoCreator;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

/**
 * UpnpBleRuntime hosts SampleDevice and, as a control point in the same JVM, finds and uses it.
 * With the address Android 6+ hands apps, the host is reached over GATT; with a real one, over
 * RFCOMM. The GATT link, the UART client and the host's device provider are also tried alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBridge.Gatt.class, BleBridge.Server.class, RfcommBridge.Adapter.class, RfcommBridge.Socket.class})
public class UpnpBleRuntimeTest {
    // With this address the host is reached over GATT.
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";
    // A real address, with which the host is reached over RFCOMM.
    private static final String HOST_MAC = "A4:50:46:00:00:01";

    // One instance shared by all tests, which tearDown stops and destroys.
    private final UpnpBleRuntime runtime = UpnpBleRuntime.getInstance();
    private final Device hosted = SampleDevice.create("uuid:ble-1", DiscoveryType.BLE);
    // Devices the scan listener reports, in the order they arrive.
    private final BlockingQueue<Device> found = new LinkedBlockingQueue<>();
    // Event lines written by handler and read by assertStatusOne.
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final UpnpScanner.Listener listener = new UpnpScanner.Listener() {
        @Override
        public void onDeviceFound(Device device) {
            found.add(device);
        }

        @Override
        public void onDeviceLost(Device device) {
        }
    };
    private final UpnpEventHandler handler = SampleDevice.events(events);

    @After
    public void tearDown() {
        runtime.stop();
        runtime.destroy();
    }

    /**
     * The host registers and advertises SampleDevice.
     */
    private void host(String mac) throws UpnpException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Bluetooth is on and the address is set before initialize, so the runtime starts on the
        // path this address chooses.
        shadowOf(adapter).setAddress(mac);
        // Both bridges are cleared before the runtime starts, so nothing left by an earlier test
        // is reached.
        BleBridge.reset();
        RfcommBridge.reset();
        runtime.initialize(RuntimeEnvironment.getApplication());
        runtime.start();
        runtime.register(hosted, SampleDevice.HANDLER);
        // Runs what register posted to the main looper before advertise() reads the host's last
        // advertising data.
        shadowOf(Looper.getMainLooper()).idle();
        BleBridge.advertise();
    }

    /**
     * A scan for the type reports into found.
     */
    private void scan(Urn type) throws UpnpException {
        runtime.startScan(Collections.singletonList(type), listener);
    }

    private Device discover(String mac) throws Exception {
        host(mac);
        scan(SampleDevice.DEVICE_TYPE);
        // Waits up to 30 seconds; a scan that never reports leaves null and fails here.
        Device device = found.poll(30, TimeUnit.SECONDS);
        assertNotNull(device);
        return device;
    }

    private static void assertFull(Device device, String address, boolean overGatt) {
        assertEquals("uuid:ble-1", device.getDeviceId());
        assertEquals(address, device.getAddress());
        assertEquals(Collections.singletonList(DiscoveryType.BLE), device.getDiscoveryTypes());
        Service service = device.getService(SampleDevice.SERVICE_ID);
        assertEquals("ResultStatus", service.getAction("GetStatus").getArguments().get(0).getName());
        assertTrue(service.getProperty("Status").getDefinition().isSendEvents());
        // Over GATT, the control point's link to the host has been made and closed by the time the
        // device is reported. Over RFCOMM no GATT client is ever recorded, so closed() stays
        // false.
        assertEquals(overGatt, BleBridge.closed());
    }

    @Test
    public void discoversAFullDeviceOverGatt() throws Exception {
        // The address is HOST, the advertiser's, because the device was reached through its
        // advertisement.
        assertFull(discover(HIDDEN_MAC), BleBridge.HOST, true);
    }

    @Test
    public void discoversAFullDeviceOverRfcomm() throws Exception {
        assertFull(discover(HOST_MAC), HOST_MAC, false);
    }

    @Test
    public void aScanForAnotherTypeReportsNothing() throws Exception {
        host(HIDDEN_MAC);
        scan(SampleDevice.OTHER_TYPE);
        // Waits up to 3000 × 10 ms, which is 30 seconds, for the scanner to connect to the host
        // and close the link again, so the check below comes after the type was judged.
        for (int i = 0; i < 3000 && !BleBridge.closed(); i++) {
            Thread.sleep(10);
        }
        assertTrue(BleBridge.closed());
        // Once the link has closed, no device of the wrong type is reported within a second.
        assertNull(found.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aScanFindsTheDeviceWhenBluetoothWasOffAtInitialize() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        // Initialized with Bluetooth off and no always-on BLE scanning. discover() then turns
        // Bluetooth on and initializes again, and the scan must still find the device.
        runtime.initialize(RuntimeEnvironment.getApplication());
        discover(HIDDEN_MAC);
    }

    /**
     * Threads started since before that run code of the owner end within 3 seconds.
     */
    private static void assertThreadsEnd(Set<Thread> before, Class<?> owner) throws InterruptedException {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Only threads that are new since before and whose stack, at this moment, holds a
            // frame of the owner class are checked; each gets 3 seconds to end.
            if (!before.contains(thread.getKey()) && Arrays.toString(thread.getValue()).contains(owner.getName())) {
                thread.getKey().join(3000);
                assertFalse(thread.getKey().isAlive());
            }
        }
    }

    @Test
    public void aStoppedScanEndsItsWorkersAndAScanAgainFindsTheDevice() throws Exception {
        // Taken before the runtime starts, so every registry thread from the scan counts as new.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        discover(HIDDEN_MAC);
        runtime.stopScan();
        // stopScan must end every new thread still running UpnpBleRegistry code.
        assertThreadsEnd(before, UpnpBleRegistry.class);
        scan(SampleDevice.DEVICE_TYPE);
        assertNotNull(found.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void aLostPeerIsFoundAgainWhenScanned() throws Exception {
        host(HIDDEN_MAC);
        // A second registry beside the runtime, driven directly.
        UpnpBleRegistry registry = new UpnpBleRegistry(RuntimeEnvironment.getApplication());
        registry.initialize(Blexmp.getInstance(), Btxmp.getInstance());
        List<Urn> types = Collections.singletonList(SampleDevice.DEVICE_TYPE);
        registry.discover(types, listener);
        Device device = found.poll(30, TimeUnit.SECONDS);
        assertNotNull(device);
        // Drops the device by its address; the next discover must report it again.
        registry.onDeviceLost(device.getAddress());
        registry.discover(types, listener);
        assertNotNull(found.poll(30, TimeUnit.SECONDS));
        registry.stop();
    }

    @Test
    public void aRestartWhileALinkIsAwaitedStillConnects() throws Exception {
        host(HIDDEN_MAC);
        // The host is not reached, so the connect task waits out its attempt.
        BleBridge.reset();
        scan(SampleDevice.DEVICE_TYPE);
        // Gives the scan time to reach the host and start waiting for a link that never comes up.
        Thread.sleep(1000);
        runtime.stop();
        runtime.destroy();
        // host() resets both bridges and starts afresh, and the new scan must still connect and
        // find the device.
        discover(HIDDEN_MAC);
    }

    @Test
    public void aDeviceRegisteredAgainAfterARestartIsFound() throws Exception {
        host(HIDDEN_MAC);
        runtime.unregister(hosted);
        // Stopped but not destroyed. discover() then initializes, starts and registers again, and
        // the device must be found.
        runtime.stop();
        discover(HIDDEN_MAC);
    }

    @Test
    public void twoDevicesRegisteredAtOnceEndTheHostsSendingWhenBothAreGone() throws Exception {
        // Taken before initialize, so every thread the host starts counts as new.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        runtime.initialize(RuntimeEnvironment.getApplication());
        Device second = SampleDevice.create("uuid:ble-2", DiscoveryType.BLE);
        // The second comes before the advertising is reported started.
        runtime.register(hosted, SampleDevice.HANDLER);
        runtime.register(second, SampleDevice.HANDLER);
        runtime.unregister(hosted);
        runtime.unregister(second);
        // Once both devices are gone, every new thread running BleUartServer code must end.
        assertThreadsEnd(before, BleUartServer.class);
    }

    @Test
    public void invokeReturnsOutValuesAndTheHandlersError() throws Exception {
        Device device = discover(HIDDEN_MAC);
        ActionInfo getStatus = ActionInfoCreator.create(device, SampleDevice.SERVICE_ID, "GetStatus");
        runtime.invoke(getStatus);
        // The host's handler answers GetStatus with 1, which comes back as the ResultStatus out
        // value.
        assertEquals("1", getStatus.getResult("ResultStatus").getCurrentStringValue());

        ActionInfo setTarget = ActionInfoCreator.create(device, SampleDevice.SERVICE_ID, "SetTarget");
        // True means the value was accepted as an IN argument.
        assertTrue(setTarget.setArgumentValueByString("newTargetValue", "1", false, Argument.Direction.IN));
        try {
            runtime.invoke(setTarget);
            fail();
        } catch (UpnpException e) {
            // A handler failure arrives as ACTION_EXECUTE, and its message holds the
            // UPNP_ACTION_FAILED code followed by a comma.
            assertEquals(UpnpError.ACTION_EXECUTE, e.toUpnpError());
            assertTrue(e.getMessage(), e.getMessage().contains(UpnpError.UPNP_ACTION_FAILED.getCode() + ","));
        }
    }

    @Test
    public void eventsArriveUntilUnsubscribed() throws Exception {
        Device device = discover(HIDDEN_MAC);
        SubscriptionInfo subscription = new SubscriptionInfo(device.getService(SampleDevice.SERVICE_ID));
        runtime.subscribe(subscription, handler);

        // The host's own service, whose subscriber list the unsubscribe must empty.
        Service service = hosted.getService(SampleDevice.SERVICE_ID);
        EventInfo event = SampleDevice.status(hosted, "1");
        runtime.sendEvents(event);
        assertStatusOne();

        runtime.unsubscribe(subscription);
        // Checked on the host's side, so the unsubscribe must have reached the host before it
        // returns.
        assertTrue(service.getSubscribers().isEmpty());
        runtime.sendEvents(event);
        // With no subscriber left, nothing arrives within a second.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Events of other values, as the one sent on subscribing, are skipped.
     */
    private void assertStatusOne() throws InterruptedException {
        String received;
        do {
            // Each poll waits up to 30 seconds; a timeout gives null, which ends the loop and
            // fails the assertion.
            received = events.poll(30, TimeUnit.SECONDS);
        } while (received != null && !received.endsWith("Status=1"));
        assertEquals(SampleDevice.SERVICE_ID + " Status=1", received);
    }

    @Test
    public void eventsStillArriveForTheSubscriptionLeft() throws Exception {
        Service service = discover(HIDDEN_MAC).getService(SampleDevice.SERVICE_ID);
        SubscriptionInfo first = new SubscriptionInfo(service);
        SubscriptionInfo second = new SubscriptionInfo(service);
        // The next request waits until the host has sent the event it sends on subscribing, as
        // its notifications and the client's writes share one characteristic.
        runtime.subscribe(first, handler);
        Thread.sleep(1000);
        runtime.subscribe(second, handler);
        // The same wait, so the unsubscribe is not written while the event for the second
        // subscription is being sent.
        Thread.sleep(1000);
        runtime.unsubscribe(first);
        runtime.sendEvents(SampleDevice.status(hosted, "1"));
        // Only first was dropped, so second still receives the new status.
        assertStatusOne();
        runtime.unsubscribe(second);
    }

    @Test
    public void hostDevicesCanBeIteratedWhileOneIsAdded() {
        UpnpBleDeviceProviderImpl provider = new UpnpBleDeviceProviderImpl();
        provider.add(hosted, SampleDevice.HANDLER);
        // The iterator is taken before the second add, and next() must still return hosted after
        // the change.
        Iterator<Device> devices = provider.getDevices().iterator();
        provider.add(SampleDevice.create("uuid:ble-2", DiscoveryType.BLE), SampleDevice.HANDLER);
        assertEquals(hosted, devices.next());
    }

    /**
     * HOST, whose GATT clients go into gatts; Bluetooth is on.
     */
    private static BluetoothDevice remoteHost(List<BluetoothGatt> gatts) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice remote = adapter.getRemoteDevice(BleBridge.HOST);
        // Each connectGatt to HOST is only collected, so no link comes up until a test calls
        // connect() on the collected client.
        shadowOf(remote).setGattConnectionInterceptor(gatts::add);
        return remote;
    }

    /**
     * The connector connects and its link comes up.
     */
    private static <T extends BleConnector> T linkUp(T connector, List<BluetoothGatt> gatts) {
        // connect() must accept, and its connectGatt puts the first client into gatts.
        assertTrue(connector.connect());
        // Brings that client's link up as the remote side would.
        gatts.get(0).connect();
        return connector;
    }

    @Test
    public void aLinkThatDroppedConnectsAgain() {
        List<BluetoothGatt> gatts = new ArrayList<>();
        BleConnector connector = linkUp(new BleConnector(RuntimeEnvironment.getApplication(), remoteHost(gatts)), gatts);
        // The link drops from the remote side.
        shadowOf(gatts.get(0)).notifyDisconnection(BleBridge.HOST);
        assertTrue(connector.connect());
        // Connected again as soon as the second connect returns true.
        assertEquals(BleConnector.State.Connected, connector.getState());
    }

    @Test
    public void aReadAfterDisconnectFails() {
        List<BluetoothGatt> gatts = new ArrayList<>();
        BleConnector connector = linkUp(new BleConnector(RuntimeEnvironment.getApplication(), remoteHost(gatts)), gatts);
        BluetoothGattCharacteristic io = new BluetoothGattCharacteristic(BleUuid.CHAR_UPNP_IO,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The characteristic is placed in SERVICE_MI_SERVICE, with value 1.
        new BluetoothGattService(BleUuid.SERVICE_MI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .addCharacteristic(io);
        io.setValue(new byte[]{1});
        assertNotNull(connector.read(io));
        connector.disconnect();
        // A read works while connected and gives null once disconnected.
        assertNull(connector.read(io));
    }

    @Test
    public void aCallbackOnItsWayWhenDisconnectedLeavesTheLinkClosed() {
        List<BluetoothGatt> gatts = new ArrayList<>();
        BleConnector connector = linkUp(new BleConnector(RuntimeEnvironment.getApplication(), remoteHost(gatts)), gatts);
        connector.disconnect();
        // A connected report that arrives after disconnect must not bring the link back.
        connector.onConnectionStateChange(gatts.get(0), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(BleConnector.State.Disconnected, connector.getState());
        assertTrue(connector.connect());
        // The next connect opens a new client instead of reusing the closed one, so two have been
        // made.
        assertEquals(2, gatts.size());
    }

    @Test
    public void aClientConnectedAgainAndCancelledEndsItsSendingThread() throws Exception {
        List<BluetoothGatt> gatts = new ArrayList<>();
        BleUartClient client = new BleUartClient(RuntimeEnvironment.getApplication(), remoteHost(gatts));
        // Taken after the client is built, so the threads it starts when linking and connecting
        // again count as new.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        linkUp(client, gatts);
        // connect() on a link that is already up still returns true.
        assertTrue(client.connect());
        client.cancel();
        // cancel() must end every new thread running BleUartClient code.
        assertThreadsEnd(before, BleUartClient.class);
    }
}
