/*
 * Keeps one BtxmpClient per device address, creating it on first request, and can hand out a
 * client that is already connected by connecting it on demand. clear disconnects and forgets every
 * client.
 */
package miui.upnp.external.btxmp;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

public class BtxmpClientManager {
    private static final String TAG = BtxmpClientManager.class.getSimpleName();

    private BluetoothAdapter btAdapter;
    private Map<String, BtxmpClient> clients;

    public BtxmpClientManager(BluetoothAdapter adapter) {
        clients = new HashMap<String, BtxmpClient>();
        btAdapter = adapter;
    }

    public synchronized void clear() {
        for (BtxmpClient client : clients.values()) {
            client.disconnect();
        }
        clients.clear();
    }

    /**
     * The same address always yields the same client object until clear is called.
     */
    public BtxmpClient getClient(String address) {
        BtxmpClient client = clients.get(address);
        if (client == null) {
            client = new BtxmpClient(btAdapter);
            clients.put(address, client);
        }
        return client;
    }

    public BtxmpClient getConnectedClient(String address) throws UpnpException {
        Log.d(TAG, "getConnectedClient: " + address);
        BtxmpClient client = getClient(address);
        if (!client.isConnected()) {
            // Blocks for up to 10 seconds inside syncConnect. On failure the client stays cached,
            // so a later call retries with that same client.
            if (!client.syncConnect(address)) {
                Log.d(TAG, "syncConnect failed: " + address);
                throw new UpnpException(UpnpError.INTERNAL, "BluetoothDevice connect failed");
            }
        }
        return client;
    }
}
