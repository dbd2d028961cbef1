/*
 * SSDP multicast group address, port and a default max-age value shared across the LAN runtime.
 */
package miui.upnp.runtime.lan.common.definition;

public class UpnpConstants {
    public static final String DEFAULT_GROUP = "239.255.255.250";
    public static final int DEFAULT_PORT = 1900;
    public static final int DEFAULT_MAX_AGE = 10;
}
