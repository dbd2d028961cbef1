/*
 * Creates UpnpUri values for notification and search targets, either by parsing header text or
 * from parts. createWithString recognizes the root-device string, five-part urn strings for device
 * and service types, and two-part uuid strings. The part-based factories produce strings in the
 * same shapes, so the text they set parses back to the same type.
 */
package miui.upnp.runtime.lan.registry.typedef.object;

import android.util.Log;

public class UpnpUriBuilder {
    private static final String TAG = UpnpUriBuilder.class.getSimpleName ();

    private UpnpUriBuilder() {
    }

    public static UpnpUri createWithString (String string) {
        if (string == null) {
            Log.d (TAG, "uri is null");
            return null;
        }

        UpnpUri uri = new UpnpUri ();
        uri.setString (string);

        // Checked before splitting, because "upnp:rootdevice" would also split into two parts.
        if (string.equals ("upnp:rootdevice")) {
            uri.setType (UpnpUri.Type.RootDevice);
            return uri;
        }

        // split drops trailing empty parts, so "uuid:" gives one part and falls to the invalid
        // case.
        String[] stringArray = string.split (":");
        switch (stringArray.length) {
            // Example: "urn:schemas-upnp-org:device:MediaRenderer:1" yields domain
            // schemas-upnp-org, type UPnPDevice, device type MediaRenderer and version 1; any
            // other domain gives the NonUPnP types.
            case 5:
                // A five-part string that does not start with urn keeps only its raw text and gets
                // no type.
                if (stringArray[0].equals("urn")) {
                    uri.setDomainName (stringArray[1]);
                    // In this branch a kind other than device or service sets no type but still
                    // returns the uri, whereas the other-domain branch returns null.
                    if (stringArray[1].equals ("schemas-upnp-org")) {
                        switch (stringArray[2]) {
                            case "device":
                                uri.setType (UpnpUri.Type.UPnPDevice);
                                uri.setDeviceType (stringArray[3]);
                                uri.setDeviceVersion (stringArray[4]);
                                break;
                            case "service":
                                uri.setType (UpnpUri.Type.UPnPService);
                                uri.setServiceType (stringArray[3]);
                                uri.setServiceVersion (stringArray[4]);
                                break;
                        }
                    } else {
                        switch (stringArray[2]) {
                            case "device":
                                uri.setType (UpnpUri.Type.NonUPnPDevice);
                                uri.setDeviceType (stringArray[3]);
                                uri.setDeviceVersion (stringArray[4]);
                                break;
                            case "service":
                                uri.setType (UpnpUri.Type.NonUPnPService);
                                uri.setServiceType (stringArray[3]);
                                uri.setServiceVersion (stringArray[4]);
                                break;
                            default:
                                Log.d (TAG, "uri is not Device or Service: " + stringArray[2]);
                                return null;
                        }
                    }
                }
                break;
            case 2:
                // The uuid is stored with its prefix, so "uuid:abc" stays "uuid:abc"; other
                // two-part strings keep only their raw text.
                if (stringArray[0].equals("uuid")) {
                    uri.setType(UpnpUri.Type.DeviceUUID);
                    uri.setUuid(string);
                }
                break;
            default:
                Log.d (TAG, "uri invalid: " + string);
                return null;
        }

        return uri;
    }

    public static UpnpUri createRootDevice () {
        UpnpUri uri = new UpnpUri ();
        uri.setType(UpnpUri.Type.RootDevice);
        uri.setString("upnp:rootdevice");
        return uri;
    }

    public static UpnpUri createDeviceUUID (String uuid) {
        UpnpUri uri = new UpnpUri ();
        uri.setType (UpnpUri.Type.DeviceUUID);
        // The value is stored as given, with no prefix added, as both the uuid and the raw text.
        uri.setUuid (uuid);
        uri.setString (uuid);
        return uri;
    }

    public static UpnpUri createWithUPnPDevice (String type, String version) {
        UpnpUri uri = new UpnpUri ();
        uri.setType (UpnpUri.Type.UPnPDevice);
        uri.setDeviceType (type);
        uri.setDeviceVersion (version);
        // The domain name is not set here, although the string always uses schemas-upnp-org.
        uri.setString (String.format ("%s:%s:%s:%s:%s",
                "urn", "schemas-upnp-org", "device", type, version));
        return uri;
    }

    public static UpnpUri createWithUPnPService (String type, String version) {
        UpnpUri uri = new UpnpUri ();
        uri.setType (UpnpUri.Type.UPnPService);
        uri.setServiceType (type);
        uri.setServiceVersion (version);
        uri.setString (String.format ("%s:%s:%s:%s:%s",
                "urn", "schemas-upnp-org", "service", type, version));
        return uri;
    }
}
