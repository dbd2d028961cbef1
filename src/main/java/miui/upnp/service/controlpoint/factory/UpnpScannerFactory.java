/*
 * Maps one discovery type to the runtime singleton that scans for it.
 */
package miui.upnp.service.controlpoint.factory;

import miui.upnp.runtime.UpnpScanner;
import miui.upnp.runtime.ap.UpnpApRuntime;
import miui.upnp.runtime.ble.UpnpBleRuntime;
import miui.upnp.runtime.lan.UpnpLanRuntime;
import miui.upnp.runtime.local.UpnpLocalRuntime;
import miui.upnp.typedef.device.DiscoveryType;

public class UpnpScannerFactory {
    private UpnpScannerFactory() {}

    public static UpnpScanner getScanner(DiscoveryType type) {
        // Stays null unless one of the cases below assigns it.
        UpnpScanner scanner = null;
        // LAN, LOCAL, BLE and AP each map to their runtime; any other value falls to default and
        // null is returned, which UpnpScannerManager.addScanner checks before adding.
        switch (type) {
            case LAN: {
                scanner = UpnpLanRuntime.getInstance();
                break;
            }

            case LOCAL: {
                scanner = UpnpLocalRuntime.getInstance();
                break;
            }

            case BLE: {
                scanner = UpnpBleRuntime.getInstance();
                break;
            }

            case AP: {
                scanner = UpnpApRuntime.getInstance();
                break;
            }

            default: {
                break;
            }
        }
        return scanner;
    }
}
