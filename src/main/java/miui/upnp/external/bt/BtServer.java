/*
 * Keeps a Context and a BluetoothAdapter. ensureDiscoverable checks the adapter's scan mode and,
 * when needed, launches the system prompt that asks the user for 300 seconds of discoverability.
 */
package miui.upnp.external.bt;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Makes this device discoverable, so that a peer's inquiry (BtSearcher) finds it.
 */
public class BtServer {
    private static final String TAG = "BtServer";

    /**
     * Seconds that the adapter stays discoverable after one request.
     */
    private static final int DISCOVERABLE_DURATION = 300;

    private Context context;
    private BluetoothAdapter btAdapter;

    public BtServer(Context ctx, BluetoothAdapter btAdp) {
        context = ctx;
        btAdapter = btAdp;
    }

    /**
     * Asks the user to make the adapter discoverable, unless it already is.
     */
    public void ensureDiscoverable() {
        if (btAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Log.d(TAG, "request discoverable");
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION);
            // Starting an activity from a Context that is not an Activity requires this flag, so
            // the prompt opens in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
