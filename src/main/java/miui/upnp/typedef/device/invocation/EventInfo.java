/*
 * Captures a hosted service's identity and the transports its device is found on, then carries a
 * list of changed state variables across a binder boundary. The service constructor takes the ids
 * and copies the transport list, so later changes to the device's list don't reach an event
 * already built. Callers fill the properties through the mutable list that getProperties returns.
 * The parcel constructor and writeToParcel must read and write the same fields in the same order,
 * with the property count written before the properties.
 */
package miui.upnp.typedef.device.invocation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.property.Property;

/**
 * Changed state variables of a hosted service, to be sent to its subscribers over the device's
 * transports.
 */
public class EventInfo implements Parcelable {

    private final String deviceId;
    private final String serviceId;
    private final List<DiscoveryType> discoveryTypes;
    /**
     * Starts empty for a new event; the parcel constructor fills it from the count it reads.
     */
    private final List<Property> properties = new ArrayList<>();

    public EventInfo(Service service) {
        this.deviceId = service.getDevice().getDeviceId();
        this.serviceId = service.getServiceId();
        this.discoveryTypes = new ArrayList<>(service.getDevice().getDiscoveryTypes());
    }

    private EventInfo(Parcel in) {
        deviceId = in.readString();
        serviceId = in.readString();
        discoveryTypes = DiscoveryType.readList(in);
        // Reads exactly the count that writeToParcel wrote; a count of 0 or less adds nothing.
        for (int n = in.readInt(); n > 0; n--) {
            properties.add(new Property(in));
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public List<DiscoveryType> getDiscoveryTypes() {
        return discoveryTypes;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceId);
        out.writeString(serviceId);
        DiscoveryType.writeList(out, discoveryTypes);
        out.writeInt(properties.size());
        for (Property property : properties) {
            property.writeToParcel(out);
        }
    }
}
