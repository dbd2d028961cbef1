/*
 * Checks that an SSID built by CustomSsid.createMidropV2 fits an SSID's length and parses back to
 * the same type, address and string, and that foreign strings parse to null.
 */
package miui.upnp.external.wifi.ap.ssid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import miui.upnp.external.base.device.DeviceCapabilities;
import miui.upnp.external.base.device.DeviceInfo;

public class CustomSsidTest {

    @Test
    public void createdSsidParsesBackAndForeignOnesDoNot() {
        DeviceCapabilities capabilities = new DeviceCapabilities();
        capabilities.setVisibleEveryOne(true);
        capabilities.setFileStore(true);
        String ssid = CustomSsid.createMidropV2("AA:BB:CC:DD:EE:0F", capabilities, (byte) 0x80).getSsid();
        // An SSID holds at most 32 bytes, so the built name must fit within that.
        assertTrue(ssid, ssid.length() <= 32);

        CustomSsid parsed = CustomSsid.parse(ssid);
        assertEquals(DeviceInfo.Type.MIDROP_V2, parsed.getType());
        assertEquals("AA:BB:CC:DD:EE:0F", parsed.getAddress());
        assertEquals(ssid, parsed.getSsid());

        assertNull(CustomSsid.parse("HomeNetwork"));
        assertNull(CustomSsid.parse(""));
        // One extra character or a lowercased copy also fails, so parse checks the exact length
        // and case.
        assertNull(CustomSsid.parse(ssid + "0"));
        assertNull(CustomSsid.parse(ssid.toLowerCase()));
    }
}
