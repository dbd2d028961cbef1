/*
 * Contract for the store of hosted devices. It holds their action handlers and event
 * subscriptions, and a LAN host looks up description documents, SOAP actions and event URLs in it
 * by URL or by ID.
 */
package miui.upnp.runtime.lan.host.provider;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.EventInfo;

public interface UpnpLanDeviceProvider {
    void reset();
    // Device
    boolean hasDevice(Device device);
    void add(Device device, UpnpActionHandler handler);
    void remove(Device device);
    void add(EventInfo info);
    String getDocument(String uri);
    /**
     * The soapAction argument is the raw SOAPACTION header value, which names a service type and
     * an action.
     */
    ActionInfo getActionInfo(String uri, String soapAction);
    UpnpActionHandler getActionHandler(String deviceId);
    Service getService(String deviceId, String serviceId);
    Subscription addSubscriber(String url, String callback, int timeout);
    boolean removeSubscriber(String eventSubUrl, String sid);
    void removeSubscriber(Subscription subscription);
}
