/*
 * Builds UpnpObject records that describe local devices and services, one per advertised type: the
 * root device, the device UUID, the device type or a service type. Each sets the document URI from
 * the device location, an NT built by UpnpUriBuilder, and a USN that pairs the device id with that
 * NT. Address, max age and timestamps are left at their defaults.
 */
package miui.upnp.runtime.lan.registry.typedef.object;

import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;

public class UpnpObjectCreator {

    private UpnpObjectCreator() {

    }

    public static UpnpObject createRootDevice (Device device) {
        UpnpObject upnpObject = new UpnpObject();
        upnpObject.setDocumentUri(device.getLocation());
        upnpObject.setNt(UpnpUriBuilder.createRootDevice());
        upnpObject.setUsn (UpnpUsnBuilder.createWith (device.getDeviceId (),
                upnpObject.getNt()));
        return upnpObject;
    }

    public static UpnpObject createDeviceUuid (Device device) {
        UpnpObject upnpObject = new UpnpObject ();
        upnpObject.setDocumentUri(device.getLocation());
        upnpObject.setNt(UpnpUriBuilder.createDeviceUUID(device.getDeviceId ()));
        // Because the NT has type DeviceUUID, createWith returns a USN that is just the device id,
        // with no uri part.
        upnpObject.setUsn (UpnpUsnBuilder.createWith (device.getDeviceId (),
                upnpObject.getNt()));
        return upnpObject;
    }

    public static UpnpObject createUpnpDevice (Device device) {
        UpnpObject upnpObject = new UpnpObject ();
        upnpObject.setDocumentUri(device.getLocation());
        upnpObject.setNt(UpnpUriBuilder.createWithUPnPDevice(
                device.getDeviceType ().getName(),
                device.getDeviceType ().getVersion()));
        upnpObject.setUsn (UpnpUsnBuilder.createWith (
                device.getDeviceId (), upnpObject.getNt()));
        return upnpObject;
    }

    public static UpnpObject createUpnpService (Service service) {
        UpnpObject upnpObject = new UpnpObject ();
        // A service takes its location and its USN device id from its owning device.
        upnpObject.setDocumentUri(service.getDevice ().getLocation());
        upnpObject.setNt(UpnpUriBuilder.createWithUPnPService(
                service.getType ().getName(),
                service.getType ().getVersion()));
        upnpObject.setUsn (UpnpUsnBuilder.createWith (
                service.getDevice().getDeviceId(),
                upnpObject.getNt()));
        return upnpObject;
    }
}
