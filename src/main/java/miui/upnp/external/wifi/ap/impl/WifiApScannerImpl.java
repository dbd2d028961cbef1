/*
 * Drives periodic Wi-Fi scans from the main looper and turns each scan-results broadcast into
 * found and lost CustomSsid reports. start registers the receiver and runs the first scan at once,
 * and scan re-posts itself every 30 s until stop removes it. The receiver reads the results on the
 * main thread and hands them to the single worker, which compares them with the previous batch
 * held in found.
 */
package miui.upnp.external.wifi.ap.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import miui.upnp.external.wifi.ap.WifiApScanner;
import miui.upnp.external.wifi.ap.ssid.CustomSsid;

/**
 * Scans for Wi-Fi access points while started, one scan every SCAN_INTERVAL. Each result list
 * reports every CustomSsid in it as found, and those of the list before that it lacks as lost. The
 * listener is called on one worker thread, because finding a device makes blocking requests to it.
 */
public class WifiApScannerImpl implements WifiApScanner {
    private static final String TAG = WifiApScannerImpl.class.getSimpleName();

    /**
     * Android lets an app start four scans in two minutes.
     */
    private static final long SCAN_INTERVAL = 30 * 1000L;

    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs one task at a time, in order; its thread ends when idle.
     */
    private final Executor executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * The access points of the last result list, keyed by SSID. Used on the worker thread only.
     */
    private Map<String, CustomSsid> found = new HashMap<>();
    private volatile Listener listener;

    public WifiApScannerImpl(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public synchronized void start(Listener listener) {
        // A second start while running is ignored, even with another listener, and the first
        // listener keeps receiving.
        if (this.listener == null) {
            this.listener = listener;
            context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // Runs on the caller's thread, not the handler's: the first startScan happens at once,
            // and only the repeats are posted to the main looper.
            scan.run();
        }
    }

    /**
     * Access points seen before stop() are reported again after the next start().
     */
    @Override
    public synchronized void stop() {
        if (listener != null) {
            // Cleared first so that result tasks already queued on the worker see null in
            // onScanResults and report nothing.
            listener = null;
            handler.removeCallbacks(scan);
            context.unregisterReceiver(receiver);
            // The clear goes through the executor so that found is touched only by the worker, and
            // only after any queued result batch.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    found.clear();
                }
            });
        }
    }

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!wifiManager.startScan()) {
                Log.d(TAG, "startScan failed");
            }
            handler.postDelayed(this, SCAN_INTERVAL);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final List<ScanResult> results = wifiManager.getScanResults();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onScanResults(results);
                }
            });
        }
    };

    private void onScanResults(List<ScanResult> results) {
        // Read once, so a stop during this batch does not cut it short; the batch finishes on the
        // old listener.
        Listener listener = this.listener;
        if (listener == null) {
            return;
        }
        Map<String, CustomSsid> seen = new HashMap<>();
        for (ScanResult result : results) {
            CustomSsid ssid = CustomSsid.parse(result.SSID);
            if (ssid != null) {
                // Keyed by SSID, so several access points with the same SSID count as one.
                seen.put(ssid.getSsid(), ssid);
            }
        }
        // Lost reports come before found ones. With {A, B} before and {B, C} now, the calls are
        // onApLost(A), then onApFound(B) and onApFound(C); B is reported again on every scan.
        for (CustomSsid ssid : found.values()) {
            if (!seen.containsKey(ssid.getSsid())) {
                listener.onApLost(ssid);
            }
        }
        found = seen;
        for (CustomSsid ssid : seen.values()) {
            listener.onApFound(ssid);
        }
    }
}
