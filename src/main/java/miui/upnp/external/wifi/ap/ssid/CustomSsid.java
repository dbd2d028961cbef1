/*
 * Builds and parses the MIDROP_V2 SSID format, keeping the type, a colon-separated Bluetooth
 * address and the full SSID. createMidropV2 formats a local address and capability byte into the
 * SSID, and parse recovers only the address from a scanned one.
 */
package miui.upnp.external.wifi.ap.ssid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.upnp.external.base.device.DeviceCapabilities;
import miui.upnp.external.base.device.DeviceInfo;

/**
 * An SSID that carries a host's type, Bluetooth address and capabilities: the type's prefix, then
 * the address, the capabilities and an extra byte in upper-case hex. A MIDROP_V2 host at
 * AA:BB:CC:DD:EE:FF with capabilities 0x03 and extra 0 is "UPNP2-AABBCCDDEEFF0300".
 */
public class CustomSsid {

    private static final String MIDROP_V2_PREFIX = "UPNP2-";
    /**
     * matches() must cover the whole SSID: the prefix, then 12 upper-case hex digits captured as
     * the address, then 4 more that are checked but not kept. Lower-case hex fails.
     */
    private static final Pattern MIDROP_V2 = Pattern.compile(MIDROP_V2_PREFIX + "([0-9A-F]{12})[0-9A-F]{4}");

    private final DeviceInfo.Type type;
    private final String address;
    private final String ssid;

    private CustomSsid(DeviceInfo.Type type, String address, String ssid) {
        this.type = type;
        this.address = address;
        this.ssid = ssid;
    }

    public static CustomSsid createMidropV2(String btAddress, DeviceCapabilities capabilities, byte extra) {
        String ssid = String.format("%s%s%02X%02X", MIDROP_V2_PREFIX,
                btAddress.replace(":", "").toUpperCase(), capabilities.toByte(), extra);
        // The address is kept exactly as passed, so its case may differ from one that parse
        // rebuilds.
        return new CustomSsid(DeviceInfo.Type.MIDROP_V2, btAddress, ssid);
    }

    /**
     * Returns null for an SSID that is not a CustomSsid.
     */
    public static CustomSsid parse(String ssid) {
        // ssid must not be null, because Pattern.matcher throws on null.
        Matcher matcher = MIDROP_V2.matcher(ssid);
        if (!matcher.matches()) {
            return null;
        }
        String hex = matcher.group(1);
        StringBuilder address = new StringBuilder(hex.substring(0, 2));
        // Inserts a colon before every pair after the first, so AABBCCDDEEFF becomes
        // AA:BB:CC:DD:EE:FF.
        for (int i = 2; i < hex.length(); i += 2) {
            address.append(':').append(hex, i, i + 2);
        }
        return new CustomSsid(DeviceInfo.Type.MIDROP_V2, address.toString(), ssid);
    }

    public DeviceInfo.Type getType() {
        return type;
    }

    /**
     * The host's Bluetooth address, "AA:BB:CC:DD:EE:FF".
     */
    public String getAddress() {
        return address;
    }

    public String getSsid() {
        return ssid;
    }
}
