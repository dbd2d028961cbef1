/*
 * Each callback gets the client whose link changed, so one handler may serve several.
 */
package miui.upnp.xmp;

/**
 * Told when a client's link comes up or goes down.
 */
public interface IXmpClientHandler {
    void onConnected(IXmpClient client);

    void onDisconnected(IXmpClient client);
}
