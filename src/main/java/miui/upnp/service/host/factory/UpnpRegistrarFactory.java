/*
 * Maps a discovery type to the runtime that registers and unregisters devices on that transport,
 * using the same four cases as the publisher factory.
 */
package miui.upnp.service.host.factory;

import miui.upnp.runtime.UpnpRegistrar;
import miui.upnp.runtime.ap.UpnpApRuntime;
import miui.upnp.runtime.ble.UpnpBleRuntime;
import miui.upnp.runtime.lan.UpnpLanRuntime;
import miui.upnp.runtime.local.UpnpLocalRuntime;
import miui.upnp.typedef.device.DiscoveryType;

public class UpnpRegistrarFactory {
    private UpnpRegistrarFactory() {
    }

    /**
     * An unmatched type returns null without logging; RegistryWorker turns that null into an
     * INTERNAL UpnpException.
     */
    public static UpnpRegistrar getRegistrar(DiscoveryType type) {
        UpnpRegistrar registrar = null;
        switch (type) {
            case LAN:
                registrar = UpnpLanRuntime.getInstance();
                break;
            case LOCAL:
                registrar = UpnpLocalRuntime.getInstance();
                break;
            case BLE:
                registrar = UpnpBleRuntime.getInstance();
                break;
            case AP:
                registrar = UpnpApRuntime.getInstance();
                break;
            default:
                break;
        }
        return registrar;
    }
}
