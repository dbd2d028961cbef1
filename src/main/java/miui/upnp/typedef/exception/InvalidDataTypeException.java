/*
 * Thrown by DataType.create when a name matches none of the known wire names.
 */
package miui.upnp.typedef.exception;

/**
 * A state variable names a data type that UPnP doesn't define.
 */
public class InvalidDataTypeException extends Exception {

    public InvalidDataTypeException(String message) {
        super(message);
    }
}
