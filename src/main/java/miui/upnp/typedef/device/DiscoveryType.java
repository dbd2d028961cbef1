/*
 * Lists the transports. A list of them goes to a Parcel as a count followed by constant names, and
 * valueOf turns each name back into a constant.
 */
package miui.upnp.typedef.device;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * The transport a device is found or hosted on.
 */
public enum DiscoveryType {
    LOCAL,
    LAN,
    BLE,
    AP,
    BLUETOOTH;

    public static void writeList(Parcel out, List<DiscoveryType> types) {
        out.writeInt(types.size());
        for (DiscoveryType type : types) {
            out.writeString(type.name());
        }
    }

    public static List<DiscoveryType> readList(Parcel in) {
        List<DiscoveryType> types = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--) {
            // valueOf throws on a name that is not a constant of this enum.
            types.add(valueOf(in.readString()));
        }
        return types;
    }
}
