/*
 * Owns a service's actions and state variables, each in a LinkedHashMap keyed by name, so Parcel
 * order matches the order added. Device calls the package-private Parcel constructor and
 * writeToParcel, which use the same field order. The device back link and the subscribers are not
 * written, so a copy read from a Parcel has neither until Device.addService sets the link.
 */
package miui.upnp.typedef.device;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import miui.upnp.typedef.device.urn.ServiceType;
import miui.upnp.typedef.property.Property;

/**
 * A service of a device: its URLs, actions and state variables, and on a host its subscribers,
 * keyed by callback URL.
 */
public class Service {

    private String serviceId;
    private ServiceType type;
    private String scpdUrl;
    private String controlUrl;
    private String eventSubUrl;
    /**
     * A back link set by Device.addService; it is not written to the Parcel.
     */
    private Device device;
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final Map<String, Property> properties = new LinkedHashMap<>();
    /**
     * Unlike the other maps, this lets subscribers be added and removed while another thread
     * iterates. It rejects null keys and values, so the callback URL must be set before
     * addSubscription.
     */
    private final Map<String, Subscription> subscribers = new ConcurrentHashMap<>();

    public Service() {
    }

    Service(Parcel in) {
        serviceId = in.readString();
        type = ServiceType.create(in.readString());
        scpdUrl = in.readString();
        controlUrl = in.readString();
        eventSubUrl = in.readString();
        for (int n = in.readInt(); n > 0; n--) {
            addAction(new Action(in));
        }
        for (int n = in.readInt(); n > 0; n--) {
            addProperty(new Property(in));
        }
    }

    void writeToParcel(Parcel out) {
        out.writeString(serviceId);
        out.writeString(type == null ? null : type.toString());
        out.writeString(scpdUrl);
        out.writeString(controlUrl);
        out.writeString(eventSubUrl);
        out.writeInt(actions.size());
        for (Action action : actions.values()) {
            action.writeToParcel(out);
        }
        out.writeInt(properties.size());
        for (Property property : properties.values()) {
            property.writeToParcel(out);
        }
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public ServiceType getType() {
        return type;
    }

    public void setType(ServiceType type) {
        this.type = type;
    }

    public String getScpdUrl() {
        return scpdUrl;
    }

    public void setScpdUrl(String scpdUrl) {
        this.scpdUrl = scpdUrl;
    }

    public String getControlUrl() {
        return controlUrl;
    }

    public void setControlUrl(String controlUrl) {
        this.controlUrl = controlUrl;
    }

    public String getEventSubUrl() {
        return eventSubUrl;
    }

    public void setEventSubUrl(String eventSubUrl) {
        this.eventSubUrl = eventSubUrl;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * A live view of the map's values that reflects later addAction calls.
     */
    public Collection<Action> getActions() {
        return actions.values();
    }

    public Action getAction(String name) {
        return actions.get(name);
    }

    public void addAction(Action action) {
        actions.put(action.getName(), action);
    }

    /**
     * Returns a copy, so changes to the list do not reach this service, unlike the collection
     * getActions returns.
     */
    public List<Property> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public Property getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(Property property) {
        // Keyed by the definition's name, which is the name Argument.getRelatedProperty refers to.
        properties.put(property.getDefinition().getName(), property);
    }

    public Map<String, Subscription> getSubscribers() {
        return subscribers;
    }

    public void addSubscription(Subscription subscription) {
        // Links the subscription back before storing it; a second subscription with the same
        // callback URL replaces the first.
        subscription.setService(this);
        subscribers.put(subscription.getCallbackUrl(), subscription);
    }

    public void removeSubscription(String callbackUrl) {
        // ConcurrentHashMap.remove throws on a null key, so null is ignored here.
        if (callbackUrl != null) {
            subscribers.remove(callbackUrl);
        }
    }
}
