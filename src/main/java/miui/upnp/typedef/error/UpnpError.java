/*
 * Immutable code and text pairs, with shared constants for the internal failures in the 800s and
 * for standard failures below them. Equality and hash use only the code, so an error rebuilt from
 * a parcel or by UpnpException.toUpnpError equals the constant with the same code, whatever its
 * text. The parcel form is the code followed by the message.
 */
package miui.upnp.typedef.error;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error code and its text. The code doubles as the HTTP status and the xmp error code, so the
 * internal codes sit in the UPnP vendor range 800-899. Two errors are equal when their codes are.
 */
public final class UpnpError implements Parcelable {

    /**
     * The success value; the only constant in the 200s.
     */
    public static final UpnpError OK = new UpnpError(200, "OK");

    public static final UpnpError INTERNAL = new UpnpError(800, "Internal Error");
    public static final UpnpError INVALID_OPERATION = new UpnpError(801, "Invalid Operation");
    public static final UpnpError INVALID_ARGUMENT = new UpnpError(802, "Invalid Argument");
    public static final UpnpError NOT_INITIALIZED = new UpnpError(803, "Not Initialized");
    public static final UpnpError INTERRUPTED = new UpnpError(804, "Interrupted");
    public static final UpnpError OBJECT_REGISTERED = new UpnpError(805, "Object Registered");
    public static final UpnpError OBJECT_NOT_REGISTERED = new UpnpError(806, "Object Not Registered");
    public static final UpnpError ACTION_EXECUTE = new UpnpError(807, "Action Execute Failed");
    public static final UpnpError SERVICE_SUBSCRIBE = new UpnpError(808, "Service Subscribe Failed");
    public static final UpnpError SERVICE_UNSUBSCRIBE = new UpnpError(809, "Service Unsubscribe Failed");
    public static final UpnpError SERVICE_SUBSCRIBED = new UpnpError(810, "Service Subscribed");
    public static final UpnpError SERVICE_UNSUBSCRIBED = new UpnpError(811, "Service Unsubscribed");

    /**
     * Standard-range codes, kept below the 800 block so they never collide with the internal
     * constants above.
     */
    public static final UpnpError UPNP_INVALID_ACTION = new UpnpError(401, "Invalid Action");
    public static final UpnpError UPNP_INVALID_ARGS = new UpnpError(402, "Invalid Args");
    public static final UpnpError UPNP_NOT_FOUND = new UpnpError(404, "Not Found");
    public static final UpnpError UPNP_INTERNAL_ERROR = new UpnpError(500, "Internal Server Error");
    public static final UpnpError UPNP_ACTION_FAILED = new UpnpError(501, "Action Failed");
    public static final UpnpError UPNP_ARGUMENT_VALUE_INVALID = new UpnpError(600, "Argument Value Invalid");
    public static final UpnpError UPNP_ACTION_NOT_IMPLEMENTED = new UpnpError(602, "Optional Action Not Implemented");

    private final int code;
    private final String message;

    public UpnpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        // new UpnpError(808, "timeout") equals SERVICE_SUBSCRIBE, because the messages are not
        // compared.
        return o instanceof UpnpError && ((UpnpError) o).code == code;
    }

    @Override
    public int hashCode() {
        // The code is the hash, which keeps hashCode consistent with equals, so errors work as map
        // keys by code.
        return code;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }

    public static final Creator<UpnpError> CREATOR = new Creator<UpnpError>() {
        @Override
        public UpnpError createFromParcel(Parcel in) {
            // Reads the code and then the message, the order in which writeToParcel writes them.
            return new UpnpError(in.readInt(), in.readString());
        }

        @Override
        public UpnpError[] newArray(int size) {
            return new UpnpError[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
        out.writeString(message);
    }
}
