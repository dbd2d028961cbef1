/*
 * Routes "unsubscribe" IQ requests in the urn:bxmp:event namespace to a Listener as Unsubscribe
 * packets. It keeps no state and leaves the reply to the listener; it shares its namespace with
 * the subscribe handler.
 */
package miui.upnp.runtime.bt.host.notification;

import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Unsubscribe;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

/**
 * An {@link IQHandler} that handles "{@code unsubscribe/event}" XMP packets
 */
public class UpnpBtUnsubscribeHandler extends IQHandler implements IQRequestHandler {
    public interface Listener {
        void onUnsubscribe(IXmpConnection connection, Unsubscribe u);
    }

    private Listener listener;

    public UpnpBtUnsubscribeHandler(Listener listener) {
        super("unsubscribe", "urn:bxmp:event", Unsubscribe.class);
        // Registering itself means each matching request arrives at handleIqRequest below.
        setRequestHandler(this);
        this.listener = listener;
    }

    @Override
    public void handleIqRequest(IXmpConnection connection, ExtensionIQ request) {
        listener.onUnsubscribe(connection, (Unsubscribe) request);
    }
}
