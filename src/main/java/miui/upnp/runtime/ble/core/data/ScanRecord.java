/*
 * parseFromBytes walks the structures once and keeps only service data of 16-, 32- and 128-bit
 * UUIDs, keyed by the UUID that parseUuid expands; every other type is skipped. getServiceData
 * looks the bytes up by ParcelUuid, which compares by its UUID.
 */
package miui.upnp.runtime.ble.core.data;

import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The service data of a raw advertisement, as the platform's hidden
 * android.bluetooth.le.ScanRecord.parseFromBytes reads it: a run of [length][type][data]
 * structures, ended by the bytes or by a zero length.
 */
public class ScanRecord {
    private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int DATA_TYPE_SERVICE_DATA_32_BIT = 0x20;
    private static final int DATA_TYPE_SERVICE_DATA_128_BIT = 0x21;

    /**
     * 00000000-0000-1000-8000-00805F9B34FB; a 16- or 32-bit UUID fills its first 32 bits.
     */
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private final Map<ParcelUuid, byte[]> mServiceData = new HashMap<>();

    private ScanRecord() {
    }

    /**
     * Null for null bytes or a structure that runs past their end.
     */
    public static ScanRecord parseFromBytes(byte[] advData) {
        if (advData == null) {
            return null;
        }
        ScanRecord record = new ScanRecord();
        int offset = 0;
        while (offset < advData.length) {
            // length counts the type byte and the data, not the length byte itself.
            int length = advData[offset++] & 0xFF;
            if (length == 0) {
                break;
            }
            // offset now points at the type byte, so offset + length is one past the structure.
            if (offset + length > advData.length) {
                return null;
            }
            int type = advData[offset] & 0xFF;
            int uuidLength = type == DATA_TYPE_SERVICE_DATA_16_BIT ? 2
                    : type == DATA_TYPE_SERVICE_DATA_32_BIT ? 4
                    : type == DATA_TYPE_SERVICE_DATA_128_BIT ? 16 : 0;
            if (uuidLength > 0) {
                // The data part, which is length minus the type byte, must hold at least the UUID.
                if (length - 1 < uuidLength) {
                    return null;
                }
                ParcelUuid uuid = parseUuid(advData, offset + 1, uuidLength);
                // For example, 05 16 95 FE AA BB gives UUID 0xFE95 and data AA BB. A later
                // structure for the same UUID replaces an earlier one.
                record.mServiceData.put(uuid, Arrays.copyOfRange(advData, offset + 1 + uuidLength, offset + length));
            }
            offset += length;
        }
        return record;
    }

    /**
     * Null when the advertisement has no data for the service.
     */
    public byte[] getServiceData(ParcelUuid uuid) {
        return mServiceData.get(uuid);
    }

    /**
     * The UUID bytes are little-endian on air.
     */
    private static ParcelUuid parseUuid(byte[] bytes, int offset, int length) {
        long msb = 0;
        long lsb = 0;
        if (length == 16) {
            for (int i = 0; i < 8; i++) {
                // The first eight bytes on air are the low half and the last eight are the high
                // half.
                lsb |= (bytes[offset + i] & 0xFFL) << (8 * i);
                msb |= (bytes[offset + 8 + i] & 0xFFL) << (8 * i);
            }
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long value = 0;
        for (int i = 0; i < length; i++) {
            value |= (bytes[offset + i] & 0xFFL) << (8 * i);
        }
        // The short UUID fills bits 32 to 63 of the high half, so FE95 becomes
        // 0000FE95-0000-1000-8000-00805F9B34FB.
        return new ParcelUuid(new UUID(BASE_UUID_MSB | (value << 32), BASE_UUID_LSB));
    }
}
