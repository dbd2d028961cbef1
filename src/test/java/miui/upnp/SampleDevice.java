/*
 * Supplies one fixed device for the example: create builds it with the given id and discovery
 * types, HANDLER answers its actions, status builds the host's event for Status, and events
 * records the control point's view of events as text for checking. The ids, types and paths are
 * constants, so the host's description and the control point's lookups by SERVICE_ID agree.
 */
package miui.upnp;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.typedef.device.Action;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.PropertyChanged;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.device.urn.ServiceType;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.property.DataType;
import miui.upnp.typedef.property.Property;
import miui.upnp.typedef.property.PropertyDefinition;

/**
 * A binary light as a host app describes it: one SwitchPower service, Target (not evented) and
 * Status (evented), SetTarget(IN) and GetStatus(OUT). HANDLER answers its actions: GetStatus
 * gives 1, SetTarget fails.
 */
public class SampleDevice {

    public static final String SERVICE_ID = "urn:upnp-org:serviceId:SwitchPower";
    public static final Urn DEVICE_TYPE = Urn.create("urn:schemas-upnp-org:device:BinaryLight:1");
    public static final Urn SERVICE_TYPE = Urn.create("urn:schemas-upnp-org:service:SwitchPower:1");
    /**
     * A device type this device does not have.
     */
    public static final Urn OTHER_TYPE = Urn.create("urn:schemas-upnp-org:device:MediaRenderer:1");

    public static final UpnpActionHandler HANDLER = info -> {
        // Every action except SetTarget gets ResultStatus set to 1; the service defines only
        // SetTarget and GetStatus.
        if (info.getAction().getName().equals("SetTarget")) {
            return UpnpError.UPNP_ACTION_FAILED;
        }
        info.getResult("ResultStatus").setDataValueByString("1", false);
        return UpnpError.OK;
    };

    /**
     * The host's event that Status is now the value.
     */
    public static EventInfo status(Device device, String value) {
        Service service = device.getService(SERVICE_ID);
        EventInfo event = new EventInfo(service);
        // The event gets its own Property built from the Status definition rather than the
        // service's instance.
        Property status = new Property(service.getProperty("Status").getDefinition());
        status.setDataValueByString(value, false);
        event.getProperties().add(status);
        return event;
    }

    /**
     * A subscriber that adds each changed property to the collection as "serviceId name=value".
     */
    public static UpnpEventHandler events(Collection<String> to) {
        return new UpnpEventHandler() {
            @Override
            public void onEvent(String serviceId, List<PropertyChanged> properties) {
                for (PropertyChanged p : properties) {
                    // With SERVICE_ID and a Status of 1, this adds
                    // "urn:upnp-org:serviceId:SwitchPower Status=1".
                    to.add(serviceId + " " + p.getName() + "=" + p.getValue());
                }
            }

            @Override
            public void onSubscriptionExpired(String serviceId) {
            }
        };
    }

    public static Device create(String deviceId, DiscoveryType... types) {
        Device device = new Device();
        device.setDeviceId(deviceId);
        device.setDeviceType(DEVICE_TYPE);
        // Location, SCPD, control and event paths are the same for every device id.
        device.setLocation("/upnp/device/description.xml");
        // Passing no types leaves the device without discovery types.
        for (DiscoveryType type : types) {
            device.addDiscoveryType(type);
        }

        Service service = new Service();
        service.setServiceId(SERVICE_ID);
        // Built from the same text as SERVICE_TYPE, so a scan filtered by SERVICE_TYPE names this
        // service's type.
        service.setType(ServiceType.create(SERVICE_TYPE.toString()));
        service.setScpdUrl("/upnp/SwitchPower/scpd.xml");
        service.setControlUrl("/upnp/SwitchPower/control");
        service.setEventSubUrl("/upnp/SwitchPower/event");
        // The third argument is the only difference between the two, false for Target and true for
        // Status, matching which property is evented; both start at "0".
        service.addProperty(new Property(new PropertyDefinition("Target", DataType.BOOLEAN, false, "0",
                Collections.<String>emptyList(), null, null)));
        service.addProperty(new Property(new PropertyDefinition("Status", DataType.BOOLEAN, true, "0",
                Collections.<String>emptyList(), null, null)));

        Action setTarget = new Action("SetTarget");
        // Each argument names its related property, Target or Status, which must match the
        // property names above.
        setTarget.addArgument(new Argument("newTargetValue", Argument.Direction.IN, "Target"));
        service.addAction(setTarget);
        Action getStatus = new Action("GetStatus");
        getStatus.addArgument(new Argument("ResultStatus", Argument.Direction.OUT, "Status"));
        service.addAction(getStatus);

        device.addService(service);
        return device;
    }
}
