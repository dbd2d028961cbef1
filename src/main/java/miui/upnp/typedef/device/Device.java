/*
 * Describes one device and owns its services in the order added, keyed by service id. addService
 * links each service back to this device, and the Parcel constructor rebuilds the services through
 * it, so the links come back after a round trip. writeToParcel and the private constructor must
 * keep the same field order: id, type, location, address, port, URL base, discovery types, then a
 * count and the services.
 */
package miui.upnp.typedef.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import miui.upnp.typedef.device.urn.Urn;

/**
 * A device, found or hosted, with its services. The id is its UDN, "uuid:...". The address and
 * port are where a control point reaches it: an IP and port on a LAN, a Bluetooth address else.
 */
public class Device implements Parcelable {

    private String deviceId;
    private Urn deviceType;
    private String location;
    private String address;
    private int port;
    /**
     * Starts empty, and setUrlBase turns null into an empty string.
     */
    private String urlBase = "";
    /**
     * addDiscoveryType skips duplicates, but the getter returns this list itself, so a caller can
     * still add a duplicate.
     */
    private final List<DiscoveryType> discoveryTypes = new ArrayList<>();
    /**
     * Keeps services in the order added, which is also the Parcel order; a later service with the
     * same id replaces the earlier one.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();

    public Device() {
    }

    private Device(Parcel in) {
        deviceId = in.readString();
        // Urn.create gets whatever string was written, which is null when the type was null.
        deviceType = Urn.create(in.readString());
        location = in.readString();
        address = in.readString();
        port = in.readInt();
        urlBase = in.readString();
        discoveryTypes.addAll(DiscoveryType.readList(in));
        for (int n = in.readInt(); n > 0; n--) {
            // addService points each rebuilt service's device link at this new object.
            addService(new Service(in));
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Urn getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Urn deviceType) {
        this.deviceType = deviceType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUrlBase() {
        return urlBase;
    }

    public void setUrlBase(String urlBase) {
        this.urlBase = urlBase == null ? "" : urlBase;
    }

    public List<DiscoveryType> getDiscoveryTypes() {
        return discoveryTypes;
    }

    public void addDiscoveryType(DiscoveryType type) {
        if (!discoveryTypes.contains(type)) {
            discoveryTypes.add(type);
        }
    }

    public Map<String, Service> getServices() {
        return services;
    }

    public Service getService(String serviceId) {
        return services.get(serviceId);
    }

    public void addService(Service service) {
        // The back link is set before the service is stored, so ActionInfoCreator can reach the
        // device from the service.
        service.setDevice(this);
        services.put(service.getServiceId(), service);
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceId);
        // Only the type's text is written; the reader rebuilds it through Urn.create.
        out.writeString(deviceType == null ? null : deviceType.toString());
        out.writeString(location);
        out.writeString(address);
        out.writeInt(port);
        out.writeString(urlBase);
        DiscoveryType.writeList(out, discoveryTypes);
        out.writeInt(services.size());
        for (Service service : services.values()) {
            service.writeToParcel(out);
        }
    }
}
