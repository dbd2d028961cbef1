/*
 * Holds one service's type, USN and max-age; UpnplanDeviceSummary files it under the USN's string
 * form.
 */
package miui.upnp.runtime.lan.registry.typedef;

import miui.upnp.runtime.lan.registry.typedef.object.UpnpUsn;
import miui.upnp.typedef.device.urn.ServiceType;

public class UpnplanServiceSummary {
    private ServiceType type;
    /**
     * Must be set before the summary is added to or removed from a device, since both read its
     * string form as the key.
     */
    private UpnpUsn usn;
    private int maxAge;

    public ServiceType getType() {
        return type;
    }

    public void setType(ServiceType type) {
        this.type = type;
    }

    public UpnpUsn getUsn() {
        return usn;
    }

    public void setUsn(UpnpUsn usn) {
        this.usn = usn;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }
}
