/*
 * A plain holder for the parts of an NT or ST value: its kind, domain, device or service type and
 * version, and UUID. Only the kind, device type and service type have getters; the other parts are
 * only stored. The text is a separate field and stays null until setString is called.
 */
package miui.upnp.runtime.lan.registry.typedef.object;

/**
 * A parsed or built NT or ST value. toString gives the text as it was set, which goes into the
 * SSDP headers and USNs as it is.
 */
public class UpnpUri {
    public enum Type {
        RootDevice,
        DeviceUUID,
        UPnPDevice,
        UPnPService,
        NonUPnPDevice,
        NonUPnPService,
    }

    private String string;
    private Type type;
    private String domainName;
    private String deviceType;
    private String deviceVersion;
    private String serviceType;
    private String serviceVersion;
    private String uuid;

    public void setString (String string) {
        this.string = string;
    }

    public Type getType () {
        return type;
    }

    public void setType (Type type) {
        this.type = type;
    }

    public void setDomainName (String domainName) {
        this.domainName = domainName;
    }

    public String getDeviceType () {
        return deviceType;
    }

    public void setDeviceType (String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceVersion (String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getServiceType () {
        return serviceType;
    }

    public void setServiceType (String serviceType) {
        this.serviceType = serviceType;
    }

    public void setServiceVersion (String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public void setUuid (String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString () {
        // Returns the stored text, not one rebuilt from the parts, so text and parts can disagree
        // if only one of them is changed.
        return this.string;
    }
}
