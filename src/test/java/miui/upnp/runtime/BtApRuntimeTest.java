package miui.upnp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import miui.upnp.SampleDevice;
import miui.upnp.external.bt.ExBluetoothClass;
import miui.upnp.external.btxmp.RfcommBridge;
import miui.upnp.runtime.ap.UpnpApRuntime;
import miui.upnp.runtime.bt.UpnpBtRuntime;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.PropertyChanged;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.ActionInfoCreator;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

/**
 * The classic Bluetooth and Wi-Fi AP runtimes, each as host and control point in one process: the
 * control point dials this adapter's own address, and RfcommBridge hands that call to the host's
 * listening socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BtApRuntimeTest.ShadowTethering.class, RfcommBridge.Adapter.class, RfcommBridge.Socket.class})
public class BtApRuntimeTest {
    private static final String HOST = "00:11:22:33:44:55";
    private static final String DEVICE_ID = "uuid:light-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    private BluetoothAdapter adapter;
    private Device found;

    /**
     * Records the hotspot that the platform is asked to raise; Robolectric has no tethering.
     */
    @Implements(WifiManager.class)
    public static class ShadowTethering extends ShadowWifiManager {
        static SoftApConfiguration hotspot;

        @Implementation
        protected boolean startTetheredHotspot(SoftApConfiguration config) {
            hotspot = config;
            return true;
        }

        @Implementation
        protected boolean stopSoftAp() {
            hotspot = null;
            return true;
        }
    }

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setAddress(HOST);
        RfcommBridge.reset();
    }

    @Test
    public void classicBluetoothRuntime() throws Exception {
        UpnpBtRuntime runtime = UpnpBtRuntime.getInstance();
        Device hosted = host(runtime);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());

        runtime.startScan(Collections.singletonList(SampleDevice.SERVICE_TYPE), scanListener());
        BluetoothDevice inquired = adapter.getRemoteDevice(HOST);
        shadowOf(inquired).setBluetoothClass(new BluetoothClass(ExBluetoothClass.Service.UPNPBT | BluetoothClass.Device.PHONE_SMART));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, inquired));
        shadowOf(Looper.getMainLooper()).idle();
        control(runtime, hosted, DiscoveryType.BLUETOOTH);

        runtime.unregister(hosted);
        runtime.stop();
        runtime.destroy();
    }

    @Test
    public void wifiApRuntime() throws Exception {
        UpnpApRuntime runtime = UpnpApRuntime.getInstance();
        Device hosted = host(runtime);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("HomeNetwork"), scanResult(ShadowTethering.hotspot.getSsid())));

        runtime.startScan(Collections.singletonList(SampleDevice.SERVICE_TYPE), scanListener());
        shadowOf(Looper.getMainLooper()).idle();
        control(runtime, hosted, DiscoveryType.AP);

        shadowOf(wifi).setScanResults(Collections.singletonList(scanResult("HomeNetwork")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("lost " + DEVICE_ID, log.poll(5, TimeUnit.SECONDS));

        runtime.unregister(hosted);
        assertNull(ShadowTethering.hotspot);
        runtime.stop();
        runtime.destroy();
    }

    private <R extends UpnpRuntime & UpnpRegistrar> Device host(R runtime) throws UpnpException {
        runtime.initialize(app);
        runtime.start();
        Device device = SampleDevice.create(DEVICE_ID);
        runtime.register(device, SampleDevice.HANDLER);
        return device;
    }

    /**
     * Takes the device found, then invokes both actions, subscribes, sends an event and
     * unsubscribes.
     */
    private <R extends UpnpInvoker & UpnpSubscriber & UpnpPublisher> void control(R runtime, Device hosted,
            DiscoveryType type) throws Exception {
        assertEquals("found " + DEVICE_ID, log.poll(15, TimeUnit.SECONDS));
        assertEquals(HOST, found.getAddress());
        assertEquals(Collections.singletonList(type), found.getDiscoveryTypes());
        assertEquals(SampleDevice.DEVICE_TYPE, found.getDeviceType());
        Service service = found.getService(SampleDevice.SERVICE_ID);
        assertEquals(2, service.getActions().size());
        assertTrue(service.getProperty("Status").getDefinition().isSendEvents());

        ActionInfo getStatus = ActionInfoCreator.create(found, SampleDevice.SERVICE_ID, "GetStatus");
        runtime.invoke(getStatus);
        assertEquals("1", getStatus.getResult("ResultStatus").getCurrentStringValue());
        try {
            runtime.invoke(ActionInfoCreator.create(found, SampleDevice.SERVICE_ID, "SetTarget"));
            fail();
        } catch (UpnpException e) {
            assertEquals(UpnpError.ACTION_EXECUTE, e.toUpnpError());
            assertTrue(e.getMessage(), e.getMessage().contains(UpnpError.UPNP_ACTION_FAILED.toString()));
        }

        SubscriptionInfo subscription = new SubscriptionInfo(service);
        runtime.subscribe(subscription, new UpnpEventHandler() {
            @Override
            public void onEvent(String serviceId, List<PropertyChanged> properties) {
                for (PropertyChanged p : properties) {
                    log.add(serviceId + " " + p.getName() + "=" + p.getValue());
                }
            }

            @Override
            public void onSubscriptionExpired(String serviceId) {
            }
        });
        assertNotNull(subscription.getSubscriptionId());
        Service hostedService = hosted.getService(SampleDevice.SERVICE_ID);
        EventInfo event = SampleDevice.status(hosted, "1");
        runtime.sendEvents(event);
        String received;
        do {
            received = log.poll(5, TimeUnit.SECONDS);
        } while ((SampleDevice.SERVICE_ID + " Status=0").equals(received));
        assertEquals(SampleDevice.SERVICE_ID + " Status=1", received);

        runtime.unsubscribe(subscription);
        assertTrue(hostedService.getSubscribers().isEmpty());
        // The initial notify, which may read the event's value, came before the unsubscribe reply.
        log.clear();
        runtime.sendEvents(event);
        assertNull(log.poll(300, TimeUnit.MILLISECONDS));
    }

    private UpnpScanner.Listener scanListener() {
        return new UpnpScanner.Listener() {
            @Override
            public void onDeviceFound(Device device) {
                found = device;
                log.add("found " + device.getDeviceId());
            }

            @Override
            public void onDeviceLost(Device device) {
                log.add("lost " + device.getDeviceId());
            }
        };
    }

    private static ScanResult scanResult(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }
}
