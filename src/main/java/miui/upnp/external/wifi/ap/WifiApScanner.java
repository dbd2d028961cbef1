/*
 * Between start and stop, the given listener hears onApFound and onApLost for each matching SSID.
 */
package miui.upnp.external.wifi.ap;

import miui.upnp.external.wifi.ap.ssid.CustomSsid;

/**
 * Scans for access points whose SSID is a CustomSsid, and reports them as they come and go.
 */
public interface WifiApScanner {

    void start(Listener listener);

    void stop();

    interface Listener {

        void onApFound(CustomSsid ssid);

        void onApLost(CustomSsid ssid);
    }
}
