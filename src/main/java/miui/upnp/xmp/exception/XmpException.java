/*
 * Packet.parse wraps the JSON or enum error with the offending text.
 */
package miui.upnp.xmp.exception;

/**
 * Thrown for received text that is not a packet.
 */
public class XmpException extends Exception {

    public XmpException(String message, Throwable cause) {
        super(message, cause);
    }
}
