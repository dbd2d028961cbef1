/*
 * Called once per id, with the reply rebuilt as the request's class.
 */
package miui.upnp.xmp.packet.iq;

import miui.upnp.xmp.IXmpConnection;

/**
 * Receives the reply to one request.
 */
public interface IQResponseHandler {
    void handleIqResponse(IXmpConnection connection, ExtensionIQ response);
}
