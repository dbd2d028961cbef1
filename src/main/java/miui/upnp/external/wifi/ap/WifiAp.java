/*
 * doStart raises the access point under the given SSID, and doStop takes it down.
 */
package miui.upnp.external.wifi.ap;

import miui.upnp.external.wifi.ap.ssid.CustomSsid;

/**
 * This device's Wi-Fi access point, raised only so that peers find its SSID in a scan.
 */
public interface WifiAp {

    void doStart(CustomSsid ssid);

    void doStop();
}
