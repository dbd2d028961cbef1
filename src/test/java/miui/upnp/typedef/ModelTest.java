/*
 * Checks the device model on its own. It covers URN text parsing and printing, DeviceMatcher's
 * choice between device and service types, and a Device and an ActionInfo written to and read back
 * from an Android Parcel. The parcel test rewinds and reuses one Parcel for both objects. It reads
 * the ActionInfo into one built for a different action, showing that the parcel's content replaces
 * the target's action and values.
 */
package miui.upnp.typedef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import miui.upnp.SampleDevice;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.ActionInfoCreator;
import miui.upnp.typedef.device.match.DeviceMatcher;
import miui.upnp.typedef.device.urn.ServiceType;
import miui.upnp.typedef.device.urn.Urn;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void urnParsesAndPrints() {
        String text = "urn:schemas-upnp-org:service:SwitchPower:1";
        // ServiceType.create takes the urn, domain, "service", name and version parts and exposes
        // them separately. Printing gives back the same text.
        ServiceType type = ServiceType.create(text);
        assertEquals(text, type.toString());
        assertEquals("schemas-upnp-org", type.getDomain());
        assertEquals("SwitchPower", type.getName());
        assertEquals("1", type.getVersion());
        // The generic Urn.create on the same text yields an object equal to the ServiceType.
        assertEquals(type, Urn.create(text));
        // A device URN and a non-URN string are not service types and give null. Urn.create on a
        // service URN with an empty name also gives null.
        assertNull(ServiceType.create("urn:schemas-upnp-org:device:BinaryLight:1"));
        assertNull(ServiceType.create("upnp:rootdevice"));
        assertNull(Urn.create("urn:schemas-upnp-org:service::1"));
    }

    @Test
    public void matcherTakesDeviceOrServiceType() {
        Device device = SampleDevice.create("uuid:m", DiscoveryType.LAN);
        // An empty list matches any device. A list matches when any entry is the device type or
        // one of its service types, even alongside a non-matching entry, and a null list matches
        // nothing.
        assertTrue(DeviceMatcher.deviceIsMatched(device, Collections.<Urn>emptyList()));
        assertTrue(DeviceMatcher.deviceIsMatched(device, Arrays.asList(SampleDevice.OTHER_TYPE, SampleDevice.DEVICE_TYPE)));
        assertTrue(DeviceMatcher.deviceIsMatched(device, Collections.singletonList(SampleDevice.SERVICE_TYPE)));
        assertFalse(DeviceMatcher.deviceIsMatched(device, Collections.singletonList(SampleDevice.OTHER_TYPE)));
        assertFalse(DeviceMatcher.deviceIsMatched(device, null));
    }

    @Test
    public void deviceAndActionInfoSurviveParcel() {
        Device device = SampleDevice.create("uuid:p", DiscoveryType.LAN, DiscoveryType.BLE);
        device.setAddress("192.0.2.1");
        device.setPort(8080);

        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound to 0 before
        // reading.
        parcel.setDataPosition(0);
        Device copy = Device.CREATOR.createFromParcel(parcel);

        assertEquals("uuid:p", copy.getDeviceId());
        assertEquals(SampleDevice.DEVICE_TYPE, copy.getDeviceType());
        assertEquals(Arrays.asList(DiscoveryType.LAN, DiscoveryType.BLE), copy.getDiscoveryTypes());
        Service service = copy.getService(SampleDevice.SERVICE_ID);
        // The copied service points back to the copy itself, so reading rebuilds the parent link
        // rather than leaving a separate device.
        assertTrue(service.getDevice() == copy);
        assertEquals(SampleDevice.SERVICE_TYPE, service.getType());
        assertEquals("/upnp/SwitchPower/control", service.getControlUrl());
        assertTrue(service.getProperty("Status").getDefinition().isSendEvents());
        assertEquals(Argument.Direction.OUT, service.getAction("GetStatus").getArguments().get(0).getDirection());

        ActionInfo info = ActionInfoCreator.create(copy, SampleDevice.SERVICE_ID, "SetTarget");
        assertTrue(info.setArgumentValueByString("newTargetValue", "1", false, Argument.Direction.IN));
        // A second set of the same IN argument returns false, and Target keeps "1", as the check
        // after the parcel shows.
        assertFalse(info.setArgumentValueByString("newTargetValue", "2", false, Argument.Direction.IN));
        // The same parcel is rewound and overwritten with the ActionInfo, so reading starts at its
        // first field.
        parcel.setDataPosition(0);
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // back starts as GetStatus. After readFromParcel it must hold SetTarget, Target "1", and
        // the copy's address, port and service type.
        ActionInfo back = ActionInfoCreator.create(copy, SampleDevice.SERVICE_ID, "GetStatus");
        back.readFromParcel(parcel);
        parcel.recycle();

        assertEquals("SetTarget", back.getAction().getName());
        assertEquals("1", back.getProperties().get("Target").getCurrentStringValue());
        assertEquals("192.0.2.1", back.getAddress());
        assertEquals(8080, back.getHostPort());
        assertEquals(SampleDevice.SERVICE_TYPE, back.getServiceType());
    }
}
