/*
 * Reader-thread callbacks for each received frame and for socket loss.
 */
package miui.upnp.external.btxmp;

public interface BtxmpConnectionHandler {
    void onConnectionLost(BtxmpConnection connection);

    void onReceived(BtxmpConnection conn, byte[] bytes);
}
