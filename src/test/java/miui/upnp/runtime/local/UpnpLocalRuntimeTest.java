/*
 * Runs the in-process UpnpLocalRuntime through hosting, scanning, invoking, eventing and
 * unregistering one sample device. Scan and event callbacks are recorded as strings in log. Each
 * assertion reads log right after the call that causes the callback, with no waiting, so the
 * runtime must deliver these callbacks before the call returns. Unregistering must also make an
 * earlier ActionInfo fail with OBJECT_NOT_REGISTERED.
 */
package miui.upnp.runtime.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.upnp.SampleDevice;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.ActionInfoCreator;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

@RunWith(RobolectricTestRunner.class)
public class UpnpLocalRuntimeTest {

    /**
     * Shared by every scan listener and by the event listener from SampleDevice.events. The test
     * reads only its size and its last entry.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * Each call builds a new listener that writes "found" or "lost" with the device id into the
     * shared log.
     */
    private UpnpScanner.Listener scanListener() {
        return new UpnpScanner.Listener() {
            @Override
            public void onDeviceFound(Device device) {
                log.add("found " + device.getDeviceId());
            }

            @Override
            public void onDeviceLost(Device device) {
                log.add("lost " + device.getDeviceId());
            }
        };
    }

    @Test
    public void hostsScansInvokesAndEvents() throws Exception {
        UpnpLocalRuntime runtime = UpnpLocalRuntime.getInstance();
        runtime.initialize(RuntimeEnvironment.getApplication());
        runtime.start();

        Device device = SampleDevice.create("uuid:local-1", DiscoveryType.LOCAL);
        runtime.register(device, SampleDevice.HANDLER);

        // A scan for a type the device lacks adds nothing. A second startScan with the right type,
        // without a stopScan between, reports the device at once.
        runtime.startScan(Collections.singletonList(SampleDevice.OTHER_TYPE), scanListener());
        assertEquals(Collections.emptyList(), log);
        runtime.startScan(Collections.singletonList(SampleDevice.SERVICE_TYPE), scanListener());
        assertEquals(Arrays.asList("found uuid:local-1"), log);

        ActionInfo getStatus = ActionInfoCreator.create(device, SampleDevice.SERVICE_ID, "GetStatus");
        runtime.invoke(getStatus);
        assertEquals("1", getStatus.getResult("ResultStatus").getCurrentStringValue());

        ActionInfo setTarget = ActionInfoCreator.create(device, SampleDevice.SERVICE_ID, "SetTarget");
        // Setting this IN argument the first time returns true.
        assertTrue(setTarget.setArgumentValueByString("newTargetValue", "1", false, Argument.Direction.IN));
        try {
            // The handler refuses SetTarget, and the runtime reports that as UPNP_ACTION_FAILED.
            runtime.invoke(setTarget);
            fail();
        } catch (UpnpException e) {
            assertEquals(UpnpError.UPNP_ACTION_FAILED, e.toUpnpError());
        }

        SubscriptionInfo subscription = new SubscriptionInfo(device.getService(SampleDevice.SERVICE_ID));
        runtime.subscribe(subscription, SampleDevice.events(log));
        // Subscribing immediately delivers the current Status, 0, written by SampleDevice.events
        // as the service id followed by name=value.
        assertEquals("urn:upnp-org:serviceId:SwitchPower Status=0", log.get(log.size() - 1));

        EventInfo event = SampleDevice.status(device, "1");
        runtime.sendEvents(event);
        assertEquals("urn:upnp-org:serviceId:SwitchPower Status=1", log.get(log.size() - 1));

        runtime.unsubscribe(subscription);
        // The count taken after unsubscribing shows that resending the same event adds no entry.
        int events = log.size();
        runtime.sendEvents(event);
        assertEquals(events, log.size());

        runtime.unregister(device);
        // Unregistering reports the loss to the scan that is still running.
        assertEquals("lost uuid:local-1", log.get(log.size() - 1));
        try {
            // getStatus was built before unregistering; invoking it now fails with
            // OBJECT_NOT_REGISTERED instead of reaching the handler.
            runtime.invoke(getStatus);
            fail();
        } catch (UpnpException e) {
            assertEquals(UpnpError.OBJECT_NOT_REGISTERED, e.toUpnpError());
        }
        runtime.stopScan();
    }
}
