/*
 * Connects to one remote Bluetooth device and exchanges xmp packets with it. connect opens an
 * RFCOMM socket and starts a new thread, and run then wraps the connected socket in a
 * BtxmpConnection. That connection's reader thread hands each received frame back through
 * onReceived to the IQ handlers or the message handler. The state field is written by the caller's
 * thread, the connecting thread and the reader thread. The sync variants block the caller on the
 * shared lock object until a callback notifies it or a timeout runs out.
 */
package miui.upnp.external.btxmp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

import miui.upnp.xmp.IXmpClient;
import miui.upnp.xmp.IXmpClientHandler;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.exception.XmpException;
import miui.upnp.xmp.packet.Packet;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQHandlerManager;
import miui.upnp.xmp.packet.iq.IQResponseHandler;
import miui.upnp.xmp.packet.message.Message;
import miui.upnp.xmp.packet.message.MessageHandler;

/**
 * Xmp client over Bluetooth. Connects to a remote device on a
 * separate thread and exchanges packets through a BtxmpConnection.
 */
public class BtxmpClient implements Runnable, BtxmpConnectionHandler, IXmpClient {
    private static final String TAG = BtxmpClient.class.getSimpleName();

    public enum State {
        NONE,
        CONNECTING,
        CONNECTED
    }

    /**
     * Monitor shared by syncConnect and syncSendIQ. response carries the reply that syncSendIQ
     * waits for, and reset clears it before a new request.
     */
    public class Lock {
        ExtensionIQ response;

        public void reset() {
            this.response = null;
        }
    }

    // Member fields
    private BluetoothAdapter btAdapter;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private State state = State.NONE;
    private BtxmpConnection connection;
    private IQHandlerManager iqHandlerManager;
    private MessageHandler messageHandler;
    private IXmpClientHandler handler;
    /**
     * Counter behind getNextRequestId; it starts at 0.
     */
    private int id;
    private final Lock lock = new Lock();


    public BtxmpClient(BluetoothAdapter adapter) {
        this.btAdapter = adapter;
        iqHandlerManager = new IQHandlerManager();
    }

    @Override
    public synchronized void registerIQRequestHandler(IQHandler handler) {
        iqHandlerManager.addHandler(handler);
    }

    @Override
    public synchronized void registerMessageHandler(MessageHandler handler) {
        this.messageHandler = handler;
    }

    @Override
    public synchronized void unregisterMessageHandler() {
        this.messageHandler = null;
    }

    /**
     * Start a thread to initiate a connection to a remote device.
     */
    @Override
    public synchronized void connect(String deviceAddress, IXmpClientHandler handler) {
        Log.d(TAG, "connect");

        // A client that is already connecting or connected ignores the call, and the new handler
        // is not stored.
        if (state != State.NONE) {
            return;
        }

        device = btAdapter.getRemoteDevice(deviceAddress);

        // Get a BluetoothSocket for a connection with the
        // given BluetoothDevice
        try {
            // If the socket cannot be created, the state stays NONE and no callback is made.
            socket = device.createInsecureRfcommSocketToServiceRecord(BtxmpConstant.UUID_INSECURE);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        this.handler = handler;
        state = State.CONNECTING;

        Thread thread = new Thread(this);
        thread.setName("Connecting: " + device.getAddress());
        thread.start();
    }

    @Override
    public synchronized void disconnect() {
        Log.d(TAG, "disconnect");

        // Cancelling the connection closes its socket, so its reader thread ends and calls
        // onConnectionLost, which also notifies the handler.
        if (state != State.NONE) {
            if (connection != null) {
                connection.cancel();
            }
            state = State.NONE;
        }
    }

    @Override
    public synchronized boolean syncConnect(final String address) {
        // This handler sets the state itself under the lock and wakes the caller waiting below.
        connect(address, new IXmpClientHandler() {
            @Override
            public void onConnected(IXmpClient client) {
                Log.d(TAG, "onConnected: " + address);
                synchronized (lock) {
                    state = State.CONNECTED;
                    lock.notify();
                }
            }

            @Override
            public void onDisconnected(IXmpClient client) {
                Log.d(TAG, "onDisconnected: " + address);
                synchronized (lock) {
                    state = State.NONE;
                    lock.notify();
                }
            }
        });

        // Waiting releases the lock monitor but not this client's monitor, so other synchronized
        // methods of this client block until the wait ends, for up to 10 seconds.
        synchronized (lock) {
            try {
                // The connecting thread may have ended already.
                if (state == State.CONNECTING) {
                    lock.wait(10000L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Returns false when the connection failed or was not made within 10 seconds.
        return isConnected();
    }

    @Override
    public boolean isConnected() {
        synchronized (lock) {
            return state == State.CONNECTED;
        }
    }

    /**
     * Needs a live connection, because connection is null until run has connected and again after
     * onConnectionLost.
     */
    public void sendIQ(IQ request) {
        connection.sendIQ(request);
    }

    @Override
    public synchronized void sendIQ(ExtensionIQ request, IQResponseHandler handler) {
        // The response handler is registered before sending, so a reply that arrives at once still
        // finds it.
        iqHandlerManager.addHandler(request, handler);
        connection.sendIQ(request);
    }

    @Override
    public synchronized ExtensionIQ syncSendIQ(ExtensionIQ request) {
        iqHandlerManager.addHandler(request, new IQResponseHandler() {
            @Override
            public void handleIqResponse(IXmpConnection conn, ExtensionIQ response) {
                synchronized (lock) {
                    lock.response = response;
                    lock.notify();
                }
            }
        });

        // Clearing the slot before the send keeps an earlier reply from being taken for this one.
        lock.reset();
        connection.sendIQ(request);
        synchronized (lock) {
            try {
                // Waits up to 3000 ms for the reply, which may already be here. Another wake-up on
                // the lock, such as a connect's, does not end the wait.
                long deadline = System.currentTimeMillis() + 3000L;
                long left = 3000L;
                // For example, if a wake-up comes after 1200 ms with no reply, left becomes 1800
                // and the wait resumes. If no reply arrives in time, the method returns null.
                while (lock.response == null && left > 0) {
                    lock.wait(left);
                    left = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return lock.response;
    }

    public synchronized void sendMessage(Message message) {
        connection.sendMessage(message);
    }

    public synchronized void sendString(String s) {
        connection.sendString(s);
    }

    /**
     * Calling sendLength and then one or more send calls lets a caller write a length header and
     * then the payload in pieces.
     */
    public synchronized void sendLength(int length) {
        connection.sendLength(length);
    }

    public synchronized void send(byte[] bytes) {
        connection.send(bytes);
    }

    /**
     * Returns the counter as text and then increments it, so successive calls yield "0", "1", "2"
     * and so on.
     */
    @Override
    public String getNextRequestId() {
        return String.valueOf(id++);
    }

    /**
     * 真正执行连接请求的线程.
     */
    @Override
    public void run() {
        // Cancel discovery before connecting
        Log.d(TAG, "connecting...");
        // An ongoing discovery is cancelled because it would slow the connect.
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }

        // Make a connection to the BluetoothSocket
        try {
            // This is a blocking call and will only return on a
            // successful connection or an exception
            socket.connect();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                Log.e(TAG, "trying fallback...");
                socket.close();
                // Second attempt: builds a new socket through reflection by calling
                // createInsecureRfcommSocket on the device with the int argument 1, then connects
                // it.
                Class<?> clazz = device.getClass();
                Class<?>[] paramTypes = {int.class};
                Method m = clazz.getMethod("createInsecureRfcommSocket", paramTypes);
                Object[] params = {1};
                socket = (BluetoothSocket) m.invoke(device, params);
                socket.connect();
                Log.e(TAG, "fallback Connected");
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.e(TAG, "couldn't establish Bluetooth connection!");

                // Both attempts failed, so the state returns to NONE before the handler is told,
                // and syncConnect sees NONE when it wakes.
                state = State.NONE;

                // Close the socket
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                handler.onDisconnected(this);
                return;
            }
        }

        // Start the connected thread
        Log.d(TAG, "connected");
        // The connection is stored and the state set before the reader starts and before
        // onConnected, so the handler can send at once.
        connection = new BtxmpConnection(socket, this);
        state = State.CONNECTED;
        connection.start();
        handler.onConnected(this);
    }

    @Override
    public void onConnectionLost(BtxmpConnection connection) {
        Log.d(TAG, "onConnectionLost");
        // The handler is called before state and connection are reset, so during that callback the
        // state can still be CONNECTED.
        handler.onDisconnected(this);
        state = State.NONE;
        this.connection = null;
    }

    @Override
    public void onReceived(BtxmpConnection conn, byte[] bytes) {
        // Bytes are decoded with the platform default charset. Packets named neither iq nor
        // message are dropped, and so are packets that fail to parse.
        Log.d(TAG, "onReceived: " + new String(bytes));
        try {
            String msg = new String(bytes);
            Packet packet = new Packet();
            packet.parse(msg);
            if ("iq".equals(packet.getName())) {
                iqHandlerManager.handle(conn, packet.getId(), packet.getType(), packet.getQuery(), packet.getError());
            } else if ("message".equals(packet.getName())) {
                // Messages are dropped when no message handler is registered.
                if (messageHandler != null) {
                    messageHandler.handleMessage(conn, packet.getId(), packet.getBody());
                }
            }
        } catch (XmpException e) {
            e.printStackTrace();
        }
    }
}
