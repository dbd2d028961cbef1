/*
 * Receives "unsubscribe" IQs in urn:bxmp:event and passes each, cast to Unsubscribe, to its
 * Listener, which is responsible for sending the reply.
 */
package miui.upnp.runtime.ble.host.notification;

import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Unsubscribe;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

public class UpnpBtUnsubscribeHandler extends IQHandler implements IQRequestHandler {
    private Listener listener;
    public UpnpBtUnsubscribeHandler(Listener listener) {
        super("unsubscribe", "urn:bxmp:event", Unsubscribe.class);
        setRequestHandler(this);
        this.listener = listener;
    }

    @Override
    public void handleIqRequest(IXmpConnection connection, ExtensionIQ iq) {
        // The handler itself sends nothing, so every reply comes from the listener's
        // onUnsubscribe.
        listener.onUnsubscribe(connection, (Unsubscribe) iq);
    }

    public interface Listener {
        void onUnsubscribe(IXmpConnection connection, Unsubscribe request);
    }
}
