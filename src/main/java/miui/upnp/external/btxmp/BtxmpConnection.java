/*
 * Carries length-prefixed frames over one Bluetooth socket. Each send writes a header from
 * LengthFixed.getBytes and then the payload. The run loop reads raw chunks and feeds them to a
 * LengthFixedBuffer, which reassembles whole frames that are passed to the handler's onReceived.
 * When the socket closes or a read fails, the handler's onConnectionLost is called once and the
 * thread ends.
 */
package miui.upnp.external.btxmp;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.buffer.LengthFixed;
import miui.upnp.xmp.buffer.LengthFixedBuffer;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.message.Message;

/**
 * This thread runs during a connection with a remote device.
 * It handles all incoming and outgoing transmissions.
 */
public class BtxmpConnection extends Thread implements IXmpConnection {
    private static final String TAG = BtxmpConnection.class.getSimpleName();

    private BluetoothSocket socket;
    private InputStream inStream;
    private OutputStream outStream;
    /**
     * Reassembly state sized by BtxmpConstant.MAX_PACKET_LENGTH and shared between the reader
     * thread and cancel. A partial frame stays here between reads.
     */
    private final LengthFixedBuffer buffer;
    private BtxmpConnectionHandler handler;

    public BtxmpConnection(BluetoothSocket socket, BtxmpConnectionHandler handler) {
        this.socket = socket;
        this.handler = handler;
        this.buffer = new LengthFixedBuffer(BtxmpConstant.MAX_PACKET_LENGTH);

        // Get the BluetoothSocket input and output streams
        try {
            // If either stream cannot be obtained, that field stays null and the error is only
            // logged.
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        try {
            // Closing the socket makes the blocking read in run fail, which ends the reader and
            // triggers onConnectionLost.
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
        synchronized (buffer) {
            buffer.clear();
        }
    }

    @Override
    public void run() {
        // This local array hides the buffer field; parseBytes works on the field, not on this
        // array.
        byte[] buffer = new byte[1024];
        int length;

        while (true) {
            try {
                length = inStream.read(buffer);
                // A negative count means the peer closed the stream. It is turned into an
                // exception so that the same lost-connection path runs.
                if (length < 0) {
                    throw new IOException("end of stream");
                }
                // Only the bytes actually read are copied, since the rest of the array holds stale
                // data.
                byte[] bytes = new byte[length];
                System.arraycopy(buffer, 0, bytes, 0, length);
                parseBytes(bytes);
            } catch (IOException e) {
                Log.d(TAG, "socket is closed");
                handler.onConnectionLost(this);
                break;
            }
        }
    }

    @Override
    public void sendIQ(IQ iq) {
        byte[] bytes = iq.toBytes();
        try {
            outStream.write(LengthFixed.getBytes(bytes.length));
            outStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendMessage(Message message) {
        byte[] bytes = message.toBytes();
        try {
            outStream.write(LengthFixed.getBytes(bytes.length));
            outStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendString(String string) {
        // The length prefix counts the encoded bytes
        byte[] bytes = string.getBytes();
        try {
            outStream.write(LengthFixed.getBytes(bytes.length));
            outStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only a header, so the caller must follow it with exactly that many bytes through
     * send, or the peer's framing falls out of step.
     */
    public void sendLength(int length) {
        try {
            outStream.write(LengthFixed.getBytes(length));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void send(byte[] bytes) {
        try {
            outStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getRemoteAddress() {
        return socket.getRemoteDevice().getAddress();
    }

    /**
     * One chunk may finish a frame, hold several frames or start the next one. parseOnce consumes
     * bytes from readIdx and returns how many it took, and a frame is delivered whenever the
     * buffer reports it readable.
     */
    private void parseBytes(byte[] bytes) {
        Log.d(TAG, "parseBytes: " + bytes.length);
        int readIdx = 0;
        while (true) {
            int size = buffer.parseOnce(bytes, readIdx);
            if (size <= 0) {
                break;
            }
            Log.d(TAG, String.format("parseOnce: start=%d, size=%d", readIdx, size));
            if (buffer.isReadable()) {
                byte[] data = buffer.getBytes();
                handler.onReceived(this, data);
            }
            readIdx += size;
        }
    }
}
