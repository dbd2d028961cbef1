/*
 * Creates UpnpUsn values, either by parsing a USN header made of a device uuid optionally followed
 * by "::" and a type uri, or by joining a device id with a known UpnpUri. Parsing returns null for
 * null input or for an unparsable uri part.
 */
package miui.upnp.runtime.lan.registry.typedef.object;

import android.util.Log;

public class UpnpUsnBuilder {

    private static final String TAG = UpnpUsnBuilder.class.getSimpleName();

    private UpnpUsnBuilder() {
    }

    public static UpnpUsn create (String string) {
        if (string == null) {
            Log.d (TAG, "string is null");
            return null;
        }

        UpnpUsn usn = new UpnpUsn();
        usn.setString(string);
        // Example: "uuid:abc::upnp:rootdevice" gives uuid "uuid:abc" and a RootDevice uri; with
        // three or more parts no uri is set.
        String[] stringArray = string.split("::");
        // An input made only of separators, such as "::", splits into no parts because trailing
        // empty strings are dropped.
        if (stringArray.length == 0) {
            Log.d (TAG, "length is 0: " + string);
            return null;
        }

        usn.setDeviceUuid (stringArray[0]);
        if (usn.getDeviceUuid () == null) {
            Log.d (TAG, "uuid is invalid: " + stringArray[0]);
            return null;
        }

        if (stringArray.length == 2) {
            usn.setUri (UpnpUriBuilder.createWithString (stringArray[1]));
            if (usn.getUri () == null) {
                Log.d (TAG, "uri is invalid: " + stringArray[1]);
                return null;
            }
        }
        return usn;
    }

    public static UpnpUsn createWith (String deviceUuid) {
        if (deviceUuid == null) {
            Log.d (TAG, "deviceUUID is null");
            return null;
        }

        UpnpUsn usn = new UpnpUsn ();
        usn.setString (deviceUuid);
        usn.setDeviceUuid(deviceUuid);
        return usn;
    }

    public static UpnpUsn createWith (String deviceUUID, UpnpUri uri) {
        Log.d (TAG, "createWith: " + deviceUUID + " uri: " + uri);
        if (deviceUUID == null) {
            Log.d (TAG, "deviceUUID is null");
            return null;
        }

        if (uri == null) {
            Log.d (TAG, "uri is null");
            return null;
        }

        // A DeviceUUID uri would repeat the id, so the USN is the bare id with no uri stored;
        // other types produce "id::uri" from the uri's toString text.
        if (uri.getType () == UpnpUri.Type.DeviceUUID) {
            UpnpUsn usn = new UpnpUsn ();
            usn.setString (deviceUUID);
            usn.setDeviceUuid (deviceUUID);
            return usn;
        } else {
            UpnpUsn usn = new UpnpUsn ();
            usn.setString (String.format ("%s::%s", deviceUUID, uri.toString ()));
            usn.setDeviceUuid(deviceUUID);
            usn.setUri (uri);
            return usn;
        }
    }
}
