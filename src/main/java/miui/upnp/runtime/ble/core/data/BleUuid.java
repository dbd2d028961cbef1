/*
 * Builds 128-bit UUIDs from 16-bit short IDs on the Bluetooth base UUID, for the GATT services and
 * characteristics used here.
 */
package miui.upnp.runtime.ble.core.data;

import java.util.UUID;

public class BleUuid {

    public static final String UUID_BASE = "0000%4s-0000-1000-8000-00805f9b34fb";
    /**
     * Formatting with four dots gives a regex that matches any base UUID.
     */
    public static final String UUID_BASE_RE = String.format(UUID_BASE, "....");

    // 0x180A Device Information
    public static final UUID SERVICE_DEVICE_INFORMATION = UUID16("180a");
    public static final UUID CHAR_MANUFACTURER_NAME_STRING = UUID16("2a29");
    public static final UUID CHAR_MODEL_NUMBER_STRING = UUID16("2a24");
    public static final UUID CHAR_SERIAL_NUMBEAR_STRING = UUID16("2a25");

    // 0xFE95 Mi Service
    public static final UUID SERVICE_MI_SERVICE = UUID16("fe95");

    // UPnP I/O
    public static final UUID CHAR_UPNP_IO = UUID16("ff01");

    // UPnP Event
    public static final UUID CHAR_UPNP_EVENT = UUID16("ff02");

    /**
     * Needs exactly four hex digits; "fe95" becomes 0000fe95-0000-1000-8000-00805f9b34fb. Shorter
     * input is space-padded by %4s and then rejected by UUID.fromString.
     */
    public static UUID UUID16(String uuid) {
        return UUID.fromString(String.format(UUID_BASE, uuid));
    }
}
