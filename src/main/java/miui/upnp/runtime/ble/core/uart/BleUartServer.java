/*
 * Runs an Android BLE peripheral that carries byte messages over one GATT characteristic. start()
 * opens a GATT server with one service and one IO characteristic, marks the server running, starts
 * connectable advertising with Mi service data, and launches a sending thread. Incoming writes are
 * collected per remote address into DataPacket objects and handed to the listener when complete.
 * send() queues outgoing packets on mOutPackets; the sending thread notifies them slice by slice,
 * waiting on mGattOperateLock for onNotificationSent after each one. stop() posts a size-0 packet
 * to end that thread, stops advertising and closes the server.
 */
package miui.upnp.runtime.ble.core.uart;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.core.data.AdvertiseHelper;
import miui.upnp.runtime.ble.core.data.BleUuid;
import miui.upnp.runtime.ble.core.data.CapabilityData;
import miui.upnp.runtime.ble.core.data.DataPacket;
import miui.upnp.runtime.ble.core.data.MiServiceData;

/**
 * BleUartServer for peripheral mode
 */
public class BleUartServer {
    private static final String TAG = "ble.BleUartServer";
    /**
     * Milliseconds synchronizeNotify waits for onNotificationSent before it treats a slice as
     * failed.
     */
    private static final int GATT_OPERATE_TIMEOUT = 30000; // 30 seconds
    private static final int NORMAL_PACKET_SIZE = 512;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGattServer mGattServer;
    private BluetoothLeAdvertiser mLeAdvertiser;
    private AdvertiseCallback mAdvertiseCallback;

    private List<BluetoothGattService> mServices = new ArrayList<>();
    private Set<UUID> mServiceUUIDs = new HashSet<>();
    private UpnpBleServerListener mListerner;
    private Context mContext;
    /**
     * Value returned by the next characteristic read; onCharacteristicReadRequest clears it after
     * that one read.
     */
    private byte[] mBuffer = null;

    /**
     * Set by startGattServer and used by the sending thread as the characteristic through which
     * every outgoing slice is notified.
     */
    private BluetoothGattCharacteristic mIoCharacteristic;

    /**
     * True from the moment the GATT server opens in start() until stop() or an advertising
     * failure. It blocks a second start() and decides whether stop() must post the terminating
     * packet.
     */
    private boolean mIsRunning = false;

    /**
     * Reassembly buffer for each remote address, created on connect and dropped on disconnect;
     * writes from an address with no entry are acknowledged but ignored.
     */
    private Map<String, DataPacket> mIncomePackets = new HashMap<>();

    /**
     * Carries packets from send() callers to the sending thread; any packet whose size is 0 makes
     * that thread exit.
     */
    private BlockingQueue<DataPacket> mOutPackets = new LinkedBlockingQueue<>();

    /**
     * Shared by synchronizeNotify and onNotificationSent: the sending thread resets result and
     * waits on this object, and the callback stores the notification status and wakes it.
     */
    private static class Lock {
        int result;

        public void reset() {
            // Failure is the default, so a wait that ends by timeout, with no callback having
            // written a status, reads as a failed notification.
            result = BluetoothGatt.GATT_FAILURE;
        }
    }

    private final Lock mGattOperateLock = new Lock();

    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            Logger.d(TAG, "onConnectionStateChange status=" + status + "->" + newState);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // A repeated connect from a known address keeps its existing, possibly half-filled
                // packet.
                if (!mIncomePackets.containsKey(device.getAddress())) {
                    mIncomePackets.put(device.getAddress(), new DataPacket(NORMAL_PACKET_SIZE));
                }

                if (mListerner != null) {
                    mListerner.onConnected(device);
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                mIncomePackets.remove(device.getAddress());

                if (mListerner != null) {
                    mListerner.onDisconnected(device);
                }
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            Logger.d(TAG, "onServiceAdded() called with: " + "status = [" + status +
                    "], service = [" + service + "]");
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            // Answers with the buffered value if there is one, otherwise with the text "buffer
            // empty". The buffer is cleared afterwards, so each stored value is returned to one
            // read only.
            if (mBuffer != null) {
                characteristic.setValue(mBuffer);
            } else {
                characteristic.setValue("buffer empty");
            }
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    characteristic.getValue());

            mBuffer = null;
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite,
                                                 boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite,
                    responseNeeded, offset, value);
            // Slices are appended to the packet for the sender's address. When putSlice returns
            // true the message is complete: it goes to the listener, and the packet is reset so it
            // can collect the next message.
            DataPacket packet = mIncomePackets.get(device.getAddress());
            if (packet != null && characteristic.getUuid() == BleUuid.CHAR_UPNP_IO) {
                if (packet.putSlice(value)) {
                    Logger.d(TAG, "receive packet finish, " +
                            "data length = " + packet.getSize() + " time: " + packet.getTimeSpan());

                    if (mListerner != null) {
                        mListerner.onReceive(BleUartServer.this, device,
                                packet.getData(), packet.getTimeSpan());
                    }

                    packet.reset();
                }
            }
            // Every write is acknowledged with GATT_SUCCESS and its bytes echoed back, whether or
            // not a packet took the slice.
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            // This callback can only get the lock once synchronizeNotify has released it by
            // waiting, so the status stored here is the one that wait reads.
            synchronized (mGattOperateLock) {
                mGattOperateLock.result = status;
                mGattOperateLock.notify();
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BleUartServer(Context context) {
        // Below API 21 the object is built with every Bluetooth field left null; start, stop and
        // send check supportBleServer() before they touch those fields.
        if (!supportBleServer()) {
            Logger.e(TAG, "Ble Server no support");
        } else {
            mContext = context;
            mBluetoothManager = ((BluetoothManager) context.getApplicationContext()
                    .getSystemService(Context.BLUETOOTH_SERVICE));
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

            mAdvertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    Logger.d(TAG, "onStartSuccess() called with: " + "settingsInEffect = [" +
                            settingsInEffect + "]");
                    // start() has set mIsRunning already, once the GATT server opened.
                    mIsRunning = true;

                    if (mListerner != null) {
                        mListerner.onStart(BleUartServer.this);
                    }
                }

                @Override
                public void onStartFailure(int errorCode) {
                    super.onStartFailure(errorCode);
                    Logger.d(TAG, "onStartFailure() called with: errorCode = [" + errorCode + "]");
                    // An advertising failure stops the server and is reported to the listener as
                    // onStop.
                    stop();
                    mIsRunning = false;

                    if (mListerner != null) {
                        mListerner.onStop(BleUartServer.this);
                    }
                }
            };
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setUpnpBleServerListerner(UpnpBleServerListener listerner) {
        mListerner = listerner;
    }

    /**
     * If Bluetooth is off or the GATT server cannot be opened, this returns without setting
     * mIsRunning and without any listener callback. mIsRunning is set before startAdvertise, so a
     * stop() triggered by an advertising failure posts the terminating packet for the sending
     * thread.
     */
    public void start() {
        Logger.d(TAG, "start()");
        if (mIsRunning) {
            Logger.w(TAG, "start: already started");
            return;
        }

        if (!supportBleServer()) {
            Logger.e(TAG, "Ble Server no support");
        } else if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Logger.e(TAG, "Start peripher error: Bluetooth is OFF!");
        } else {
            // set nickname of BLE peripheral
            String nickname = "A";
            // This renames the device's adapter as a whole; the advertisement itself leaves the
            // name out.
            mBluetoothAdapter.setName(nickname);

            startGattServer();
            // If openGattServer fails, the server stays stopped, with nothing advertised and no
            // sending thread.
            if (mGattServer == null) {
                return;
            }
            mIsRunning = true;

            startAdvertise();

            startSendDataThread();
        }
    }

    public void stop() {
        Logger.d(TAG, "stop() called with: ");
        if (!supportBleServer()) {
            Logger.e(TAG, "Ble Server no support");
        } else {
            // notify sending data thread to quit, if start() launched one
            if (mIsRunning) {
                // The packet is queued behind any pending packets, so those are taken first. It is
                // posted only while running, so a stop() with no running thread leaves no stray
                // packet to end the thread of a later start().
                mOutPackets.offer(DataPacket.EMPTY_PACKET);
            }
            if (mLeAdvertiser != null) {
                mLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            }

            mIsRunning = false;

            if (mGattServer != null) {
                mGattServer.clearServices();
                // mGattServer keeps the closed instance; the next start() replaces it through
                // startGattServer.
                mGattServer.close();
            }
            mServices.clear();
            mServiceUUIDs.clear();
        }
    }

    /**
     * Only queues the data. true means the unbounded queue accepted it, not that it reached the
     * device; delivery happens on the sending thread, and only while one runs.
     */
    public boolean send(BluetoothDevice device, byte[] data) {
        if (!supportBleServer()) {
            Logger.e(TAG, "Ble Server no support");
            return false;
        } else {
            DataPacket newPacket = new DataPacket(data);
            newPacket.setTarget(device);
            return mOutPackets.offer(newPacket);
        }
    }

    /**
     * Builds the service-data payload: capability flags for UPnP over BLE and over classic
     * Bluetooth, wrapped with the product id, the peripheral role and this adapter's MAC address.
     */
    public byte[] createAdvertiseServiceData() {
        // create CapabilityData ==> create manufacturer data
        CapabilityData capsData = new CapabilityData();
        capsData.setCapability(CapabilityData.CAPABILITY_UPNP_BLE, true);
        capsData.setCapability(CapabilityData.CAPABILITY_UPNP_BT, true);

        String btAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
        MiServiceData.Builder miData = new MiServiceData.Builder();
        miData.setProductId(AdvertiseHelper.UPNP_PRODUCT_ID) // [PRODUCT_ID]
              .setCentral(false) // [CENTRAL] false: peripheral
              .setMacAddress(btAddress) // [MAC]
              .setManufactureData(capsData.toBytes());
        byte[] data = miData.build().getData();

        return data;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startAdvertise() {
        // The adapter has no LE advertiser while Bluetooth is off, as at construction.
        if (mLeAdvertiser == null) {
            mLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        }
        if (mLeAdvertiser == null) {
            Logger.e(TAG, "startAdvertise() error: BluetoothLeAdvertiser is null");
        } else {
            mServiceUUIDs.clear();
            // [ADVERTISER DATA] =========================================================
            AdvertiseData.Builder advData = new AdvertiseData.Builder();
            advData.setIncludeTxPowerLevel(false);
            advData.setIncludeDeviceName(false);

            // Only this service data goes into the advertisement; the TX power level and the
            // device name are left out.
            byte[] srvData = createAdvertiseServiceData();
            Logger.d(TAG, "srvData: [" + srvData.length + "]" + Utils.bytesToHex(srvData));
            advData.addServiceData(new ParcelUuid(BleUuid.SERVICE_MI_SERVICE), srvData);

            // [SCAN RESPONSE DATA] =======================================================
            AdvertiseData.Builder resp = new AdvertiseData.Builder();
            resp.setIncludeDeviceName(false);
            resp.setIncludeTxPowerLevel(false);

            AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
            settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
            settingsBuilder.setTxPowerLevel( AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            // Connectable, so a central can open a connection to the GATT server started just
            // before this.
            settingsBuilder.setConnectable(true);
            mLeAdvertiser.startAdvertising(settingsBuilder.build(),
                    advData.build(), mAdvertiseCallback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startGattServer() {
        mGattServer = mBluetoothManager.openGattServer(mContext, mGattServerCallback);
        if (mGattServer == null) {
            Logger.e(TAG, "startGattServer() error: openGattServer return null");
        } else {
            // The service list is rebuilt on every start, because stop() cleared the server's
            // services and closed it.
            mServices.clear();
            // BLE_GATT_SERVICE_MI_SERVICE
            BluetoothGattService miService = new BluetoothGattService(BleUuid.SERVICE_MI_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);

            // Write-without-response brings incoming slices to onCharacteristicWriteRequest, and
            // notify carries outgoing slices from synchronizeNotify.
            BluetoothGattCharacteristic ioChar = new BluetoothGattCharacteristic(BleUuid.CHAR_UPNP_IO,
                    // Properties: notify, write without response, read
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_READ,
                    // Permissions
                    BluetoothGattCharacteristic.PERMISSION_READ
                            | BluetoothGattCharacteristic.PERMISSION_WRITE);
            miService.addCharacteristic(ioChar);
            mServices.add(miService);

            for (int i = 0; i < mServices.size(); i++) {
                mGattServer.addService(mServices.get(i));
            }

            mIoCharacteristic = ioChar;
        }
    }

    private void startSendDataThread() {
        // send thread
        new Thread(mSendingDataTask).start();
    }

    /**
     * Loops until it takes a packet whose size is 0; an interrupt is printed and the loop goes
     * back to waiting.
     */
    private Runnable mSendingDataTask = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    DataPacket buffer = mOutPackets.take();
                    BluetoothDevice target = buffer.getTarget();
                    if (buffer.getSize() == 0) {
                        // got the termination buffer
                        Logger.d(TAG, "Got empty packet, exit sending task");
                        return;
                    }

                    // A packet with no target device is dropped.
                    if (target == null) {
                        Logger.e(TAG, "Data packet no target.");
                        continue;
                    }

                    long timeStart = System.currentTimeMillis();
                    boolean ret = true;
                    // Sends one slice per notification and waits for each to be confirmed. The
                    // loop stops at the first slice that fails or times out, and onSend is
                    // reported with the whole data and the elapsed time in either case.
                    while (ret && !buffer.finished()) {
                        ret = synchronizeNotify(target, mIoCharacteristic, buffer.getSlice());
                    }
                    long timeSpan = System.currentTimeMillis() - timeStart;

                    if (mListerner != null) {
                        mListerner.onSend(BleUartServer.this, target, buffer.getData(), timeSpan);
                    }

                    Logger.d(TAG, "sent packet length: " +
                        buffer.getSize() + " expend: " + timeSpan + " ms");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns true only when notifyCharacteristicChanged accepted the value and onNotificationSent
     * reported GATT_SUCCESS within GATT_OPERATE_TIMEOUT. Holding the lock from setValue through
     * the wait stops the callback from storing its status before reset() runs.
     */
    private boolean synchronizeNotify(BluetoothDevice target,
                                      BluetoothGattCharacteristic characteristic, byte[] data) {
        boolean notified = false;
        synchronized (mGattOperateLock) {
            characteristic.setValue(data);
            // The false argument asks for a notification rather than an indication.
            if (mGattServer.notifyCharacteristicChanged(target, characteristic, false) == true) {
                // Get the lock and wait for response
                mGattOperateLock.reset();
                try {
                    mGattOperateLock.wait(GATT_OPERATE_TIMEOUT);
                    if (mGattOperateLock.result == BluetoothGatt.GATT_SUCCESS) {
                        notified = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return notified;
    }

    /**
     * Peripheral mode needs API 21 (Lollipop) or later.
     */
    private static boolean supportBleServer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * onStop is called only on an advertising failure, not by stop() itself. onReceive gets each
     * reassembled message with its receive time span, and onSend gets each finished outgoing
     * packet with its send time.
     */
    public interface UpnpBleServerListener {
        void onStart(BleUartServer server);

        void onStop(BleUartServer server);

        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);

        void onReceive(BleUartServer server, BluetoothDevice device, byte[] data, long timePassed);

        void onSend(BleUartServer server, BluetoothDevice target, byte[] data, long timePassed);
    }
}
