/*
 * Declares the client half of the link in callback and blocking forms: connect reports through
 * IXmpClientHandler where syncConnect returns a boolean, and sendIQ passes the reply to an
 * IQResponseHandler where syncSendIQ returns it.
 */
package miui.upnp.xmp;

import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQResponseHandler;
import miui.upnp.xmp.packet.message.MessageHandler;

/**
 * Control point side of a link to one peer: sends requests and waits for their replies.
 */
public interface IXmpClient {
    void registerIQRequestHandler(IQHandler handler);

    void registerMessageHandler(MessageHandler handler);

    void unregisterMessageHandler();

    void connect(String address, IXmpClientHandler handler);

    void disconnect();

    boolean syncConnect(String address);

    boolean isConnected();

    void sendIQ(ExtensionIQ request, IQResponseHandler handler);

    /**
     * Returns the reply, an instance of the request's class, or null on timeout.
     */
    ExtensionIQ syncSendIQ(ExtensionIQ request);

    /**
     * IQHandlerManager keys waiting replies by request id, so ids in flight at once must differ.
     */
    String getNextRequestId();
}
