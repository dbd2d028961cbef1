/*
 * Holds one process-wide instance that owns a Bluetooth xmp server and a client manager, both
 * built on the default Bluetooth adapter. initialize creates them once, and destroy stops the
 * server and disconnects every client. The getters return null before the first initialize.
 */
package miui.upnp.external.btxmp;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

/**
 * Btxmp: xmp over bluetooth.
 */
public class Btxmp {

    private static final String TAG = Btxmp.class.getSimpleName();

    private static final Object classLock = Btxmp.class;
    private static Btxmp instance = null;


    /**
     * Creates the single instance lazily under the class monitor, so concurrent first calls get
     * the same object.
     */
    public static Btxmp getInstance() {
        synchronized (classLock) {
            if (instance == null) {
                instance = new Btxmp();
            }
            return instance;
        }
    }

    private boolean initialized;
    private BtxmpServer server;
    private BtxmpClientManager clientManager;


    private Btxmp() {

    }

    /**
     * Only builds the server; listening begins when a caller invokes start on getServer(). Repeat
     * calls are ignored.
     */
    public synchronized void initialize(Context context) {
        if (initialized) {
            Log.d(TAG, "already initialized");
            return;
        }
        Log.d(TAG, "initialize");
        server = new BtxmpServer(BluetoothAdapter.getDefaultAdapter());
        clientManager = new BtxmpClientManager(BluetoothAdapter.getDefaultAdapter());
        initialized = true;
    }

    public synchronized void destroy() {
        if (!initialized) {
            Log.d(TAG, "not initialized");
            return;
        }
        Log.d(TAG, "destroy");
        server.stop();
        clientManager.clear();
        initialized = false;
    }

    public BtxmpClientManager getClientManager() {
        return clientManager;
    }

    public BtxmpServer getServer() {
        return server;
    }
}
