/*
 * Each call gets the affected link, whose getRemoteAddress is the key for
 * IXmpServer.getConnection.
 */
package miui.upnp.xmp;

/**
 * Told when a server gains or loses a link.
 */
public interface IXmpServerHandler {
    void onConnectionCreated(IXmpConnection connection);

    void onConnectionDestroy(IXmpConnection connection);
}
