/*
 * Called outside IQHandlerManager's lock with the request rebuilt as its registered class.
 */
package miui.upnp.xmp.packet.iq;

import miui.upnp.xmp.IXmpConnection;

/**
 * Answers a request: it changes the request and sends it back over the connection.
 */
public interface IQRequestHandler {
    void handleIqRequest(IXmpConnection connection, ExtensionIQ request);
}
