/*
 * Handlers are registered first, start reports links through IXmpServerHandler, and getConnection
 * finds a link by the address that IXmpConnection.getRemoteAddress gives.
 */
package miui.upnp.xmp;

import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.message.MessageHandler;

/**
 * Host side: accepts links from peers and answers their requests.
 */
public interface IXmpServer {
    void registerIQRequestHandler(IQHandler handler);

    void registerMessageHandler(MessageHandler handler);

    void start(IXmpServerHandler handler);

    void stop();

    /**
     * Returns null when there is no link to that address.
     */
    IXmpConnection getConnection(String remoteAddress);
}
