/*
 * Accepts incoming Bluetooth connections and routes their packets. start opens a listening socket
 * and a thread whose run loop wraps each accepted socket in a BtxmpConnection, stores it by remote
 * address and reports it to the server handler. Received frames come back through onReceived,
 * where IQ packets go to the IQ handler manager and messages go to the message handler. Lost
 * connections are removed and reported. stop closes the listening socket and cancels every stored
 * connection.
 */
package miui.upnp.external.btxmp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.IXmpServer;
import miui.upnp.xmp.IXmpServerHandler;
import miui.upnp.xmp.exception.XmpException;
import miui.upnp.xmp.packet.Packet;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQHandlerManager;
import miui.upnp.xmp.packet.message.MessageHandler;

/**
 * Xmp server over Bluetooth. It has a thread that listens for
 * incoming connections and keeps a BtxmpConnection for each
 * connected device.
 */
public class BtxmpServer implements IXmpServer, Runnable, BtxmpConnectionHandler {
    private static final String TAG = BtxmpServer.class.getSimpleName();

    // Member fields
    private BluetoothAdapter adapter;
    private BluetoothServerSocket serverSocket;
    /**
     * Set by start and cleared by the accept thread once accept fails, so stop leaves it for that
     * thread to clear.
     */
    private boolean started;
    private Thread thread;
    /**
     * Keyed by remote device address and guarded by its own monitor, since the accept thread, the
     * reader threads and callers all touch it.
     */
    private final Map<String, BtxmpConnection> connections;
    private IXmpServerHandler handler;
    private IQHandlerManager iqHandlerManager;
    private MessageHandler messageHandler;


    public BtxmpServer(BluetoothAdapter adapter) {
        this.connections = new HashMap<String, BtxmpConnection>();
        this.adapter = adapter;
        iqHandlerManager = new IQHandlerManager();
    }

    @Override
    public void registerIQRequestHandler(IQHandler handler) {
        iqHandlerManager.addHandler(handler);
    }

    @Override
    public void registerMessageHandler(MessageHandler handler) {
        this.messageHandler = handler;
    }

    @Override
    public synchronized void start(IXmpServerHandler handler) {
        Log.d(TAG, "start");

        // A second start while listening is ignored and keeps the first handler.
        if (started) {
            return;
        }

        this.handler = handler;

        // Create a new listening server socket
        try {
            // If the socket cannot be opened, started stays false and no thread runs.
            serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord("BluetoothChatInsecure",
                    BtxmpConstant.UUID_INSECURE);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        started = true;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        Log.d(TAG, "stop");

        if (!started) {
            return;
        }

        try {
            // Closing the listening socket makes the blocking accept fail, which ends the accept
            // thread.
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        synchronized (connections) {
            for (BtxmpConnection conn : connections.values()) {
                // Each cancel ends that connection's reader, which then calls onConnectionLost and
                // so onConnectionDestroy for that connection.
                conn.cancel();
            }
            connections.clear();
        }
    }

    @Override
    public IXmpConnection getConnection(String remoteAddress) {
        synchronized (connections) {
            return connections.get(remoteAddress);
        }
    }

    /**
     * 接收连接的线程，每个accept()返回的BluetoothSocket
     * 交给一个BtxmpConnection处理，收到的数据在{@link #onReceived}处理
     */
    @Override
    public void run() {
        BluetoothSocket socket;

        while (true) {
            Log.d(TAG, "thread started");

            // This is a blocking call and will only return on a
            // successful connection or an exception
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                Log.e(TAG, "ServiceSocket is closed", e);
                started = false;
                break;
            }

            // If a connection was accepted
            if (socket != null) {
                Log.d(TAG, "accept new connection: " + socket.getRemoteDevice().getAddress());

                BtxmpConnection conn = new BtxmpConnection(socket, this);

                synchronized (connections) {
                    // Storing the connection before its reader starts and before
                    // onConnectionCreated lets the handler find it through getConnection.
                    connections.put(conn.getRemoteAddress(), conn);
                }
                conn.start();
                handler.onConnectionCreated(conn);

            } else {
                Log.e(TAG, "accept new connection failed");
            }
        }
    }

    @Override
    public void onConnectionLost(BtxmpConnection conn) {
        Log.d(TAG, "onConnectionLost");
        synchronized (connections) {
            // Removal by address also works after stop has already cleared the map, and the
            // handler is told in either case.
            connections.remove(conn.getRemoteAddress());
        }
        handler.onConnectionDestroy(conn);
    }


    @Override
    public void onReceived(BtxmpConnection conn, byte[] bytes) {
        // Uses the same dispatch as the client: bytes are decoded with the platform default
        // charset, and unknown packet names and parse failures are dropped.
        Log.d(TAG, "onReceived: " + new String(bytes));
        try {
            String msg = new String(bytes);
            Packet packet = new Packet();
            packet.parse(msg);
            if ("iq".equals(packet.getName())) {
                iqHandlerManager.handle(conn, packet.getId(), packet.getType(), packet.getQuery(), packet.getError());
            } else if ("message".equals(packet.getName())) {
                if (messageHandler != null) {
                    messageHandler.handleMessage(conn, packet.getId(), packet.getBody());
                }
            }
        } catch (XmpException e) {
            e.printStackTrace();
        }
    }
}
