/*
 * Routes "subscribe" IQ requests in the urn:bxmp:event namespace to a Listener, cast to Subscribe.
 * It keeps no state and sends no reply itself, so any answer on the connection comes from the
 * listener.
 */
package miui.upnp.runtime.bt.host.notification;

import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Subscribe;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

/**
 * An {@link IQHandler} that handles "{@code subscribe/event}" XMP packets
 */
public class UpnpBtSubscribeHandler extends IQHandler implements IQRequestHandler {

    public interface Listener {
        void onSubscribe(IXmpConnection connection, Subscribe s);
    }

    private Listener listener;

    public UpnpBtSubscribeHandler(Listener listener) {
        super("subscribe", "urn:bxmp:event", Subscribe.class);
        // Self-registration makes handleIqRequest the target for matching packets.
        setRequestHandler(this);
        this.listener = listener;
    }

    @Override
    public void handleIqRequest(IXmpConnection connection, ExtensionIQ request) {
        listener.onSubscribe(connection, (Subscribe) request);
    }
}
