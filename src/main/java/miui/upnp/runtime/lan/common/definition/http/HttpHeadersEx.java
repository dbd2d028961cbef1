/*
 * Header names and fixed header values used in SSDP search and announcement messages and in GENA
 * event subscription and notification, grouped into two nested holder classes.
 */
package miui.upnp.runtime.lan.common.definition.http;

public class HttpHeadersEx {
    /**
     * These are inner classes, but only their static constants are used, so no outer instance is
     * ever needed.
     */
    public class Names {
        public static final String MAN = "MAN";
        public static final String MX = "MX";
        public static final String ST = "ST";
        public static final String SERVER = "SERVER";
        public static final String SOAPACTION = "Soapaction";
        public static final String NT = "NT";
        public static final String NTS = "NTS";
        public static final String USN = "USN";
        public static final String HOST = "HOST";
        public static final String CACHE_CONTROL = "CACHE-CONTROL";
        public static final String LOCATION = "LOCATION";
        public static final String EXT = "EXT";
        public static final String AL = "AL";
        public static final String DATE = "DATE";
        public static final String CALLBACK = "CALLBACK";
        public static final String SID = "SID";
        public static final String SEQ = "SEQ";
        public static final String TIMEOUT = "TIMEOUT";
    }

    public class Values {
        public static final int MX_DEFAULT = 10;
        /**
         * The surrounding double quotes are part of the value, as the MAN header of an M-SEARCH
         * request carries it quoted.
         */
        public static final String SSDP_DISCOVER = "\"ssdp:discover\"";
        public static final String ALIVE = "ssdp:alive";
        public static final String BYEBYE = "ssdp:byebye";
        public static final String SSDP_ALL = "ssdp:all";
        public static final String UPNP_ROOTDEVICE = "upnp:rootdevice";
        /**
         * Repeats UpnpConstants.DEFAULT_GROUP and DEFAULT_PORT as a single HOST header value, so
         * the two must be changed together.
         */
        public static final String GROUP_HOST = "239.255.255.250:1900";
        public static final String UPNP_EVENT = "upnp:event";
        public static final String UPNP_PROPERTY_CHANGED = "upnp:propchange";
    }
}
