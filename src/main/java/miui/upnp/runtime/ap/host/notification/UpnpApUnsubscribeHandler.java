/*
 * Receives unsubscribe requests in the event namespace and hands each one, cast to Unsubscribe,
 * with its connection to the listener, which sends the reply.
 */
package miui.upnp.runtime.ap.host.notification;

import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Unsubscribe;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

public class UpnpApUnsubscribeHandler extends IQHandler implements IQRequestHandler {

    private Listener listener;

    public UpnpApUnsubscribeHandler(Listener listener) {
        super("unsubscribe", "urn:bxmp:event", Unsubscribe.class);
        this.setRequestHandler(this);
        this.listener = listener;
    }

    @Override
    public void handleIqRequest(IXmpConnection conn, ExtensionIQ request) {
        listener.onUnsubscribe(conn, (Unsubscribe) request);
    }

    /**
     * Implemented by the notification manager. The listener is fixed at construction and never
     * replaced.
     */
    public interface Listener {

        void onUnsubscribe(IXmpConnection conn, Unsubscribe unsubscribe);
    }
}
