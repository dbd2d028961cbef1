/*
 * Defines what a provider of locally hosted UPnP devices offers: keeping devices with their action
 * handlers, applying event values, serving description documents by URI, looking up actions and
 * services, and managing event subscriptions. Devices and services are addressed by their id
 * strings.
 */
package miui.upnp.runtime.ap.host.provider;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.EventInfo;

public interface UpnpApDeviceProvider {
    void reset();

    boolean hasDevice(Device device);
    void add(Device device, UpnpActionHandler actionHandler);
    void remove(Device device);
    void add(EventInfo info);

    /**
     * Takes the same URI string the device or service published as its location or SCPD URL.
     */
    String getDocument(String uri);
    ActionInfo getActionInfo(String deviceId, String serviceId, String action);
    UpnpActionHandler getActionHandler(String deviceId);
    Service getService(String deviceId, String serviceId);

    Subscription addSubscriber(String deviceId, String serviceId, String address, int timeout);
    boolean removeSubscriber(String deviceId, String serviceId, String address, String subscriptionId);
    void removeSubscriber(Subscription subscription);
}
