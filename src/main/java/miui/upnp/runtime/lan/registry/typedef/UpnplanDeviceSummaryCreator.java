/*
 * Turns a Device into a UpnplanDeviceSummary, copying its location as the document URI and its id
 * as uuid, and making one service summary per service. ip, location, maxAge and last online time
 * stay unset.
 */
package miui.upnp.runtime.lan.registry.typedef;

import miui.upnp.runtime.lan.registry.typedef.object.UpnpUri;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpUriBuilder;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpUsn;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpUsnBuilder;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;

public class UpnplanDeviceSummaryCreator {
    private UpnplanDeviceSummaryCreator() {
    }

    public static UpnplanDeviceSummary create(Device device) {
        UpnplanDeviceSummary d = null;
        if (device == null) {
            // A null device yields null.
            return d;
        }

        d = new UpnplanDeviceSummary();
        d.setDocumentUri(device.getLocation());
        d.setUuid(device.getDeviceId());
        for (Service service : device.getServices().values()) {
            UpnplanServiceSummary s = new UpnplanServiceSummary();
            s.setType(service.getType());
            // The URN comes from the service type's name and version, and the USN joins it with
            // the id from service.getDevice(), not from the device argument.
            UpnpUri nt = UpnpUriBuilder
                    .createWithUPnPService(service.getType().getName(), service.getType().getVersion());
            UpnpUsn usn = UpnpUsnBuilder
                    .createWith(service.getDevice().getDeviceId(), nt);
            s.setUsn(usn);
            d.addService(s);
        }
        return d;
    }
}
