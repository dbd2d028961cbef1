/*
 * Reports that a known device appeared or disappeared on one transport, and can carry several
 * update types for it. Fields are set through setters after the no-argument constructor. Parceling
 * writes the id, the transport, then the type count and names, and the private constructor reads
 * them back in that order.
 */
package miui.upnp.typedef.deviceupdate;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import miui.upnp.typedef.device.DiscoveryType;

/**
 * A device already found on one transport was found or lost on another.
 */
public class DeviceUpdate implements Parcelable {

    private String deviceId;
    private DiscoveryType discoveryType;
    private final List<DeviceUpdateType> types = new ArrayList<>();

    public DeviceUpdate() {
    }

    private DeviceUpdate(Parcel in) {
        deviceId = in.readString();
        // Enums travel by constant name and come back through valueOf, so both ends need the same
        // constant names.
        discoveryType = DiscoveryType.valueOf(in.readString());
        for (int n = in.readInt(); n > 0; n--) {
            types.add(DeviceUpdateType.valueOf(in.readString()));
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public DiscoveryType getDiscoveryType() {
        return discoveryType;
    }

    public void setDiscoveryType(DiscoveryType discoveryType) {
        this.discoveryType = discoveryType;
    }

    public List<DeviceUpdateType> getTypes() {
        return types;
    }

    public void addType(DeviceUpdateType type) {
        types.add(type);
    }

    public static final Creator<DeviceUpdate> CREATOR = new Creator<DeviceUpdate>() {
        @Override
        public DeviceUpdate createFromParcel(Parcel in) {
            return new DeviceUpdate(in);
        }

        @Override
        public DeviceUpdate[] newArray(int size) {
            return new DeviceUpdate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceId);
        // discoveryType must be set before parceling, since its name is written here.
        out.writeString(discoveryType.name());
        out.writeInt(types.size());
        for (DeviceUpdateType type : types) {
            out.writeString(type.name());
        }
    }
}
