/*
 * Callbacks for Wi-Fi state changes: enabled, disabled, suspended, connecting, connected,
 * disconnecting, disconnected.
 */
package miui.upnp.runtime.lan.utils;

public interface WifiStateListener {
    void onWifiEnabled();

    void onWifiDisabled();

    void onWifiSuspended();

    void onWifiConnected();

    void onWifiConnecting();

    void onWifiDisconnected();

    void onWifiDisconnecting();
}
