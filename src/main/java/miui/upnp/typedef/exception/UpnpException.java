/*
 * A checked exception that keeps an integer code beside its message, built either from a UpnpError
 * or from a raw code.
 */
package miui.upnp.typedef.exception;

import miui.upnp.typedef.error.UpnpError;

/**
 * A failed UPnP operation; it carries the error code that goes back to the caller.
 */
public class UpnpException extends Exception {

    private final int errorCode;

    public UpnpException(UpnpError error) {
        this(error.getCode(), error.getMessage());
    }

    public UpnpException(UpnpError error, String message) {
        this(error.getCode(), message);
    }

    public UpnpException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Builds a new error with this exception's message; it equals the constant with the same code.
     */
    public UpnpError toUpnpError() {
        return new UpnpError(getErrorCode(), getMessage());
    }
}
