/*
 * XMP server side of BLE. A BLE UART server accepts remote devices, and each one gets a
 * BleUartServerConnection stored under its Bluetooth address while connected. Received bytes are
 * matched to that connection, parsed into a packet and routed to the registered IQ handlers or the
 * message handler, with the connection as the reply channel. initialize() must run before start(),
 * handler registration or any callback, because it creates the UART server and the handler
 * manager.
 */
package miui.upnp.runtime.ble.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.core.uart.BleUartServer;
import miui.upnp.runtime.ble.core.uart.BleUartServerConnection;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.IXmpServer;
import miui.upnp.xmp.IXmpServerHandler;
import miui.upnp.xmp.exception.XmpException;
import miui.upnp.xmp.packet.Packet;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQHandlerManager;
import miui.upnp.xmp.packet.message.MessageHandler;

public class BlexmpServer implements IXmpServer, BleUartServer.UpnpBleServerListener {
    private static final String TAG = "ble.UpnpBleServer";

    private BleUartServer mUartServer;
    private IQHandlerManager mIQHandlerManager;
    private MessageHandler mMessageHandler;
    /**
     * Maps Bluetooth address to live connection. onConnected() fills it and onDisconnected()
     * empties it, so lookups succeed only between those two callbacks.
     */
    private Map<String, BleUartServerConnection> mConnections = new HashMap<>();

    public void initialize(Context context) {
        mUartServer = new BleUartServer(context);
        mUartServer.setUpnpBleServerListerner(this);
        mIQHandlerManager = new IQHandlerManager();
    }

    @Override
    public void registerIQRequestHandler(IQHandler handler) {
        mIQHandlerManager.addHandler(handler);
    }

    @Override
    public void registerMessageHandler(MessageHandler handler) {

        mMessageHandler = handler;
    }

    public IXmpConnection getConnection(BluetoothDevice device) {
        return getConnection(device.getAddress());
    }

    @Override
    public IXmpConnection getConnection(String deviceAddress) {
        return mConnections.get(deviceAddress);
    }

    @Override
    public void start(IXmpServerHandler handler) {
        Logger.d(TAG, "start()");
        mUartServer.start();
    }

    @Override
    public void stop() {
        mUartServer.stop();
    }

    @Override
    public void onStart(BleUartServer server) {
        Logger.d(TAG, "onStart() called with: server = [" + server + "]");
    }

    @Override
    public void onStop(BleUartServer server) {
        Logger.d(TAG, "onStop() called with: server = [" + server + "]");
    }

    @Override
    public void onReceive(BleUartServer server, BluetoothDevice device, byte[] data, long expendTime) {
        Logger.d(TAG, "onReceive() called with: server = [" + server + "], data = [" + data + "]");
        IXmpConnection connection = getConnection(device);

        if (null == connection) {
            Logger.e(TAG, "onReceive: device = " + device.getAddress() + " but no connection.");
            return;
        }
        try {
            String msg = new String(data);
            Packet packet = new Packet();
            packet.parse(msg);

            if ("iq".equals(packet.getName())) {
                mIQHandlerManager.handle(connection, packet.getId(), packet.getType(),
                        packet.getQuery(), packet.getError());
            } else if ("message".equals(packet.getName())) {
                if (null != mMessageHandler)
                    mMessageHandler.handleMessage(connection, packet.getId(), packet.getBody());
            }
        } catch (XmpException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSend(BleUartServer server, BluetoothDevice device, byte[] data, long expendTime) {
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        // A reconnect from the same address replaces the earlier connection object.
        mConnections.put(device.getAddress(), new BleUartServerConnection(device, mUartServer));
    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
        mConnections.remove(device.getAddress());
    }
}
