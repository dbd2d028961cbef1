/*
 * Declares the store a Bluetooth UPnP host uses to keep devices with their action handlers, serve
 * description documents by key, look up services and actions, apply incoming event values, and add
 * or remove subscriptions on a device's service.
 */
package miui.upnp.runtime.bt.host.provider;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.EventInfo;

public interface UpnpBtDeviceProvider {

    void reset();

    boolean hasDevice(Device device);

    void add(Device device, UpnpActionHandler actionHandler);

    void remove(Device device);

    void add(EventInfo eventInfo);

    String getDocument(String serviceKey);

    ActionInfo getActionInfo(String deviceId, String serviceId, String actionName);

    UpnpActionHandler getActionHandler(String deviceId);

    Service getService(String deviceId, String serviceId);

    Subscription addSubscriber(String deviceId, String serviceId, String address, int timeout);

    void removeSubscriber(Subscription subscription);

    /**
     * Names a subscription by device, service, subscriber address and sid rather than by the
     * Subscription object.
     */
    boolean removeSubscriber(String deviceId, String serviceId, String address, String sid);
}
