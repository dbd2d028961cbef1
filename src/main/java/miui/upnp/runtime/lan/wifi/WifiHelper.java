/*
 * Reports whether Wi-Fi is currently turned on, through one lazily created shared instance.
 * isEnabled asks the system Wi-Fi service for its state, logs the result and returns it, so the
 * caller's Context must be able to reach that service.
 */
package miui.upnp.runtime.lan.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiHelper
{
    private static final String TAG = WifiHelper.class.getSimpleName();

    private static final Object classLock = WifiHelper.class;
    private static WifiHelper instance = null;

    //--- single instance -------------------------------------------------------------------------

    public static WifiHelper getInstance()
    {
        synchronized (classLock)
        {
            if (instance == null)
                instance = new WifiHelper();

            return instance;
        }
    }

    private WifiHelper()
    {
    }

    //--- wifi helper methods ---------------------------------------------------------------------

    public boolean isEnabled(Context context)
    {
        boolean enabled;

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        // Only the fully enabled state counts as true; enabling, disabling, disabled, unknown, or
        // a missing Wi-Fi service all give false.
        if (wifiManager != null)
            enabled = (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
        else
            enabled = false;

        Log.d(TAG, "WIFI: " + ((enabled) ? "enabled" : "disabled"));

        return enabled;
    }
}
