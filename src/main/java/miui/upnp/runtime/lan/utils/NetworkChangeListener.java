/*
 * Callbacks for Ethernet and Wi-Fi connecting or disconnecting.
 */
package miui.upnp.runtime.lan.utils;

public interface NetworkChangeListener {
    void onEthernetConnected();

    void onEthernetDisconnected();

    void onWifiConnected();

    void onWifiDisconnected();
}
