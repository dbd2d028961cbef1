/*
 * XMP client for one remote BLE device. Outgoing IQs and messages are written through a BLE UART
 * client, and incoming bytes are parsed into packets and routed to the registered IQ or message
 * handlers. Connecting is delegated to the shared BlexmpClientManager, whose single connect thread
 * calls doConnect(). The UART callbacks report back to that manager and to the handler given to
 * connect(). The IQ handler manager matches replies to their requests, and syncSendIQ() blocks on
 * mReqLock until the matching reply arrives.
 */
package miui.upnp.runtime.ble.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.core.uart.BleUartClient;
import miui.upnp.xmp.IXmpClient;
import miui.upnp.xmp.IXmpClientHandler;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.exception.XmpException;
import miui.upnp.xmp.packet.Packet;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQHandlerManager;
import miui.upnp.xmp.packet.iq.IQResponseHandler;
import miui.upnp.xmp.packet.message.MessageHandler;

public class BlexmpClient implements BleUartClient.UpnpBleClientListener, IXmpClient {
    private static final String TAG = "ble.BlexmpClient";

    private MessageHandler mMessageHandler;
    private BleUartClient mUartClient;
    private String mDeviceId;
    private IQHandlerManager mIQHandlerManager;
    private IXmpClientHandler mClientHandler;
    /**
     * Per-client counter for IQ ids. getNextRequestId() returns the value before incrementing it,
     * so ids run 0, 1, 2 and so on.
     */
    private int mRequestId = 0;
    private final ReqLock mReqLock = new ReqLock();

    public BlexmpClient(Context context, String deviceId, BluetoothDevice device) {
        mDeviceId = deviceId;
        mUartClient = new BleUartClient(context, device);
        mUartClient.setUpnpBleClientListener(this);
        mIQHandlerManager = new IQHandlerManager();
    }

    public BluetoothDevice getRemoteDevice() {
        return mUartClient.getRemoteDevice();
    }

    @Override
    public void registerIQRequestHandler(IQHandler handler) {
        mIQHandlerManager.addHandler(handler);
    }

    @Override
    public void registerMessageHandler(MessageHandler handler) {
        mMessageHandler = handler;
    }

    @Override
    public void unregisterMessageHandler() {
        mMessageHandler = null;
    }

    void doConnect() {
        mUartClient.connect();
    }

    /**
     * If already connected, the handler is called at once and not stored. Otherwise the handler is
     * kept for the later UART callbacks and the client is queued with the manager, so this returns
     * before the link is up.
     */
    @Override
    public void connect(String device, IXmpClientHandler handler) {
        mDeviceId = device;
        if (isConnected()) {
            handler.onConnected(this);
            return;
        }
        mClientHandler = handler;
        BlexmpClientManager.getInstance().requestConnect(this);
    }

    @Override
    public boolean syncConnect(String device) {
        return BlexmpClientManager.getInstance().ensureConnected(this);
    }

    @Override
    public void disconnect() {
        mUartClient.disconnect();
    }

    @Override
    public boolean isConnected() {
        return mUartClient.isReady();
    }

    @Override
    public String getNextRequestId() {
        return String.valueOf(mRequestId++);
    }

    public String getDevice() {
        return mDeviceId;
    }

    /**
     * The manager is told first, so its connect thread can wake if it is waiting on this client;
     * then the handler given to connect() is notified.
     */
    @Override
    public void onConnected(BleUartClient client) {
        Logger.d(TAG, "onConnected() called with: client = [" + client + "]");
        BlexmpClientManager.getInstance().onConnected(this);
        if (null != mClientHandler) {
            mClientHandler.onConnected(this);
        }
    }

    @Override
    public void onDisconnected(BleUartClient client) {
        Logger.d(TAG, "onDisconnected() called with: client = [" + client + "]");
        BlexmpClientManager.getInstance().onDisconnected(this);
        if (null != mClientHandler) {
            mClientHandler.onDisconnected(this);
        }
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public synchronized void sendIQ(ExtensionIQ iq, IQResponseHandler handler) {
        mIQHandlerManager.addHandler(iq, handler);
        if (!BlexmpClientManager.getInstance().ensureConnected(this)) {
            Logger.e(TAG, "sendIQ: cannot doConnect device: " + BlexmpClient.this.getRemoteDevice());
        }
        mUartClient.send(iq.toBytes());
    }

    @Override
    public synchronized ExtensionIQ syncSendIQ(ExtensionIQ request) {
        Logger.d(TAG, "syncSendIQ() called with: request = [" + new String(request.toBytes()) + "]");
        mIQHandlerManager.addHandler(request, new IQResponseHandler() {
            @Override
            public void handleIqResponse(IXmpConnection conn, ExtensionIQ response) {
                synchronized (mReqLock) {
                    mReqLock.response = response;
                    mReqLock.notify();
                }
            }
        });

        if (!BlexmpClientManager.getInstance().ensureConnected(this)) {
            Logger.e(TAG, "sendIQ: cannot doConnect device: " + BlexmpClient.this.getRemoteDevice());
            return null;
        }
        mReqLock.reset();

        mUartClient.sendIQ(request);
        synchronized (mReqLock) {
            try {
                // Waits up to 30000 ms for the reply, which may already be here. On timeout or
                // interrupt the result is null.
                long deadline = System.currentTimeMillis() + 30000;
                long left = 30000;
                while (mReqLock.response == null && left > 0) {
                    mReqLock.wait(left);
                    left = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        return mReqLock.response;
    }

    @Override
    public void onReceive(BleUartClient client, byte[] data, long expendTime) {
        Logger.d(TAG, "onReceive() called with: client = [" + client + "], data = [" + data + "]");
        try {
            String msg = new String(data);
            Packet packet = new Packet();
            packet.parse(msg);

            if ("iq".equals(packet.getName())) {
                mIQHandlerManager.handle(client, packet.getId(), packet.getType(), packet.getQuery(), packet.getError());
            } else if ("message".equals(packet.getName())) {
                if (null != mMessageHandler)
                    mMessageHandler.handleMessage(client, packet.getId(), packet.getBody());
            }
        } catch (XmpException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSend(BleUartClient client, byte[] data, long expendTime) {
    }

    /**
     * Monitor and result slot shared between syncSendIQ() and its response handler.
     */
    public class ReqLock {
        ExtensionIQ response;

        public void reset() {
            response = null;
        }
    }
}
