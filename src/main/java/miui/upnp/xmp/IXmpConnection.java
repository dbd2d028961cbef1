/*
 * Handed to request and message handlers so that replies go back over the link a packet came in
 * on.
 */
package miui.upnp.xmp;

import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.message.Message;

/**
 * One live link to a peer, over which packets are sent.
 */
public interface IXmpConnection {
    void cancel();

    void sendIQ(IQ iq);

    void sendMessage(Message message);

    String getRemoteAddress();
}
