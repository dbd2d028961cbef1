/*
 * Declares what a BLE host needs to keep locally hosted UPnP devices together with their action
 * handlers, serve their description documents by URI, apply incoming event values, and track event
 * subscriptions per device and service.
 */
package miui.upnp.runtime.ble.host.provider;

import java.util.Collection;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.EventInfo;

public interface UpnpBleDeviceProvider {
    void reset();

    boolean hasDevice(Device device);

    void add(Device device, UpnpActionHandler actionHandler);

    void remove(Device device);

    void add(EventInfo eventInfo);

    Collection<Device> getDevices();

    String getDocument(String uri);

    ActionInfo getActionInfo(String deviceId, String serviceId, String action);

    UpnpActionHandler getActionHandler(String deviceId);

    Service getService(String deviceId, String serviceId);

    Subscription addSubscriber(String deviceId, String serviceId, String callbackUrl, int timeout);

    boolean removeSubscriber(String deviceId, String serviceId, String callbackUrl, String sid);

    void removeSubscriber(Subscription subscription);
}
