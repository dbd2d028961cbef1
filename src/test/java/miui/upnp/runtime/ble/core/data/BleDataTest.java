/*
 * Round-trips the BLE data formats. MiServiceData is built and parsed back, with and without a
 * MAC. ScanRecord is checked finding service data by 16-bit and 128-bit UUID and rejecting a cut
 * record. DataPacket slices a 45-byte message into three slices and joins them back together.
 */
package miui.upnp.runtime.ble.core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleDataTest {

    @Test
    public void miServiceDataParsesWhatItBuilds() {
        // Capability bytes for both UPnP BT and BLE, carried as the manufacture data.
        byte[] caps = new CapabilityData(CapabilityData.CAPABILITY_UPNP_BT | CapabilityData.CAPABILITY_UPNP_BLE).toBytes();
        byte[] data = new MiServiceData.Builder().setProductId(AdvertiseHelper.UPNP_PRODUCT_ID).setCentral(false)
                .setMacAddress("A4:50:46:0B:0C:FF").setManufactureData(caps).build().getData();
        assertEquals(0x00, data[2]);
        assertEquals(0x04, data[3]);
        assertTrue(data.length <= 24);

        MiServiceData parsed = new MiServiceData(data);
        assertEquals(AdvertiseHelper.UPNP_PRODUCT_ID, parsed.getProductID());
        assertEquals("A4:50:46:0B:0C:FF", parsed.getMacAddress());
        assertArrayEquals(caps, parsed.getManufactureData());

        // Built with a null MAC and no manufacture data, so both parse back as null.
        MiServiceData noMac = new MiServiceData(new MiServiceData.Builder()
                .setProductId(AdvertiseHelper.UPNP_PRODUCT_ID).setMacAddress(null).build().getData());
        assertNull(noMac.getMacAddress());
        assertNull(noMac.getManufactureData());
    }

    @Test
    public void scanRecordFindsServiceDataByFullUuid() {
        // Each AD structure is a length byte counting the rest, then a type byte. Type 0x16
        // carries a 16-bit UUID and type 0x21 a 128-bit one, each with its low byte first,
        // followed by the data.
        byte[] adv = {2, 0x01, 0x06,
                5, 0x16, (byte) 0x95, (byte) 0xFE, 7, 8,
                18, 0x21, 0x0F, 0x0E, 0x0D, 0x0C, 0x0B, 0x0A, 0x09, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x00, 9};
        ScanRecord record = ScanRecord.parseFromBytes(adv);
        assertArrayEquals(new byte[]{7, 8}, record.getServiceData(new ParcelUuid(BleUuid.SERVICE_MI_SERVICE)));
        // The 128-bit UUID's bytes appear in the record in reverse order against its string form,
        // 0x0F first.
        assertArrayEquals(new byte[]{9}, record.getServiceData(ParcelUuid.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f")));
        assertNull(record.getServiceData(new ParcelUuid(BleUuid.SERVICE_DEVICE_INFORMATION)));
        // Cut to 7 bytes, the second structure needs 6 bytes from index 3 but only 4 remain, so
        // the whole record fails to parse.
        assertNull(ScanRecord.parseFromBytes(Arrays.copyOf(adv, 7)));
    }

    @Test
    public void dataPacketSlicesALongMessageAndPutsItBackTogether() {
        byte[] message = new byte[45];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }
        DataPacket out = new DataPacket(message);
        List<byte[]> slices = new ArrayList<>();
        while (!out.finished()) {
            // getSlice is called until finished(), and each slice is cloned as it is taken.
            slices.add(out.getSlice().clone());
        }
        assertEquals(3, slices.size());
        assertEquals(0x33, slices.get(0)[0]);
        assertEquals(0x13, slices.get(1)[0]);
        assertEquals(0x47, slices.get(2)[0]);

        // putSlice returns true only for the slice that completes the message, after which getData
        // returns the message whole.
        DataPacket in = new DataPacket(1);
        assertFalse(in.putSlice(slices.get(0)));
        assertFalse(in.putSlice(slices.get(1)));
        assertTrue(in.putSlice(slices.get(2)));
        assertArrayEquals(message, in.getData());
    }
}
