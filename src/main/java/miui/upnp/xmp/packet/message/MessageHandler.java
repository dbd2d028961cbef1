/*
 * Gets the body as raw text, so it decides the kind itself, for example with Notify.parse.
 */
package miui.upnp.xmp.packet.message;

import miui.upnp.xmp.IXmpConnection;

/**
 * Receives messages: the message id and the body as JSON text.
 */
public interface MessageHandler {
    void handleMessage(IXmpConnection connection, String id, String body);
}
