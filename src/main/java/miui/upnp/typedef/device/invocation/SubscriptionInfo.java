/*
 * Holds what a control point needs to subscribe to one remote service. The host side is fixed from
 * the service's device, the local side (cpAddress, cpPort) is set later, and so is the host's
 * answer (subscribed, subscriptionId, timeout). getHost, getFullEventSubUrl and getCallbackUrl
 * build addresses from these fields on each call rather than storing them. Parceling writes and
 * reads all eleven fields in one fixed order, so a field added to one side must be added to the
 * other at the same position.
 */
package miui.upnp.typedef.device.invocation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.Service;

/**
 * A control point's subscription to a service: where the service is, where its events come back
 * to, and what the host answered.
 */
public class SubscriptionInfo implements Parcelable {

    private final String deviceId;
    private final String serviceId;
    private final List<DiscoveryType> discoveryTypes;
    private final String hostAddress;
    private final int hostPort;
    private final String eventSubUrl;
    /**
     * Local address and port of the control point; null and 0 until a setter runs.
     */
    private String cpAddress;
    private int cpPort;
    /**
     * The host's answer; false, null and 0 until set.
     */
    private boolean subscribed;
    private String subscriptionId;
    private int timeout;

    public SubscriptionInfo(Service service) {
        Device device = service.getDevice();
        this.deviceId = device.getDeviceId();
        this.serviceId = service.getServiceId();
        this.discoveryTypes = new ArrayList<>(device.getDiscoveryTypes());
        this.hostAddress = device.getAddress();
        this.hostPort = device.getPort();
        this.eventSubUrl = service.getEventSubUrl();
    }

    private SubscriptionInfo(Parcel in) {
        deviceId = in.readString();
        serviceId = in.readString();
        discoveryTypes = DiscoveryType.readList(in);
        hostAddress = in.readString();
        hostPort = in.readInt();
        eventSubUrl = in.readString();
        cpAddress = in.readString();
        cpPort = in.readInt();
        subscribed = in.readInt() != 0;
        subscriptionId = in.readString();
        timeout = in.readInt();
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

    public String getHostAddress() {
        return hostAddress;
    }

    public int getHostPort() {
        return hostPort;
    }

    public String getHost() {
        return hostAddress + ":" + hostPort;
    }

    public String getEventSubUrl() {
        return eventSubUrl;
    }

    public String getFullEventSubUrl() {
        return "http://" + getHost() + eventSubUrl;
    }

    /**
     * The local path that the host's events are sent to; the same for the same service.
     */
    public String getCallbackUrl() {
        // nameUUIDFromBytes makes a name-based UUID, so the same device and service ids always
        // give the same path, which lets an incoming event be matched to this subscription without
        // stored state; getBytes uses the platform charset.
        return "/event/" + UUID.nameUUIDFromBytes((deviceId + serviceId).getBytes());
    }

    public String getCpAddress() {
        return cpAddress;
    }

    public void setCpAddress(String cpAddress) {
        this.cpAddress = cpAddress;
    }

    public int getCpPort() {
        return cpPort;
    }

    public void setCpPort(int cpPort) {
        this.cpPort = cpPort;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /** Seconds; 0 is infinite. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public static final Creator<SubscriptionInfo> CREATOR = new Creator<SubscriptionInfo>() {
        @Override
        public SubscriptionInfo createFromParcel(Parcel in) {
            return new SubscriptionInfo(in);
        }

        @Override
        public SubscriptionInfo[] newArray(int size) {
            return new SubscriptionInfo[size];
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
        out.writeString(hostAddress);
        out.writeInt(hostPort);
        out.writeString(eventSubUrl);
        out.writeString(cpAddress);
        out.writeInt(cpPort);
        // The boolean travels as 1 or 0 and is read back as true for any nonzero value.
        out.writeInt(subscribed ? 1 : 0);
        out.writeString(subscriptionId);
        out.writeInt(timeout);
    }
}
