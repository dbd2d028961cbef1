package miui.upnp.runtime.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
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
import miui.upnp.external.btxmp.RfcommBridge;
import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.PropertyChanged;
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
 * RFCOMM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBridge.Gatt.class, BleBridge.Server.class, RfcommBridge.Adapter.class, RfcommBridge.Socket.class})
public class UpnpBleRuntimeTest {
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";
    private static final String HOST_MAC = "A4:50:46:00:00:01";

    private final UpnpBleRuntime runtime = UpnpBleRuntime.getInstance();
    private final Device hosted = SampleDevice.create("uuid:ble-1", DiscoveryType.BLE);
    private final BlockingQueue<Device> found = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        runtime.stop();
        runtime.destroy();
    }

    /**
     * The host registers and advertises SampleDevice; a scan for the type reports into found.
     */
    private void hostAndScan(String mac, Urn type) throws UpnpException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setAddress(mac);
        BleBridge.reset();
        RfcommBridge.reset();
        runtime.initialize(RuntimeEnvironment.getApplication());
        runtime.start();
        runtime.register(hosted, SampleDevice.HANDLER);
        shadowOf(Looper.getMainLooper()).idle();
        BleBridge.advertise();
        runtime.startScan(Collections.singletonList(type), new UpnpScanner.Listener() {
            @Override
            public void onDeviceFound(Device device) {
                found.add(device);
            }

            @Override
            public void onDeviceLost(Device device) {
            }
        });
    }

    private Device discover(String mac) throws Exception {
        hostAndScan(mac, SampleDevice.DEVICE_TYPE);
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
        assertEquals(overGatt, BleBridge.closed());
    }

    @Test
    public void discoversAFullDeviceOverGatt() throws Exception {
        assertFull(discover(HIDDEN_MAC), BleBridge.HOST, true);
    }

    @Test
    public void discoversAFullDeviceOverRfcomm() throws Exception {
        assertFull(discover(HOST_MAC), HOST_MAC, false);
    }

    @Test
    public void aScanForAnotherTypeReportsNothing() throws Exception {
        hostAndScan(HIDDEN_MAC, SampleDevice.OTHER_TYPE);
        for (int i = 0; i < 3000 && !BleBridge.closed(); i++) {
            Thread.sleep(10);
        }
        assertTrue(BleBridge.closed());
        assertNull(found.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void invokeReturnsOutValuesAndTheHandlersError() throws Exception {
        Device device = discover(HIDDEN_MAC);
        ActionInfo getStatus = ActionInfoCreator.create(device, SampleDevice.SERVICE_ID, "GetStatus");
        runtime.invoke(getStatus);
        assertEquals("1", getStatus.getResult("ResultStatus").getCurrentStringValue());

        ActionInfo setTarget = ActionInfoCreator.create(device, SampleDevice.SERVICE_ID, "SetTarget");
        assertTrue(setTarget.setArgumentValueByString("newTargetValue", "1", false, Argument.Direction.IN));
        try {
            runtime.invoke(setTarget);
            fail();
        } catch (UpnpException e) {
            assertEquals(UpnpError.ACTION_EXECUTE, e.toUpnpError());
            assertTrue(e.getMessage(), e.getMessage().contains(UpnpError.UPNP_ACTION_FAILED.getCode() + ","));
        }
    }

    @Test
    public void eventsArriveUntilUnsubscribed() throws Exception {
        Device device = discover(HIDDEN_MAC);
        SubscriptionInfo subscription = new SubscriptionInfo(device.getService(SampleDevice.SERVICE_ID));
        runtime.subscribe(subscription, new UpnpEventHandler() {
            @Override
            public void onEvent(String serviceId, List<PropertyChanged> properties) {
                for (PropertyChanged p : properties) {
                    events.add(serviceId + " " + p.getName() + "=" + p.getValue());
                }
            }

            @Override
            public void onSubscriptionExpired(String serviceId) {
            }
        });

        Service service = hosted.getService(SampleDevice.SERVICE_ID);
        EventInfo event = SampleDevice.status(hosted, "1");
        runtime.sendEvents(event);
        String received;
        do {
            received = events.poll(30, TimeUnit.SECONDS);
        } while (received != null && !received.endsWith("Status=1"));
        assertEquals(SampleDevice.SERVICE_ID + " Status=1", received);

        runtime.unsubscribe(subscription);
        assertTrue(service.getSubscribers().isEmpty());
        runtime.sendEvents(event);
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }
}
