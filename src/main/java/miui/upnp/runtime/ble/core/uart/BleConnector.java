/*
 * Manages one GATT client link to a single remote Bluetooth LE device and tracks it through
 * Disconnected, Connecting, Connected and Ready. connect() either opens a new client with
 * connectGatt or reconnects the one it already has. onConnectionStateChange then sets the state
 * and starts service discovery, and onServicesDiscovered marks the link Ready. Reads and writes by
 * UUID need that Ready state. The state and the client handle are guarded by one lock, and each
 * state change is passed to an optional listener. Characteristic I/O goes through the synchronized
 * helpers of the parent callback class, and their status result is compared with GATT_SUCCESS.
 */
package miui.upnp.runtime.ble.core.uart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import miui.upnp.runtime.ble.Logger;

public class BleConnector extends SynchronizedGattCallback {
    private static final String TAG = "ble.BleConnector";

    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns notifications or
     * indications on or off at the remote side.
     */
    private static final UUID UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Connected means the link is up; Ready also needs a successful service discovery, after which
     * characteristics can be looked up by UUID.
     */
    public enum State {
        Disconnected,
        Connecting,
        Connected,
        Ready
    }

    public interface ConnectionStateListener {
        void onConnectionState(BleConnector instance, State newState);
    }

    /**
     * Transport used when the private transport field of the client can't be read.
     */
    private static final int TRANSPORT_AUTO = 0;
    /**
     * Returned when the client id can't be read; __clientConnect only goes on for ids above zero.
     */
    private static final int ERROR_CLIENT_IF_UNKNOWN = -1;

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mRemoteDevice;
    private BluetoothGatt mGatt;
    /**
     * Guarded by mStateLock; it is written by connect(), disconnect() and both GATT callbacks.
     */
    private State mState = State.Disconnected;
    private final Object mStateLock = new Object();

    private ConnectionStateListener mStateListener;

    public BleConnector(Context context, BluetoothDevice remote) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mRemoteDevice = remote;
    }

    public BluetoothDevice getDevice() {
        return mRemoteDevice;
    }

    @Override
    protected boolean isConnected() {
        synchronized (mStateLock) {
            return mState == State.Connected || mState == State.Ready;
        }
    }

    public State getState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    public void setConnectionStateListener(ConnectionStateListener listener) {
        mStateListener = listener;
    }

    /**
     * Returns true when an attempt was started or the link is already up; the outcome arrives
     * later through onConnectionStateChange. Returns false, with the state back at Disconnected,
     * when Bluetooth is off, the device is null or no connect path starts.
     */
    public boolean connect() {
        if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Logger.e(TAG, "Bluetooth is off!");
            return false;
        }

        if (mRemoteDevice == null) {
            Logger.e(TAG, "BluetoothDevice is null");
            return false;
        }

        // An unknown type is only logged and the attempt goes on.
        if (mRemoteDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
            Logger.w(TAG, "DEVICE TYPE: UNKNOWN (BLUETOOTH OFF?)");
        }

        if (isConnected()) {
            Logger.d(TAG, "Already connected, skip");
            return true;
        }

        boolean ret = false;

        synchronized (mStateLock) {
            if (mState != State.Disconnected) {
                Logger.e(TAG, "CONNECTION ABORTED, REASON: ILLEGAL STATE (" + mState + ")");
            }
            // Set before the attempt starts, so the state already reads Connecting when the first
            // callback comes in.
            mState = State.Connecting;
        }

        // A client left over after the link dropped without disconnect() is reconnected rather
        // than replaced; disconnect() clears the handle, so the next connect() creates a fresh
        // one.
        if (mGatt == null) {
            synchronized (mStateLock) {
                // Created and stored under the lock, so an early onConnectionStateChange waits for
                // the lock and then finds its client already in mGatt instead of being dropped as
                // stale.
                mGatt = mRemoteDevice.connectGatt(mContext, false, this);
                ret = (mGatt != null) ? true : false;
            }
            if (!ret) {
                Logger.e(TAG, "connectGatt() return error");
            }

        } else {
            // The public reconnect is the fallback where the hidden call is not there.
            ret = __clientConnect(mGatt, mRemoteDevice) || mGatt.connect();
            if (!ret) {
                Logger.e(TAG, "__clientConnect return false");
            }
        }

        // Neither path started, so the Connecting state is undone.
        if (!ret) {
            synchronized (mStateLock) {
                mState = State.Disconnected;
            }
        }
        return ret;
    }

    public void disconnect() {
        // Copied to a local so both calls act on the same handle even if another thread clears the
        // field meanwhile.
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }

        synchronized (mStateLock) {
            // Once the handle is cleared, late callbacks from the closed client no longer match
            // mGatt and are ignored.
            mGatt = null;
            mState = State.Disconnected;
        }
    }

    /**
     * Looks the characteristic up in the discovered services and returns its value after a
     * successful read. Returns null when the link is not Ready, the characteristic is not found or
     * the status is not GATT_SUCCESS.
     */
    public byte[] read(UUID serviceUUID, UUID charactUUID) {
        Logger.d(TAG, "read() called with: service = [" + serviceUUID + "], characteristic = [" + charactUUID + "]");

        if (isReady()) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, charactUUID);
            if (characteristic != null) {
                int ret = synchronizedReadCharacteristic(mGatt, characteristic);
                if (ret == BluetoothGatt.GATT_SUCCESS) {
                    // The read result is taken from the value the characteristic object holds
                    // after the read.
                    return characteristic.getValue();
                } else {
                    Logger.w(TAG, "read characteristic error");
                }
            } else {
                Logger.e(TAG, "No such characteristic: " + charactUUID);
            }
        } else {
            Logger.w(TAG, "send() connection is not ready");
        }
        return null;
    }

    /**
     * Skips the Ready check and the lookup; returns null for a null characteristic or a read
     * status other than GATT_SUCCESS.
     */
    public byte[] read(BluetoothGattCharacteristic characteristic) {
        Logger.d(TAG, "read() called with: characteristic = [" + characteristic + "]");
        if (characteristic != null && synchronizedReadCharacteristic(mGatt, characteristic) == BluetoothGatt.GATT_SUCCESS) {
            return characteristic.getValue();
        }
        Logger.w(TAG, "send: characteristic is null");
        return null;
    }


    /**
     * Returns true only when the characteristic is found on a Ready link and the write status is
     * GATT_SUCCESS; a characteristic that isn't found gives false without a log.
     */
    public boolean write(UUID serviceUUID, UUID charUUID, byte[] data) {
        Logger.d(TAG, "send() called with: serviceUUID = ["
                + serviceUUID + "], charUUID = [" + charUUID + "], data = [" + data + "]");

        if (isReady()) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, charUUID);
            if (characteristic != null) {
                if (synchronizedWriteCharacteristic(mGatt, characteristic, data) == BluetoothGatt.GATT_SUCCESS) {
                    return true;
                }
            }
        } else {
            Logger.w(TAG, "send() connection is not ready");
        }

        return false;
    }

    /**
     * Writes to a characteristic the caller already holds, without checking the connection state.
     */
    public boolean write(BluetoothGattCharacteristic characteristic, byte[] data) {
        Logger.d(TAG, "send() called with: characteristic = [" + characteristic + "], data = [" + data + "]");
        if (characteristic != null) {
            if (synchronizedWriteCharacteristic(mGatt, characteristic, data) == BluetoothGatt.GATT_SUCCESS) {
                return true;
            }
        } else {
            Logger.w(TAG, "send: characteristic is null");
        }
        return false;
    }

    /**
     * First turns on local delivery, then writes the configuration descriptor so the remote side
     * starts or stops sending updates. If there is no descriptor, or enabling finds neither notify
     * nor indicate, ret keeps the true from setCharacteristicNotification.
     */
    public boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        Logger.d(TAG, "enableNotification() called with: characteristic = [" + characteristic + "], enable = [" + enable + "]");

        boolean ret = false;
        if (mGatt == null) {
            Logger.e(TAG, "enableNotification error: mGatt == null");
        } else if (characteristic == null) {
            Logger.e(TAG, "enableNotification error: characteristic == null");
        } else {
            ret = mGatt.setCharacteristicNotification(characteristic, enable);
            if (ret) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION);
                if (descriptor != null) {
                    int result = 0;
                    if (enable) {
                        // Notify wins over indicate: properties 0x30 (notify 0x10 plus indicate
                        // 0x20) take this branch.
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            result = synchronizedWriteDescriptor(mGatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            ret = result == BluetoothGatt.GATT_SUCCESS;
                        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                            result = synchronizedWriteDescriptor(mGatt, descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            ret = result == BluetoothGatt.GATT_SUCCESS;
                        }

                    } else {
                        result = synchronizedWriteDescriptor(mGatt, descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        ret = result == BluetoothGatt.GATT_SUCCESS;
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Logger.d(TAG, "onConnectionStateChange() called with: gatt = [" + gatt + "], status = [" + status + "], newState = [" + newState + "]");

        synchronized (mStateLock) {
            // A late callback of a client that disconnect() has closed is dropped, so that client
            // is not stored again. The state and discovery below change under this lock in one
            // go, so a disconnect() in between can't leave them stale.
            if (mGatt != gatt) {
                return;
            }

            // Only success together with STATE_CONNECTED gives Connected; any other new state
            // counts as Disconnected.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        mState = State.Connected;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        mState = State.Disconnected;
                        break;
                    default:
                        mState = State.Disconnected;
                        break;
                }
            } else {
                // The error status only picks the log text; every failure ends in Disconnected.
                switch (status) {
                    // 133: generic GATT error, logged as a link timeout
                    case 133:
                        Logger.w(TAG, "L2CAP - l2c_link_timeout");
                        break;

                    case 141:
                        Logger.e(TAG, "connection state: 141");
                        break;

                    case BluetoothGatt.GATT_FAILURE:
                        Logger.e(TAG, "connection state: 257 GATT stack failed?");
                        break;

                    default:
                        Logger.e(TAG, "connection state: " + status);
                        break;

                }
                mState = State.Disconnected;
            }

            if (mState == State.Connected) {
                // the connection becomes Ready once service discovery succeeds
                mGatt.discoverServices();
            }
        }

        // Called after the lock is released, so listener code never runs while holding it; a stale
        // callback returned earlier, so listeners hear only about the current client.
        if (mStateListener != null) {
            mStateListener.onConnectionState(this, mState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Logger.d(TAG, "onServicesDiscovered() called with: gatt = ["
                + gatt + "], status = [" + status + "]");

        synchronized (mStateLock) {
            if (mState == State.Connected && status == BluetoothGatt.GATT_SUCCESS) {
                mState = State.Ready;
            }
        }

        if (mStateListener != null) {
            mStateListener.onConnectionState(this, mState);
        }
    }

    /**
     * True only after service discovery succeeded; the UUID-based read and write check this first.
     */
    public boolean isReady() {
        synchronized (mStateLock) {
            return mState == State.Ready;
        }
    }

    /**
     * Returns null when there is no client or the service or characteristic isn't found; lookups
     * rely on discovered services, so they give results once Ready.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID charactUUID) {
        BluetoothGattCharacteristic characteristic = null;

        if (mGatt != null) {
            BluetoothGattService service = mGatt.getService(serviceUUID);
            if (service != null) {
                characteristic = service.getCharacteristic(charactUUID);
            }
        }

        return characteristic;
    }

    /**
     * Reconnects an existing client through the hidden service object in BluetoothGatt's private
     * mService field, calling its clientConnect with the client id, the device address and
     * autoConnect true. API 21 and later take a fourth transport argument. Returns true once the
     * call is made without an exception, not from any reply of the service. Any reflection
     * failure, a null service or a client id of zero or less gives false.
     */
    private static boolean __clientConnect(BluetoothGatt gatt, BluetoothDevice device) {
        boolean ret = false;

        try {
            Field serviceField = BluetoothGatt.class.getDeclaredField("mService");
            serviceField.setAccessible(true);

            Object service = serviceField.get(gatt);

            Class<?> clazz = service.getClass();


            int clientIf = __getClientIf(gatt);
            // A failed lookup yields -1, so no call is made and the caller falls back to
            // connect().
            if (clientIf > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Method method = clazz.getDeclaredMethod("clientConnect",
                            int.class,
                            String.class,
                            boolean.class,
                            int.class);

                    int transport = __getTransport(gatt);
                    method.invoke(service, clientIf, device.getAddress(), true, transport);
                } else {
                    Method method = clazz.getDeclaredMethod("clientConnect",
                            int.class,
                            String.class,
                            boolean.class);

                    method.invoke(service, clientIf, device.getAddress(), true);
                }

                ret = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return ret;
    }

    /**
     * Reads the transport the client was opened with from the private mTransport field, using
     * TRANSPORT_AUTO (0) on any failure.
     */
    private static int __getTransport(BluetoothGatt gatt) {
        int transport = TRANSPORT_AUTO;

        if (gatt != null) {
            try {
                Field transportField = BluetoothGatt.class.getDeclaredField("mTransport");
                transportField.setAccessible(true);

                transport = transportField.getInt(gatt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return transport;
    }

    /**
     * Reads the registered client id from the private mClientIf field; returns -1 when the gatt is
     * null or the field can't be read.
     */
    private static int __getClientIf(BluetoothGatt gatt) {
        int clientIf = ERROR_CLIENT_IF_UNKNOWN;

        if (gatt != null) {
            try {
                Field clientIfField = BluetoothGatt.class.getDeclaredField("mClientIf");
                clientIfField.setAccessible(true);
                clientIf = clientIfField.getInt(gatt);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return clientIf;
    }

}
