/*
 * Holds a USN as its raw text, returned by toString, together with the device uuid part and an
 * optional type uri.
 */
package miui.upnp.runtime.lan.registry.typedef.object;

public class UpnpUsn {
    private String string;
    private String deviceUuid = null;
    /**
     * Stays null when the USN has no "::" suffix.
     */
    private UpnpUri uri = null;

    public void setString (String string) {
        this.string = string;
    }

    public String getDeviceUuid () {
        return deviceUuid;
    }

    public void setDeviceUuid (String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public UpnpUri getUri () {
        return uri;
    }

    public void setUri (UpnpUri uri) {
        this.uri = uri;
    }

    @Override
    public String toString () {
        return this.string;
    }
}
