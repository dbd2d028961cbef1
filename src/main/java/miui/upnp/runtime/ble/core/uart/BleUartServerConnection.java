/*
 * Adapts one remote device on a BleUartServer to IXmpConnection: IQ and message packets are turned
 * into bytes and queued on the server for that device. send returns whether the data was queued,
 * not whether it was delivered.
 */
package miui.upnp.runtime.ble.core.uart;

import android.bluetooth.BluetoothDevice;

import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.message.Message;

public class BleUartServerConnection implements IXmpConnection {
    private BluetoothDevice mDevice;
    private BleUartServer mServer;

    public BleUartServerConnection(BluetoothDevice device, BleUartServer server) {
        mServer = server;
        mDevice = device;
    }

    public BluetoothDevice getRemoteDevice() {
        return mDevice;
    }

    @Override
    public String getRemoteAddress() {
        return mDevice.getAddress();
    }

    @Override
    public void cancel() {
        // ignore
    }

    @Override
    public void sendIQ(IQ request) {
        send(request.toBytes());
    }

    @Override
    public void sendMessage(Message message) {
        send(message.toBytes());
    }

    public boolean send(byte[] data) {
        return mServer.send(mDevice, data);
    }
}
