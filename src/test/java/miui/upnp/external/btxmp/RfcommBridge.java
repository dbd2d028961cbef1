/*
 * Lets two Bluetooth sockets in one Robolectric JVM talk to each other. The adapter shadow records
 * each server socket by its UUID. When a client end connects, the socket shadow finds that server,
 * makes it accept a socket from PEER, and cross-wires the two ends' streams through Flushing. The
 * static map is shared by all tests and doubles as the lock for linking.
 */
package miui.upnp.external.btxmp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the radio's part of RFCOMM in one JVM, where this adapter is the host and PEER
 * the control point. With both shadows in {@code @Config(shadows = ...)} and the adapter on, a
 * client socket that connects to this adapter's address on a UUID that a server socket listens on
 * is accepted there as a socket from PEER, and each end's output feeds the other's input.
 * Robolectric's own shadows keep the two ends apart. Call reset() before each test.
 */
public final class RfcommBridge {
    /** The address the host sees for a connecting control point. */
    public static final String PEER = "CE:00:00:00:00:01";

    /**
     * Server sockets by service UUID; a later listen on the same UUID replaces the earlier socket.
     */
    private static final Map<UUID, BluetoothServerSocket> listening = new ConcurrentHashMap<>();

    private RfcommBridge() {
    }

    public static void reset() {
        // The map is static, so without this a test could link to a server socket left by an
        // earlier test.
        listening.clear();
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            BluetoothServerSocket socket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
            // The socket is the one Robolectric's own shadow made; it is recorded so that
            // connect() can find it by UUID.
            listening.put(uuid, socket);
            return socket;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket real;

        /**
         * The host's end, which accept() connects, has no service UUID: it waits here until the
         * client's end has linked it.
         */
        @Implementation
        protected void connect() throws IOException {
            // Linking under the map's lock keeps two connects from working on the same server at
            // the same time.
            synchronized (listening) {
                // The UUID is read from the socket's private field, since only a client end made
                // for a service record carries one.
                ParcelUuid uuid = ReflectionHelpers.getField(real, "mUuid");
                if (uuid != null) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothServerSocket server = listening.get(uuid.getUuid());
                    // A connect fails unless a server listens on the UUID and the socket targets
                    // this adapter's own address.
                    if (server == null || !real.getRemoteDevice().getAddress().equals(adapter.getAddress())) {
                        throw new IOException("no service " + uuid + " at " + real.getRemoteDevice());
                    }
                    // Makes the server's accept() yield a socket from PEER, and takes that host
                    // end's shadow so its streams can be wired.
                    Socket host = Shadow.extract(shadowOf(server).deviceConnected(adapter.getRemoteDevice(PEER)));
                    // Each end's writes go into the other end's input feeder, so bytes written on
                    // one side are read on the other.
                    setOutputStream(new Flushing(host.getInputStreamFeeder()));
                    host.setOutputStream(new Flushing(getInputStreamFeeder()));
                }
            }
            // Both ends finish in Robolectric's own connect, and the client end reaches it only
            // after linking is done.
            super.connect();
        }
    }

    /**
     * Hands each write on at once, as a socket does: a pipe's reader that is not woken looks again
     * only once a second.
     */
    private static class Flushing extends PipedOutputStream {
        private final PipedOutputStream to;

        Flushing(PipedOutputStream to) {
            this.to = to;
        }

        @Override
        public void write(int b) throws IOException {
            to.write(b);
            to.flush();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            to.write(b, off, len);
            to.flush();
        }
    }
}
