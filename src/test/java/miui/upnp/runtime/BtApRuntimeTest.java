/*
 * Runs the classic Bluetooth and Wi-Fi AP runtimes end to end in one process. host() registers a
 * sample device, and a faked discovery event makes the same runtime find it. control() then drives
 * invocation, subscription and eventing through the runtime and checks what reaches the log. In
 * the AP test, discovery comes from a scan result carrying the hotspot SSID that ShadowTethering
 * captured. Two more tests drive the registries and the device factory directly against a btxmp
 * host from serve(), whose replies the gate can hold while a scan is stopped.
 */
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

import org.json.JSONObject;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import miui.upnp.SampleDevice;
import miui.upnp.external.base.device.DeviceCapabilities;
import miui.upnp.external.bt.ExBluetoothClass;
import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.external.btxmp.BtxmpClient;
import miui.upnp.external.btxmp.RfcommBridge;
import miui.upnp.external.wifi.ap.ssid.CustomSsid;
import miui.upnp.helper.DeviceHelper;
import miui.upnp.helper.ServiceHelper;
import miui.upnp.runtime.ap.UpnpApRuntime;
import miui.upnp.runtime.ap.registry.UpnpApRegistry;
import miui.upnp.runtime.bt.UpnpBtRuntime;
import miui.upnp.runtime.bt.host.UpnpBtHost;
import miui.upnp.runtime.bt.registry.UpnpBtDeviceFactory;
import miui.upnp.runtime.bt.registry.UpnpBtRegistry;
import miui.upnp.runtime.lan.Recorder;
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
import miui.upnp.xmp.extension.iq.Get;
import miui.upnp.xmp.extension.iq.Invoke;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.iq.IQHandler;

/**
 * The classic Bluetooth and Wi-Fi AP runtimes, each as host and control point in one process: the
 * control point dials this adapter's own address, and RfcommBridge hands that call to the host's
 * listening socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BtApRuntimeTest.ShadowTethering.class, RfcommBridge.Adapter.class, RfcommBridge.Socket.class})
public class BtApRuntimeTest {
    // The adapter's own address, used both as the host and as the address of the device the
    // control point finds.
    private static final String HOST = "00:11:22:33:44:55";
    private static final String DEVICE_ID = "uuid:light-1";

    private final Application app = RuntimeEnvironment.getApplication();
    // log gets the recorder's found and lost lines, and through SampleDevice.events the first
    // subscription's event lines.
    private final Recorder recorder = new Recorder();
    private final BlockingQueue<String> log = recorder.log;
    // URIs that the host's document handler was asked for, so a test knows when a fetch has
    // reached the host.
    private final BlockingQueue<String> asked = new LinkedBlockingQueue<>();
    // A zero count lets document replies go at once, and fetchHeldAtTheHost swaps in a count of
    // one to hold them. The field is volatile because the host's handler thread reads it.
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private BluetoothAdapter adapter;

    /**
     * Records the hotspot that the platform is asked to raise; Robolectric has no tethering.
     */
    @Implements(WifiManager.class)
    public static class ShadowTethering extends ShadowWifiManager {
        /**
         * Null when no hotspot is up; wifiApRuntime reads the SSID from it and expects null again
         * after unregistering.
         */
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
        // Hosting over classic Bluetooth starts the platform's request to make the adapter
        // discoverable.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());

        runtime.startScan(Collections.singletonList(SampleDevice.SERVICE_TYPE), recorder);
        // The inquired device is the adapter itself, classed with the UPnP-over-Bluetooth service
        // bit so the runtime takes it as a candidate.
        BluetoothDevice inquired = adapter.getRemoteDevice(HOST);
        shadowOf(inquired).setBluetoothClass(new BluetoothClass(ExBluetoothClass.Service.UPNPBT | BluetoothClass.Device.PHONE_SMART));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, inquired));
        // Runs the main looper so the broadcast reaches the runtime's receiver.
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
        // The scan lists an unrelated network next to the hotspot's SSID, and only the hotspot
        // should become a device.
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("HomeNetwork"), scanResult(ShadowTethering.hotspot.getSsid())));

        runtime.startScan(Collections.singletonList(SampleDevice.SERVICE_TYPE), recorder);
        shadowOf(Looper.getMainLooper()).idle();
        control(runtime, hosted, DiscoveryType.AP);

        // Drops the hotspot from the scan and moves the clock on 30 seconds, so the runtime can
        // notice it is gone and report it lost.
        shadowOf(wifi).setScanResults(Collections.singletonList(scanResult("HomeNetwork")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("lost " + DEVICE_ID, log.poll(5, TimeUnit.SECONDS));

        runtime.unregister(hosted);
        // Unregistering the device stopped the hotspot.
        assertNull(ShadowTethering.hotspot);
        runtime.stop();
        runtime.destroy();
    }

    @Test
    public void classicBluetoothDeviceWithAnUnknownDataTypeIsNotCreated() throws Exception {
        Device light = SampleDevice.create(DEVICE_ID);
        // Misspelling the boolean data type in the SCPD leaves a type the factory cannot read, so
        // it must return null rather than a device.
        Btxmp btxmp = serve(light, ServiceHelper.toXml(light.getService(SampleDevice.SERVICE_ID))
                .replace(">boolean<", ">boolen<"));
        assertNull(UpnpBtDeviceFactory.create(btxmp, HOST));
        btxmp.destroy();
    }

    @Test
    public void aFetchThatEndsAfterTheScanStopsReportsNothing() throws Exception {
        Device light = SampleDevice.create(DEVICE_ID);
        Btxmp btxmp = serve(light, ServiceHelper.toXml(light.getService(SampleDevice.SERVICE_ID)));
        List<Urn> filters = Collections.singletonList(SampleDevice.SERVICE_TYPE);

        UpnpBtRegistry bt = new UpnpBtRegistry(app);
        bt.initialize(btxmp);
        bt.discover(filters, recorder);
        // The fetch runs on its own thread and stops at the host. Discovery is stopped while it
        // waits, then the gate opens, and once the fetch ends nothing may have been logged.
        Thread fetch = fetchHeldAtTheHost(() -> bt.onDeviceFound(adapter.getRemoteDevice(HOST), 0, null, null, null));
        bt.stopDiscovery();
        gate.countDown();
        fetch.join();
        assertNull(log.poll());

        UpnpApRegistry ap = new UpnpApRegistry(app);
        ap.initialize(btxmp);
        ap.startScan(filters, recorder);
        // Hands the AP registry an SSID built for HOST, as if a scan had found it.
        fetch = fetchHeldAtTheHost(() -> ap.onApFound(CustomSsid.createMidropV2(HOST, new DeviceCapabilities(), (byte) 0)));
        ap.stopScan();
        gate.countDown();
        fetch.join();
        assertNull(log.poll());
        btxmp.destroy();
    }

    /**
     * A host whose btxmp server answers each document request with the device's description or
     * the given SCPD, once the gate is open.
     */
    private Btxmp serve(Device device, String scpd) {
        Btxmp btxmp = Btxmp.getInstance();
        btxmp.initialize(app);
        IQHandler getter = new IQHandler("get", "urn:bxmp:document", Get.class);
        getter.setRequestHandler((conn, iq) -> {
            Get get = (Get) iq;
            asked.add(get.getUri());
            try {
                // Each request waits here while the gate is closed, which holds the reply that the
                // fetch is waiting for.
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            get.setType(IQ.Type.result);
            // URIs ending in description.xml get the device's description; any other document
            // request gets the given SCPD.
            get.setContent(get.getUri().endsWith("description.xml") ? DeviceHelper.toXml(device) : scpd);
            conn.sendIQ(get);
        });
        btxmp.getServer().registerIQRequestHandler(getter);
        // Starting the server makes it listen, which RfcommBridge needs before any client dials
        // HOST.
        btxmp.getServer().start(new UpnpBtHost());
        return btxmp;
    }

    /**
     * Starts a device fetch and returns once its first request waits at the host.
     */
    private Thread fetchHeldAtTheHost(Runnable fetch) throws InterruptedException {
        // A fresh closed gate is set before the thread starts, so the fetch's first request is
        // held.
        gate = new CountDownLatch(1);
        // Clears URIs from earlier fetches, so the poll sees only this fetch's request.
        asked.clear();
        Thread thread = new Thread(fetch);
        thread.start();
        assertNotNull(asked.poll(5, TimeUnit.SECONDS));
        return thread;
    }

    // Initializes and starts the runtime, then registers a new sample device with SampleDevice's
    // handler; the returned device is the hosted one, not the one found later.
    private <R extends UpnpRuntime & UpnpRegistrar> Device host(R runtime) throws UpnpException {
        runtime.initialize(app);
        runtime.start();
        Device device = SampleDevice.create(DEVICE_ID);
        runtime.register(device, SampleDevice.HANDLER);
        return device;
    }

    /**
     * Takes the device found, then invokes both actions and one without its argument, subscribes
     * twice, sends events and unsubscribes each.
     */
    private <R extends UpnpInvoker & UpnpSubscriber & UpnpPublisher> void control(R runtime, Device hosted,
            DiscoveryType type) throws Exception {
        assertEquals("found " + DEVICE_ID, log.poll(15, TimeUnit.SECONDS));
        Device found = recorder.found;
        assertEquals(HOST, found.getAddress());
        // The found device carries only this runtime's discovery type.
        assertEquals(Collections.singletonList(type), found.getDiscoveryTypes());
        assertEquals(SampleDevice.DEVICE_TYPE, found.getDeviceType());
        Service service = found.getService(SampleDevice.SERVICE_ID);
        assertEquals(2, service.getActions().size());
        assertTrue(service.getProperty("Status").getDefinition().isSendEvents());

        ActionInfo getStatus = ActionInfoCreator.create(found, SampleDevice.SERVICE_ID, "GetStatus");
        runtime.invoke(getStatus);
        assertEquals("1", getStatus.getResult("ResultStatus").getCurrentStringValue());
        // SetTarget without its argument must fail through the runtime as ACTION_EXECUTE, with the
        // action-failed error named in the message.
        try {
            runtime.invoke(ActionInfoCreator.create(found, SampleDevice.SERVICE_ID, "SetTarget"));
            fail();
        } catch (UpnpException e) {
            assertEquals(UpnpError.ACTION_EXECUTE, e.toUpnpError());
            assertTrue(e.getMessage(), e.getMessage().contains(UpnpError.UPNP_ACTION_FAILED.toString()));
        }
        // The same call sent raw on the already connected client, with an empty argument list,
        // gets the invalid-args code back from the host.
        BtxmpClient client = Btxmp.getInstance().getClientManager().getConnectedClient(HOST);
        Invoke bare = new Invoke();
        bare.setType(IQ.Type.set);
        bare.setId(client.getNextRequestId());
        bare.setDeviceId(DEVICE_ID);
        bare.setServiceId(SampleDevice.SERVICE_ID);
        bare.setAction("SetTarget");
        bare.setArgumentList(new JSONObject());
        assertEquals(UpnpError.UPNP_INVALID_ARGS.getCode(), client.syncSendIQ(bare).getErrorCode());

        SubscriptionInfo subscription = new SubscriptionInfo(service);
        runtime.subscribe(subscription, SampleDevice.events(log));
        assertNotNull(subscription.getSubscriptionId());
        Service hostedService = hosted.getService(SampleDevice.SERVICE_ID);
        EventInfo event = SampleDevice.status(hosted, "1");
        runtime.sendEvents(event);
        String received;
        // Skips a Status=0 notify, which may come first with the old value, until the Status=1
        // event arrives.
        do {
            received = log.poll(5, TimeUnit.SECONDS);
        } while ((SampleDevice.SERVICE_ID + " Status=0").equals(received));
        assertEquals(SampleDevice.SERVICE_ID + " Status=1", received);

        // A second subscription is made before the first is dropped, so the next event is checked
        // on otherLog.
        BlockingQueue<String> otherLog = new LinkedBlockingQueue<>();
        SubscriptionInfo other = new SubscriptionInfo(service);
        runtime.subscribe(other, SampleDevice.events(otherLog));
        runtime.unsubscribe(subscription);
        runtime.sendEvents(SampleDevice.status(hosted, "0"));
        // Skips a Status=1 notify that the new subscription may get first, until the Status=0
        // event arrives.
        do {
            received = otherLog.poll(5, TimeUnit.SECONDS);
        } while ((SampleDevice.SERVICE_ID + " Status=1").equals(received));
        assertEquals(SampleDevice.SERVICE_ID + " Status=0", received);

        runtime.unsubscribe(other);
        // With both subscriptions gone, the hosted service has no subscribers left.
        assertTrue(hostedService.getSubscribers().isEmpty());
        // The initial notify, which may read the event's value, came before the unsubscribe reply.
        log.clear();
        runtime.sendEvents(event);
        // No event may arrive within 300 milliseconds once nobody is subscribed.
        assertNull(log.poll(300, TimeUnit.MILLISECONDS));
    }

    private static ScanResult scanResult(String ssid) {
        // Builds a bare scan result with only its SSID set.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }
}
