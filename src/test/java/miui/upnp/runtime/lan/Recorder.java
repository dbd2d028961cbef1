/*
 * Records, as one line each in log, what the host and control point sides of a test see: SetTarget
 * requests with the Target value, each changed property as name=value, expiries, and devices found
 * or lost by id or uuid. SampleDevice.HANDLER still answers the actions. Tests read the log in
 * order with expect and expectNothing, so entries must arrive in the order a test names them.
 */
package miui.upnp.runtime.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import miui.upnp.SampleDevice;
import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.runtime.lan.registry.UpnpLanSearcher;
import miui.upnp.runtime.lan.registry.typedef.UpnplanDeviceSummary;
import miui.upnp.runtime.lan.registry.typedef.UpnplanServiceSummary;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.PropertyChanged;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;

/**
 * The apps' side of the LAN tests: a host's action handler (GetStatus answers 1, SetTarget fails)
 * and a control point's scan listener and event handler, and the searcher's listener, all
 * writing one log. The bt and ap runtime tests scan with it too.
 */
public class Recorder implements UpnpActionHandler, UpnpEventHandler, UpnpScanner.Listener, UpnpLanSearcher.Listener {
    /**
     * Filled from callback threads and read by the test thread.
     */
    public final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    /**
     * The last device the scan reported.
     */
    public Device found;

    @Override
    public UpnpError onAction(ActionInfo info) {
        if (info.getAction().getName().equals("SetTarget")) {
            // Logged before the handler runs, with the Target property's current value.
            log.add("SetTarget " + info.getProperties().get("Target").getCurrentStringValue());
        }
        // The result, including the SetTarget failure, comes from SampleDevice.HANDLER.
        return SampleDevice.HANDLER.onAction(info);
    }

    @Override
    public void onEvent(String serviceId, List<PropertyChanged> properties) {
        for (PropertyChanged p : properties) {
            // One entry per changed property, so an event carrying two values gives two lines.
            log.add(p.getName() + "=" + p.getValue());
        }
    }

    @Override
    public void onSubscriptionExpired(String serviceId) {
        log.add("expired");
    }

    @Override
    public void onDeviceFound(Device device) {
        found = device;
        log.add("found " + device.getDeviceId());
    }

    @Override
    public void onDeviceLost(Device device) {
        log.add("lost " + device.getDeviceId());
    }

    @Override
    public void onDeviceFound(UpnplanDeviceSummary rootdevice) {
        // Same form as the scanner's entry, with the uuid in place of the device id.
        log.add("found " + rootdevice.getUuid());
    }

    @Override
    public void onDeviceLost(UpnplanDeviceSummary rootdevice) {
        log.add("lost " + rootdevice.getUuid());
    }

    @Override
    public void onServiceAvailable(UpnplanServiceSummary service) {
    }

    @Override
    public void onServiceUnavailable(UpnplanServiceSummary service) {
    }

    public void expect(String entry) throws InterruptedException {
        // Takes the next entry, waiting up to 15 seconds; a timeout yields null and fails.
        assertEquals(entry, log.poll(15, TimeUnit.SECONDS));
    }

    public void expectNothing(int seconds) throws InterruptedException {
        // Passes only if no entry arrives within the given seconds.
        assertNull(log.poll(seconds, TimeUnit.SECONDS));
    }
}
