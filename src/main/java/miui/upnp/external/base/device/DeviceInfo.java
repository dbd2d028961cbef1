/*
 * Holds only the Type enum, whose single value MIDROP_V2 names the SSID format that CustomSsid
 * builds and parses.
 */
package miui.upnp.external.base.device;

/**
 * A device found by the name it shows, such as an access point's SSID.
 */
public class DeviceInfo {

    /**
     * The format of that name, which tells how the device is reached.
     */
    public enum Type {
        MIDROP_V2
    }
}
