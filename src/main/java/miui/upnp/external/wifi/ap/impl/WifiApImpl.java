/*
 * Builds a soft-AP configuration holding only the CustomSsid's SSID string and asks WifiManager to
 * start or stop the hotspot. Neither call tells the caller whether it worked.
 */
package miui.upnp.external.wifi.ap.impl;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import miui.upnp.external.wifi.ap.WifiAp;
import miui.upnp.external.wifi.ap.ssid.CustomSsid;

/**
 * Raises the access point as a tethered hotspot, which needs the system's tethering permission.
 * Nothing is carried over it: peers only read its SSID, then speak over Bluetooth.
 */
public class WifiApImpl implements WifiAp {
    private static final String TAG = WifiApImpl.class.getSimpleName();

    private final WifiManager wifiManager;

    public WifiApImpl(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void doStart(CustomSsid ssid) {
        Log.d(TAG, "doStart: " + ssid.getSsid());
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid(ssid.getSsid()).build();
        // A false return is only logged, and doStart returns normally either way, so callers do
        // not learn whether the hotspot came up.
        if (!wifiManager.startTetheredHotspot(config)) {
            Log.e(TAG, "startTetheredHotspot failed");
        }
    }

    @Override
    public void doStop() {
        Log.d(TAG, "doStop");
        // As with starting, a refused stop is logged and not reported to the caller.
        if (!wifiManager.stopSoftAp()) {
            Log.e(TAG, "stopSoftAp failed");
        }
    }
}
