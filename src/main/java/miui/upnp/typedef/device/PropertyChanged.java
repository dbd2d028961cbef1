/*
 * An immutable name and value pair of a state variable that travels through a Parcel as two
 * strings.
 */
package miui.upnp.typedef.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The new value of an evented state variable.
 */
public class PropertyChanged implements Parcelable {

    private final String name;
    private final String value;

    public PropertyChanged(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public static final Creator<PropertyChanged> CREATOR = new Creator<PropertyChanged>() {
        @Override
        public PropertyChanged createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the name,
            // matching the order writeToParcel uses.
            return new PropertyChanged(in.readString(), in.readString());
        }

        @Override
        public PropertyChanged[] newArray(int size) {
            return new PropertyChanged[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(value);
    }
}
