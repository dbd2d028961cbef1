/*
 * Two constant flags, both true, for UPnP over BLE and over Bluetooth.
 */
package miui.upnp.runtime.ble;

public class UpnpConfig {
    public static final boolean UPNP_ON_BLE_ENALBED = true;
    public static final boolean UPNP_ON_BT_ENALBED = true;
}
