/*
 * Builds an ActionInfo for a service's action. The routing fields come from the service and its
 * device. Each argument's related state variable is added as a new Property built from its
 * definition alone, not from the service's Property object.
 */
package miui.upnp.typedef.device.invocation;

import miui.upnp.typedef.device.Action;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.property.Property;

/**
 * Makes the ActionInfo of an action of a service, with fresh copies of its arguments' state
 * variables.
 */
public class ActionInfoCreator {

    public static ActionInfo create(Device device, String serviceId, String actionName) {
        Service service = device.getService(serviceId);
        // Returns null when the device has no service with that id, or when the service lacks the
        // action.
        return service == null ? null : create(service, actionName);
    }

    public static ActionInfo create(Service service, String actionName) {
        Action action = service.getAction(actionName);
        if (action == null) {
            return null;
        }

        // Relies on the back link that Device.addService sets; a service never added to a device
        // has no device here.
        Device device = service.getDevice();
        ActionInfo info = new ActionInfo();
        info.setDeviceId(device.getDeviceId());
        info.setServiceId(service.getServiceId());
        info.setServiceType(service.getType());
        info.setAction(action);
        info.getDiscoveryTypes().addAll(device.getDiscoveryTypes());
        info.setAddress(device.getAddress());
        info.setHostPort(device.getPort());
        info.setControlUrl(service.getControlUrl());

        for (Argument argument : action.getArguments()) {
            Property related = service.getProperty(argument.getRelatedProperty());
            // An argument whose related variable the service lacks gets no entry, so
            // getArgumentProperty returns null for it. Two arguments on one variable end up with
            // the second copy only.
            if (related != null) {
                info.getProperties().put(argument.getRelatedProperty(), new Property(related.getDefinition()));
            }
        }

        return info;
    }
}
