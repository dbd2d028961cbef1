/*
 * Parses, prints, compares and parcels UPnP type strings. split checks the shape of the text, and
 * both create methods build from its five parts. toString rebuilds the text, and equals, hashCode
 * and the parcel form all use that text, so objects of different classes with the same text are
 * equal.
 */
package miui.upnp.typedef.device.urn;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device or service type, "urn:domain:device|service:name:version". Equal by value.
 */
public class Urn implements Parcelable {

    public static final String DEVICE = "device";
    public static final String SERVICE = "service";

    private final String domain;
    private final String kind;
    private final String name;
    private final String version;

    public Urn(String domain, String kind, String name, String version) {
        this.domain = domain;
        this.kind = kind;
        this.name = name;
        this.version = version;
    }

    /**
     * Parses the printed form; null when it isn't one.
     */
    public static Urn create(String urn) {
        String[] parts = split(urn);
        return parts == null ? null : new Urn(parts[1], parts[2], parts[3], parts[4]);
    }

    /**
     * Package-private so ServiceType can share the check. "
     * urn:schemas-upnp-org:service:AVTransport:1 " is trimmed and gives five parts;
     * "urn:a:service:b" has four and gives null, as does "urn::service:b:1" with its empty part.
     */
    static String[] split(String urn) {
        if (urn == null) {
            return null;
        }

        String[] parts = urn.trim().split(":");
        if (parts.length != 5 || !parts[0].equals("urn")
                || !(parts[2].equals(DEVICE) || parts[2].equals(SERVICE))) {
            return null;
        }

        for (String part : parts) {
            if (part.isEmpty()) {
                return null;
            }
        }

        return parts;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "urn:" + domain + ":" + kind + ":" + name + ":" + version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Urn && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public static final Creator<Urn> CREATOR = new Creator<Urn>() {
        @Override
        public Urn createFromParcel(Parcel in) {
            // Only the text travels, so reading always gives a plain Urn even when a ServiceType
            // was written, and gives null if the text no longer parses.
            return create(in.readString());
        }

        @Override
        public Urn[] newArray(int size) {
            return new Urn[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(toString());
    }
}
