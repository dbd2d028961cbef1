/*
 * Receives subscribe requests in the event namespace and passes each one, cast to Subscribe, with
 * its connection to the listener, which builds and sends the reply.
 */
package miui.upnp.runtime.ap.host.notification;

import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Subscribe;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

public class UpnpApSubscribeHandler extends IQHandler implements IQRequestHandler {

    private Listener listener;

    public UpnpApSubscribeHandler(Listener listener) {
        super("subscribe", "urn:bxmp:event", Subscribe.class);
        this.setRequestHandler(this);
        this.listener = listener;
    }

    public void handleIqRequest(IXmpConnection conn, ExtensionIQ request) {
        listener.onSubscribe(conn, (Subscribe) request);
    }

    /**
     * Implemented by the notification manager, which creates this handler with itself as listener.
     */
    public interface Listener {

        void onSubscribe(IXmpConnection conn, Subscribe subscribe);
    }
}
