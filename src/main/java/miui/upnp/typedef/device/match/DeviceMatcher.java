/*
 * Decides whether a found device passes a scan's type filters, checking the device type first and
 * then each service's type.
 */
package miui.upnp.typedef.device.match;

import java.util.List;

import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.urn.Urn;

/**
 * Tells whether a device answers a scan's filters.
 */
public class DeviceMatcher {

    /**
     * True for an empty filter list, or when a filter is the device's type or a service's type.
     */
    public static boolean deviceIsMatched(Device device, List<Urn> filters) {
        // A null filter list matches nothing, while an empty one matches everything.
        if (filters == null) {
            return false;
        }

        if (filters.isEmpty() || filters.contains(device.getDeviceType())) {
            return true;
        }

        // contains relies on Urn equality by printed form, so a ServiceType matches an equal plain
        // Urn filter.
        for (Service service : device.getServices().values()) {
            if (filters.contains(service.getType())) {
                return true;
            }
        }

        return false;
    }
}
