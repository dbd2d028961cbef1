/*
 * Chooses the runtime that handles a subscription with the same priority as UpnpInvokerFactory:
 * LOCAL first, then LAN, BLE and AP, regardless of list order, and null if the list holds none of
 * them.
 */
package miui.upnp.service.controlpoint.factory;

import java.util.List;

import miui.upnp.runtime.UpnpSubscriber;
import miui.upnp.runtime.ap.UpnpApRuntime;
import miui.upnp.runtime.ble.UpnpBleRuntime;
import miui.upnp.runtime.lan.UpnpLanRuntime;
import miui.upnp.runtime.local.UpnpLocalRuntime;
import miui.upnp.typedef.device.DiscoveryType;

public class UpnpSubscriberManager {
    public static UpnpSubscriber getSubscriber(List<DiscoveryType> list) {
        return  list.contains(DiscoveryType.LOCAL) ? UpnpLocalRuntime.getInstance() :
                list.contains(DiscoveryType.LAN)   ? UpnpLanRuntime.getInstance() :
                list.contains(DiscoveryType.BLE)   ? UpnpBleRuntime.getInstance() :
                list.contains(DiscoveryType.AP)    ? UpnpApRuntime.getInstance() : null;
    }
}
