/*
 * Maps the SSDP search target strings this registry handles to enum values and back. retrieveType
 * parses an ST string, isMatched tests whether a target string falls under this value, and
 * toString gives the wire string. Any unlisted string becomes UNKNOWN.
 */
package miui.upnp.runtime.lan.registry.typedef;

public enum UpnplanSearchTarget {
    UNKNOWN,
    ALL,
    UPNP_ROOT_DEVICE,
    UPNP_MEDIA_RENDERER_1,
    UPNP_MEDIA_SERVER_1;

    private static final String ST_UNKNOWN = "unknown";
    private static final String ST_ALL = "ssdp:all";
    private static final String ST_UPNP_ROOT_DEVICE = "upnp:rootdevice";
    private static final String ST_UPNP_MEDIA_RENDERER_1 = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String ST_UPNP_MEDIA_SERVER_1 = "urn:schemas-upnp-org:device:MediaServer:1";

    public static UpnplanSearchTarget retrieveType(String target) {
        UpnplanSearchTarget type = UNKNOWN;
        // Matching is exact and case-sensitive: "ssdp:all" gives ALL, while "SSDP:ALL" or any
        // other URN gives UNKNOWN.
        switch (target) {
            case ST_ALL:
                type = ALL;
                break;
            case ST_UPNP_ROOT_DEVICE:
                type = UPNP_ROOT_DEVICE;
                break;
            case ST_UPNP_MEDIA_RENDERER_1:
                type = UPNP_MEDIA_RENDERER_1;
                break;
            case ST_UPNP_MEDIA_SERVER_1:
                type = UPNP_MEDIA_SERVER_1;
                break;
            default:
                break;
        }
        return type;
    }

    public boolean isMatched(String target) {
        boolean matched = false;
        // ALL matches every target and UNKNOWN matches none. Each other value matches only its own
        // string, so UPNP_MEDIA_SERVER_1 does not match "ssdp:all".
        switch (this) {
            case UNKNOWN:
                break;
            case ALL:
                matched = true;
                break;
            case UPNP_ROOT_DEVICE:
                matched = (retrieveType(target) == UPNP_ROOT_DEVICE);
                break;
            case UPNP_MEDIA_RENDERER_1:
                matched = (retrieveType(target) == UPNP_MEDIA_RENDERER_1);
                break;
            case UPNP_MEDIA_SERVER_1:
                matched = (retrieveType(target) == UPNP_MEDIA_SERVER_1);
                break;
            default:
                break;
        }
        return matched;
    }

    @Override
    public String toString() {
        String result = null;
        // UNKNOWN renders as "unknown", which retrieveType maps back to UNKNOWN through its
        // default branch.
        switch (this) {
            case ALL:
                result = ST_ALL;
                break;
            case UPNP_ROOT_DEVICE:
                result = ST_UPNP_ROOT_DEVICE;
                break;
            case UPNP_MEDIA_RENDERER_1:
                result = ST_UPNP_MEDIA_RENDERER_1;
                break;
            case UPNP_MEDIA_SERVER_1:
                result = ST_UPNP_MEDIA_SERVER_1;
                break;
            case UNKNOWN:
                result = ST_UNKNOWN;
            default:
                break;
        }
        return result;
    }
}
