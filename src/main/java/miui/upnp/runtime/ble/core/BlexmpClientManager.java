/*
 * Keeps one BlexmpClient per device id and connects them one at a time on a single background
 * thread. Callers queue clients through requestConnect() or ensureConnected(). The connect task
 * takes each client from the queue, starts its UART connection and waits on mConnectionLock until
 * the client's onConnected() or onDisconnected() wakes it or the timeout ends. It then notifies
 * the client's monitor, so a blocked ensureConnected() can check the result. Managed devices,
 * added per subscription, are reconnected when scanning finds them again; start() launches the
 * task, and stop() ends it with a sentinel client and disconnects every client.
 */
package miui.upnp.runtime.ble.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.core.data.CapabilityData;
import miui.upnp.runtime.ble.manager.XmpClientManager;

public class BlexmpClientManager {
    private static final String TAG = "ble.ClientsManager";
    private Context mContext;
    private static volatile BlexmpClientManager sInst;
    /**
     * Clients by device id; a Hashtable, so each single get, put or remove call from different
     * threads is synchronized.
     */
    private Map<String, BlexmpClient> mClients = new Hashtable<String, BlexmpClient>();
    private BlockingQueue<BlexmpClient> mPendingConnecitonQueue = new LinkedBlockingQueue<>();
    private static final int CONNECTION_WAIT_TIMEOUT = 10000;
    private static final Object mConnectionLock = new Object();
    /**
     * Device ids that should be connected whenever they are found, once per subscription.
     */
    private final List<String> mManagedDevices = new ArrayList<>();
    private static final int ENSURE_CONNECT_TIMEOUT = 10000;

    private BlexmpClientManager() {
    }

    public static BlexmpClientManager getInstance() {
        if (null != sInst) return sInst;
        synchronized (BlexmpClientManager.class) {
            if (null == sInst) {
                sInst = new BlexmpClientManager();
            }
        }
        return sInst;
    }

    private volatile boolean mConnectTaskRunning = false;
    /**
     * Set by stop() and cleared by start(), under the manager's lock.
     */
    private boolean mStopping = false;
    private BlexmpClient mConnectingClient = null;

    private Runnable mConnectTask = new Runnable() {
        @Override
        public void run() {
            // Runs until the stop sentinel is taken or the thread is interrupted; take() blocks
            // while the queue is empty.
            while (true) {
                try {
                    BlexmpClient client = mPendingConnecitonQueue.take();
                    BluetoothDevice btDevice = client.getRemoteDevice();

                    // stop() queues a client with a null device to end this loop, unless start() has
                    // run since, which keeps this task.
                    if (btDevice == null) {
                        synchronized (BlexmpClientManager.this) {
                            if (!mStopping) {
                                continue;
                            }
                            mConnectTaskRunning = false;
                        }
                        Logger.d(TAG, "doConnect task exit");
                        return;
                    }
                    // mConnectingClient is set under the lock before connecting, so onConnected()
                    // and onDisconnected() wait for the wait below and can match it. The wait lasts
                    // up to 10000 ms unless a callback ends it first.
                    synchronized (mConnectionLock) {
                        mConnectingClient = client;
                        client.doConnect();
                        mConnectionLock.wait(CONNECTION_WAIT_TIMEOUT);
                        mConnectingClient = null;
                    }
                    // Wakes any ensureConnected() caller blocked on this client, whether the
                    // connect succeeded or timed out.
                    synchronized (client) {
                        client.notify();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            mConnectTaskRunning = false;
        }
    };

    public void initialize(Context context) {
        mContext = context;
    }

    /**
     * Clears mStopping so a sentinel still in the queue is skipped, and starts a new task thread
     * only when none is running.
     */
    public synchronized void start() {
        mStopping = false;
        if (!mConnectTaskRunning) {
            mConnectTaskRunning = true;
            new Thread(mConnectTask).start();
        }
    }

    /**
     * Pending requests are dropped before the sentinel is queued, so the task reaches the sentinel
     * next. Then every client is disconnected and forgotten.
     */
    public void stop() {
        // signal stop task
        synchronized (this) {
            mStopping = true;
        }
        mPendingConnecitonQueue.clear();
        mPendingConnecitonQueue.offer(new BlexmpClient(mContext, null, null));

        for (BlexmpClient client: mClients.values()) {
            client.disconnect();
        }
        mClients.clear();
    }

    public boolean hasDevice(String deviceId) {
        return mClients.containsKey(deviceId);
    }

    /**
     * Creates the client on first use, looking up its Bluetooth device through XmpClientManager.
     */
    public BlexmpClient getClient(String deviceId) {
        addClientIfNotExist(deviceId);
        return mClients.get(deviceId);
    }

    public void removeClient(String deviceId) {
        if (mClients.containsKey(deviceId)) {
            BlexmpClient client = mClients.remove(deviceId);
            client.disconnect();
            mPendingConnecitonQueue.remove(client);
        }
    }

    private void addClientIfNotExist(String deviceId) {
        if (!mClients.containsKey(deviceId)) {
            BlexmpClient client = new BlexmpClient(mContext, deviceId, getBluetoothDevice(deviceId));
            mClients.put(deviceId, client);
        }
    }

    /**
     * Queues the client and waits on its monitor for up to 10000 ms, until the connect task
     * notifies it. The result is the client's state afterward, so a timeout or interrupt yields
     * false unless the link came up anyway. An already connected client returns true at once.
     */
    public boolean ensureConnected(BlexmpClient client) {
        synchronized (client) {
            if (!client.isConnected()) {
                try {
                    mPendingConnecitonQueue.offer(client);
                    client.wait(ENSURE_CONNECT_TIMEOUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
            return client.isConnected();
        }
    }

    /**
     * The id is appended even if already present, so two subscriptions give two entries; the
     * client is then queued for connection.
     */
    public void addManagedDevice(String deviceId) {
        synchronized (mManagedDevices) {
            mManagedDevices.add(deviceId);
        }
        requestConnect(getClient(deviceId));
    }

    /**
     * Removes one entry. For example, after two addManagedDevice() calls for an id, the first
     * removal leaves one entry and keeps the client. The second removal disconnects the client,
     * forgets it and drops it from the queue.
     */
    public void removeManagedDevice(String deviceId) {
        synchronized (mManagedDevices) {
            mManagedDevices.remove(deviceId);
            // Another subscription still needs the link.
            if (mManagedDevices.contains(deviceId)) {
                return;
            }
        }
        if (mClients.containsKey(deviceId)) {
            BlexmpClient client = mClients.get(deviceId);
            client.disconnect();
            mClients.remove(deviceId);
            mPendingConnecitonQueue.remove(client);
        }
    }

    /**
     * Acts only for devices with UPnP over BLE and no UPnP over classic Bluetooth. If a known
     * client's address differs from the found device, this is only logged; an unknown device is
     * connected only if it is managed.
     */
    public void onFoundDevice(String deviceId, BluetoothDevice btDevice, CapabilityData capability) {
        if (!capability.supportUpnpBt() && capability.supportUpnpBle()) {
            if (mClients.containsKey(deviceId)) {
                BluetoothDevice clientDev = mClients.get(deviceId).getRemoteDevice();
                if (!btDevice.equals(clientDev)) {
                    Logger.e(TAG, "onFoundDevice() deviceId = [" + deviceId + "] mac changed to: " + btDevice.getAddress());
                }
            } else {
                synchronized (mManagedDevices) {
                    if (mManagedDevices.contains(deviceId)) {
                        requestConnect(getClient(deviceId));
                    }
                }
            }
        }
    }

    private BluetoothDevice getBluetoothDevice(String deviceId) {
        return XmpClientManager.getInstance().getBluetoothDevice(deviceId);
    }

    /**
     * Makes this client instance the one stored for its id, then queues it unless it is connected
     * or already queued.
     */
    void requestConnect(BlexmpClient client) {
        BlexmpClient stored = mClients.get(client.getDeviceId());
        if (stored != client) {
            mClients.put(client.getDeviceId(), client);
        }

        if (!client.isConnected() && !mPendingConnecitonQueue.contains(client)) {
            mPendingConnecitonQueue.offer(client);
        }
    }

    /**
     * Wakes the connect task only when this client is the one being waited on; callbacks from
     * other clients are ignored.
     */
    public void onConnected(BlexmpClient client) {
        synchronized (mConnectionLock) {
            if (client == mConnectingClient) {
                mConnectionLock.notify();
            }
        }
    }

    /**
     * Matches the same way as onConnected(), so a disconnect during the attempt also ends the wait
     * early.
     */
    public void onDisconnected(BlexmpClient client) {
        synchronized (mConnectionLock) {
            if (client == mConnectingClient) {
                mConnectionLock.notify();
            }
        }
    }
}
