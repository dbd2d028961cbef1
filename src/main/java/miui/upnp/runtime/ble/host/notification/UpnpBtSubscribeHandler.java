/*
 * Receives "subscribe" IQs in urn:bxmp:event and passes each, cast to Subscribe, to its Listener,
 * which builds and sends the reply itself.
 */
package miui.upnp.runtime.ble.host.notification;

import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Subscribe;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

public class UpnpBtSubscribeHandler extends IQHandler implements IQRequestHandler {
    private Listener listener;

    public UpnpBtSubscribeHandler(UpnpBtSubscribeHandler.Listener listener) {
        super("subscribe", "urn:bxmp:event", Subscribe.class);
        setRequestHandler(this);
        this.listener = listener;
    }

    @Override
    public void handleIqRequest(IXmpConnection connection, ExtensionIQ iq) {
        // No reply is sent here; the listener must answer on the connection.
        listener.onSubscribe(connection, (Subscribe) iq);
    }

    public interface Listener {
        void onSubscribe(IXmpConnection connection, Subscribe request);
    }
}
