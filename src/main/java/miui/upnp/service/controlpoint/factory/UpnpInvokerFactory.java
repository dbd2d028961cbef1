/*
 * Picks the runtime that carries out an action for a device by fixed priority: LOCAL, then LAN,
 * then BLE, then AP, whatever the list order. For example, [BLE, LAN] yields the LAN runtime, and
 * a list holding none of these yields null.
 */
package miui.upnp.service.controlpoint.factory;

import java.util.List;

import miui.upnp.runtime.UpnpInvoker;
import miui.upnp.runtime.ap.UpnpApRuntime;
import miui.upnp.runtime.ble.UpnpBleRuntime;
import miui.upnp.runtime.lan.UpnpLanRuntime;
import miui.upnp.runtime.local.UpnpLocalRuntime;
import miui.upnp.typedef.device.DiscoveryType;

public class UpnpInvokerFactory {
    private UpnpInvokerFactory() {}

    public static UpnpInvoker getInvoker(List<DiscoveryType> list) {
        return  list.contains(DiscoveryType.LOCAL) ? UpnpLocalRuntime.getInstance() :
                list.contains(DiscoveryType.LAN)   ? UpnpLanRuntime.getInstance() :
                list.contains(DiscoveryType.BLE)   ? UpnpBleRuntime.getInstance() :
                list.contains(DiscoveryType.AP)    ? UpnpApRuntime.getInstance() : null;
    }
}
