/*
 * Holds the constants the scanner matches UPnP advertisements against: a service-data filter and
 * mask, a product ID, and an address value.
 */
package miui.upnp.runtime.ble.core.data;

public class AdvertiseHelper {

    public static final short UPNP_PRODUCT_ID = 0x0400;

    public static final String DUMMY_MAC_ADDRESS = "02:00:00:00:00:00";

    public static byte[] UPNP_DEVICE_FILETER = new byte[]{0x00, 0x00, 0x00, 0x04};
    public static byte[] UPNP_DEVICE_MASK = new byte[]{0x00, 0x00, (byte) 0xFF, (byte) 0xFF};

}
