/*
 * Three static levels, debug, warning and error, each forwarding the tag and message unchanged.
 * The private constructor keeps the class from being instantiated.
 */
package miui.upnp.runtime.ble;

import android.util.Log;

/**
 * Log lines of the BLE runtime, passed on to android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
