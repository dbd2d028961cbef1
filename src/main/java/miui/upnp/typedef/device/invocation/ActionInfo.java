/*
 * Carries a single invocation through a Parcel: the target device, service and control URL, the
 * action definition, and one Property per related state variable. Values are set and read by
 * argument name. getArgumentProperty finds the argument with that name and direction in the
 * action, then looks up its related property in the map. The setters of the routing fields are
 * package-private, so only this package fills them, and readFromParcel replaces every field.
 */
package miui.upnp.typedef.device.invocation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import miui.upnp.typedef.device.Action;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.urn.ServiceType;
import miui.upnp.typedef.property.Property;

/**
 * One call of an action: where it goes, and the IN and OUT values, held in copies of the related
 * state variables keyed by their names. ActionInfoCreator makes it.
 */
public class ActionInfo implements Parcelable {

    private String deviceId;
    private String serviceId;
    private ServiceType serviceType;
    private Action action;
    /**
     * readFromParcel assigns a new list, so a reference taken before it stops reflecting this
     * object.
     */
    private List<DiscoveryType> discoveryTypes = new ArrayList<>();
    /**
     * Keyed by state variable name, the name that Argument.getRelatedProperty gives. Two arguments
     * with the same related variable therefore share one Property and one value.
     */
    private Map<String, Property> properties = new LinkedHashMap<>();
    private String address;
    private int hostPort;
    private String controlUrl;

    ActionInfo() {
    }

    private ActionInfo(Parcel in) {
        readFromParcel(in);
    }

    public String getDeviceId() {
        return deviceId;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public Action getAction() {
        return action;
    }

    void setAction(Action action) {
        this.action = action;
    }

    public List<DiscoveryType> getDiscoveryTypes() {
        return discoveryTypes;
    }

    public Map<String, Property> getProperties() {
        return properties;
    }

    public String getAddress() {
        return address;
    }

    void setAddress(String address) {
        this.address = address;
    }

    public int getHostPort() {
        return hostPort;
    }

    void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }

    public String getControlUrl() {
        return controlUrl;
    }

    void setControlUrl(String controlUrl) {
        this.controlUrl = controlUrl;
    }

    /**
     * Sets the value of the argument of that name and direction; false when there is none or the
     * value is rejected.
     */
    public boolean setArgumentValueByString(String name, String value, boolean lenient, Argument.Direction direction) {
        Property property = getArgumentProperty(name, direction);
        // Returns false both when no matching argument or property exists and when
        // setDataValueByString returns false; the caller cannot tell the two apart.
        return property != null && property.setDataValueByString(value, lenient);
    }

    /**
     * The value of an OUT argument; null when there is none.
     */
    public Property getResult(String name) {
        return getArgumentProperty(name, Argument.Direction.OUT);
    }

    /**
     * The first argument whose name and direction both match wins, so an IN argument with the same
     * name is never returned for OUT. Returns null when the action is null, when no argument
     * matches, or when the related property was never copied into the map.
     */
    private Property getArgumentProperty(String name, Argument.Direction direction) {
        if (action != null) {
            for (Argument argument : action.getArguments()) {
                if (argument.getName().equals(name) && argument.getDirection() == direction) {
                    return properties.get(argument.getRelatedProperty());
                }
            }
        }
        return null;
    }

    public static final Creator<ActionInfo> CREATOR = new Creator<ActionInfo>() {
        @Override
        public ActionInfo createFromParcel(Parcel in) {
            return new ActionInfo(in);
        }

        @Override
        public ActionInfo[] newArray(int size) {
            return new ActionInfo[size];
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
        out.writeString(serviceType == null ? null : serviceType.toString());
        // A 0 or 1 flag goes before the action so a null action can be written; readFromParcel
        // checks the same flag.
        out.writeInt(action == null ? 0 : 1);
        if (action != null) {
            action.writeToParcel(out);
        }
        DiscoveryType.writeList(out, discoveryTypes);
        out.writeInt(properties.size());
        for (Property property : properties.values()) {
            property.writeToParcel(out);
        }
        out.writeString(address);
        out.writeInt(hostPort);
        out.writeString(controlUrl);
    }

    /**
     * Must read in writeToParcel's order. Each field is overwritten, and the map is rebuilt keyed
     * by each property's definition name.
     */
    public void readFromParcel(Parcel in) {
        deviceId = in.readString();
        serviceId = in.readString();
        serviceType = ServiceType.create(in.readString());
        action = in.readInt() == 0 ? null : new Action(in);
        discoveryTypes = DiscoveryType.readList(in);
        // A new map, so a map taken earlier from getProperties no longer reflects this object.
        properties = new LinkedHashMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            Property property = new Property(in);
            properties.put(property.getDefinition().getName(), property);
        }
        address = in.readString();
        hostPort = in.readInt();
        controlUrl = in.readString();
    }
}
