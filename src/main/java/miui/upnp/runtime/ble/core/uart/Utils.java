/*
 * Static hex formatting for UART log lines; it keeps no state and cannot be instantiated.
 */
package miui.upnp.runtime.ble.core.uart;

/**
 * Helpers for log lines of the UART classes.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Upper-case hex, two digits a byte, for example {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The 0xFF mask turns a signed byte into 0 to 255, so (byte) 0xFF prints as FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
