/*
 * Carries byte messages for XMP IQ and Message packets over a single I/O characteristic of a BLE
 * device. Outgoing data is queued as DataPacket objects, and a background thread takes them one by
 * one and writes each slice in turn. Incoming notification slices are collected into one
 * DataPacket until it is complete and then handed to the listener. The object listens to its own
 * connection state: on Ready it looks up the characteristic, enables notifications and reports
 * connected, and on any other state it clears the characteristic.
 */
package miui.upnp.runtime.ble.core.uart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.core.data.BleUuid;
import miui.upnp.runtime.ble.core.data.DataPacket;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.message.Message;

public class BleUartClient extends BleConnector implements IXmpConnection, BleConnector.ConnectionStateListener {
    private static final String TAG = "ble.BleUartClient";

    /**
     * Set only while Ready; send() refuses data while it is null.
     */
    private BluetoothGattCharacteristic mIoChar;
    /**
     * Feeds the sending thread; EMPTY_PACKET in the queue tells one thread to stop.
     */
    private BlockingQueue<DataPacket> mOutPackets = new LinkedBlockingQueue<>();
    /**
     * Collects the incoming slices and is reused after each complete packet.
     */
    private DataPacket mInComePacket = new DataPacket(1024);

    private UpnpBleClientListener mListener;

    public interface UpnpBleClientListener {
        void onSend(BleUartClient instance, byte[] data, long time);

        void onReceive(BleUartClient instance, byte[] data, long time);

        void onConnected(BleUartClient instance);

        void onDisconnected(BleUartClient instance);
    }

    public BleUartClient(Context context, BluetoothDevice remote) {
        super(context, remote);
        // Listening to itself lets readiness drive the characteristic setup below.
        setConnectionStateListener(this);
    }

    @Override
    public boolean connect() {
        // Each connect() without a link up starts one more sending thread. Each disconnect()
        // queues one EMPTY_PACKET, which ends one thread.
        if (!isConnected()) {
            startSendingThread();
        }
        return super.connect();
    }

    @Override
    public void disconnect() {
        // The stop marker is queued behind any pending packets, so the thread takes those first.
        super.disconnect();
        stopSendingThread();
    }

    public void setUpnpBleClientListener(UpnpBleClientListener listener) {
        mListener = listener;
    }

    public BluetoothDevice getRemoteDevice() {
        return getDevice();
    }

    // Override IXmpConnection methods

    @Override
    public void cancel() {
        disconnect();
    }

    @Override
    public String getRemoteAddress() {
        return getDevice().getAddress();
    }

    @Override
    public void sendIQ(IQ request) {
        send(request.toBytes());
    }

    @Override
    public void sendMessage(Message message) {
        send(message.toBytes());
    }

    /**
     * Only queues the data and reports whether it was queued, not whether it was written. With the
     * unbounded queue, queuing succeeds whenever the characteristic is set, which is only while
     * Ready.
     */
    public boolean send(byte[] data) {
        boolean ret;
        if (mIoChar == null) {
            Logger.e(TAG, "IO characteristic is null, current state: " + getState());
            ret = false;
        } else {
            DataPacket packet = new DataPacket(data);
            ret = mOutPackets.offer(packet);
        }
        return ret;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Notifications from other characteristics are ignored.
        if (characteristic.getUuid().equals(BleUuid.CHAR_UPNP_IO)) {

            // Offset 0 means a new packet starts, so its receive timer starts here.
            if (mInComePacket.getOffset() == 0) {
                mReceiveLogTime = System.currentTimeMillis();
            }

            // putSlice returns true once the packet is complete; getData then gives null for a bad
            // packet, which is logged and dropped.
            if (mInComePacket.putSlice(characteristic.getValue())) {
                long time;
                byte[] data = mInComePacket.getData();
                if (data == null) {
                    Logger.e(TAG, "Got error packet");
                } else {
                    time = System.currentTimeMillis() - mReceiveLogTime;
                    Logger.d(TAG, "Got full packet length = " + data.length
                            + " time: " + time);

                    if (mListener != null) {
                        mListener.onReceive(this, data, time);
                    }
                }

                // Reset after both good and bad packets so the next slice starts a new packet.
                mInComePacket.reset();
            }
        }
    }

    @Override
    public void onConnectionState(BleConnector instance, State newState) {
        if (newState == State.Ready) {
            mIoChar = getCharacteristic(BleUuid.SERVICE_MI_SERVICE, BleUuid.CHAR_UPNP_IO);
            enableNotification(mIoChar, true);

            if (mListener != null) {
                mListener.onConnected(this);
            }

        } else {
            mIoChar = null;
            if (mListener != null && newState == State.Disconnected) {
                mListener.onDisconnected(this);
            }
        }
    }

    // Private methods

    private void startSendingThread() {
        Logger.d(TAG, "startSendingThread()");
        new Thread(mSendingDataTask).start();
    }

    private void stopSendingThread() {
        Logger.d(TAG, "startSendingThread()");
        mOutPackets.offer(DataPacket.EMPTY_PACKET);
    }

    /**
     * Start time of the packet being received, used for the duration passed to onReceive.
     */
    private long mReceiveLogTime;

    private Runnable mSendingDataTask = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    // Blocks until a packet or the stop marker arrives.
                    DataPacket packet = mOutPackets.take();
                    // an empty packet stops the sending thread
                    if (packet.getSize() == 0) {
                        Logger.d(TAG, "Got empty packet, exit sending task");
                        break;
                    }
                    boolean ret = true;
                    long time = System.currentTimeMillis();
                    // Writes slices until the packet is finished or a write fails; a failure stops
                    // this packet, and onSend still runs with the elapsed time.
                    while (ret && !packet.finished()) {
                        ret = write(mIoChar, packet.getSlice());
                    }
                    time = System.currentTimeMillis() - time;
                    if (mListener != null) {
                        mListener.onSend(BleUartClient.this, packet.getData(), time);
                    }
                    Logger.d(TAG, "sent packet length: " + packet.getSize() + " time: " + time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
