/*
 * On each broadcast, reads whether Wi-Fi and Ethernet are connected now and compares that with the
 * state kept from the previous broadcast. Calls the listener once for each transport that changed.
 * Both flags start false, so the first broadcast reports any transport that is already connected
 * as a new connection.
 */
package miui.upnp.runtime.lan.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Receives CONNECTIVITY_ACTION and tells the listener when Wi-Fi or Ethernet comes up or goes
 * down, once a change; losses are told before gains.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    private final NetworkChangeListener listener;
    /**
     * The state seen at the last broadcast; only onReceive reads or writes it.
     */
    private boolean wifi;
    private boolean ethernet;

    public NetworkChangeReceiver(NetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiNow = isConnected(cm, ConnectivityManager.TYPE_WIFI);
        boolean ethernetNow = isConnected(cm, ConnectivityManager.TYPE_ETHERNET);
        Log.d(TAG, "wifi: " + wifiNow + ", ethernet: " + ethernetNow);

        // Losses are checked first, so a switch from Ethernet to Wi-Fi calls
        // onEthernetDisconnected before onWifiConnected.
        if (wifi && !wifiNow) {
            listener.onWifiDisconnected();
        }
        if (ethernet && !ethernetNow) {
            listener.onEthernetDisconnected();
        }
        if (!wifi && wifiNow) {
            listener.onWifiConnected();
        }
        if (!ethernet && ethernetNow) {
            listener.onEthernetConnected();
        }

        // Stored only after the listener calls, so the next broadcast is compared against this
        // one.
        wifi = wifiNow;
        ethernet = ethernetNow;
    }

    private static boolean isConnected(ConnectivityManager cm, int type) {
        // A null ConnectivityManager, or no info for that type, counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }
}
