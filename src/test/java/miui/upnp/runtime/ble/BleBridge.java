/*
 * Stands in for the radio in BLE tests. advertise() turns the host's last advertisement into a
 * scan result whose device sends connectGatt to connect(), which copies the host server's services
 * into the client and brings the link up. The shadows Gatt and Server then carry client writes to
 * the host as write requests, and host notifications to the client as characteristic changes.
 * Every crossing runs in order on the single air thread. The static server and client fields are
 * the state the shadows share: Server records the server when its callback is set, and connect()
 * records the client.
 */
package miui.upnp.runtime.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import miui.upnp.external.btxmp.RfcommBridge;

/**
 * Test helper: the radio's part of BLE in one JVM, between this adapter's GATT server (the host,
 * seen at HOST) and a GATT client of RfcommBridge.PEER (the control point). advertise() carries the
 * host's advertisement to the LE scanner. With both shadows in {@code @Config(shadows = ...)}, a
 * client that connects to HOST discovers a copy of the host's services, and the slices it writes
 * and the host's notifications cross on one thread of the air's own, where a radio's callbacks
 * come from. Robolectric's own shadows keep the two ends apart. Call reset() before each test.
 */
public final class BleBridge {
    /** The host's LE address, the sender of its advertisements. */
    public static final String HOST = "C0:00:00:00:00:01";

    /**
     * One thread, so link-up, discovery, writes and notifications run in the order they were
     * queued and never on the caller's thread.
     */
    private static final ExecutorService air = Executors.newSingleThreadExecutor();
    /**
     * The GATT server whose callback was last set. It is null until a host sets one, or after
     * reset(); while it is null, clients that connect get no link.
     */
    private static volatile BluetoothGattServer server;
    /**
     * The client whose link came up on the air; notifyCharacteristicChanged reads it to decide
     * where notifications go.
     */
    private static volatile BluetoothGatt client;

    private BleBridge() {
    }

    /**
     * Clears both ends so a test never reaches a server or client left by the test before.
     */
    public static void reset() {
        server = null;
        client = null;
    }

    /** True once a client's link to the host has been made and closed again. */
    public static boolean closed() {
        // False before any link came up, since only the air task in connect() sets client.
        return client != null && shadowOf(client).isClosed();
    }

    /**
     * Carries the host's last advertisement (flags and its 16-bit service data) to the LE scanner,
     * as a result of its next scan.
     */
    public static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The flags structure comes first; its length of 2 counts the type byte and the one flags
        // byte.
        bytes.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        Map<ParcelUuid, byte[]> serviceData =
                shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceData();
        for (Map.Entry<ParcelUuid, byte[]> entry : serviceData.entrySet()) {
            // A 16-bit UUID sits in bits 32 to 63 of the full base UUID, so the int holds it with
            // zero upper bits.
            int uuid = (int) (entry.getKey().getUuid().getMostSignificantBits() >>> 32);
            // The length counts the type byte, the two UUID bytes and the data, so a 2-byte value
            // gives 5.
            bytes.write(3 + entry.getValue().length);
            bytes.write(0x16);
            // write keeps only the low 8 bits, so uuid 0x1234 goes out as 0x34 then 0x12, low byte
            // first.
            bytes.write(uuid);
            bytes.write(uuid >> 8);
            bytes.write(entry.getValue(), 0, entry.getValue().length);
        }
        BluetoothDevice sender = adapter.getRemoteDevice(HOST);
        // A client's connectGatt to this device runs connect() instead of opening a link.
        shadowOf(sender).setGattConnectionInterceptor(BleBridge::connect);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(sender, ScanRecord.parseFromBytes(bytes.toByteArray()), -60, 0));
    }

    private static BluetoothDevice peer() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(RfcommBridge.PEER);
    }

    /**
     * A client's connectGatt to HOST: it gets a copy of the host's services to discover, and the
     * link comes up on the air once connectGatt has returned.
     */
    private static void connect(final BluetoothGatt gatt) {
        // Read once, so the copies and the air task use the same server even if reset() runs in
        // between.
        final BluetoothGattServer host = server;
        // With no server the client gets no services and its link never comes up, so a connect
        // attempt waits without an answer.
        if (host == null) {
            return;
        }
        for (BluetoothGattService service : host.getServices()) {
            // Fresh objects, so values set on the client's side never touch the host's
            // characteristics, and the other way round.
            BluetoothGattService copy = new BluetoothGattService(service.getUuid(), service.getType());
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                BluetoothGattCharacteristic characteristic =
                        new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
                copy.addCharacteristic(characteristic);
                // Lets the client enable notifications on the copy, which is where the host's
                // notifications arrive.
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
            shadowOf(gatt).addDiscoverableService(copy);
        }
        // Queued rather than run here, so the link comes up only after connectGatt has returned to
        // its caller.
        air.execute(() -> {
            // The host sees the connection as coming from PEER, the only address
            // notifyCharacteristicChanged accepts.
            shadowOf(host).notifyConnection(peer());
            client = gatt;
            gatt.connect();
        });
    }

    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        /** Discovery is an exchange on the air, so its result comes from there. */
        @Implementation
        protected boolean discoverServices() {
            // Queued behind the link-up task from connect(), so discovery follows the connection.
            air.execute(super::discoverServices);
            return true;
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // Copied now, because the caller may set the next slice on the same characteristic
            // before the air thread delivers this one.
            final byte[] value = characteristic.getValue().clone();
            final BluetoothGattServer host = server;
            final BluetoothGattCharacteristic target = host.getService(characteristic.getService().getUuid())
                    .getCharacteristic(characteristic.getUuid());
            // Only a write the shadow accepted reaches the host.
            boolean written = super.writeCharacteristic(characteristic);
            if (written) {
                // Delivered as coming from PEER, with request id 0, not prepared, needing no
                // response, at offset 0.
                air.execute(() -> shadowOf(host).notifyOnCharacteristicWriteRequest(peer(), 0, target,
                        false, false, 0, value));
            }
            return written;
        }
    }

    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        @RealObject
        private BluetoothGattServer real;

        @Override
        public void setGattServerCallback(BluetoothGattServerCallback callback) {
            super.setGattServerCallback(callback);
            // The last server to set a callback becomes the one that connect() copies and that
            // writes go to.
            server = real;
        }

        @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
        protected int notifyCharacteristicChanged(final BluetoothDevice device,
                                                  final BluetoothGattCharacteristic characteristic,
                                                  boolean confirm, byte[] value) {
            final BluetoothGatt gatt = client;
            // Fails unless a client's link is up and the notification is aimed at PEER.
            if (gatt == null || !shadowOf(gatt).isConnected() || !device.getAddress().equals(RfcommBridge.PEER)) {
                return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
            }
            // Copied so the host changing its array afterwards can't alter the slice in flight.
            final byte[] slice = value.clone();
            air.execute(() -> {
                // Looks up the client's own copy by UUIDs, because the host's characteristic is
                // not the object the client discovered.
                BluetoothGattCharacteristic c = gatt.getService(characteristic.getService().getUuid())
                        .getCharacteristic(characteristic.getUuid());
                c.setValue(slice);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
                // Reported only after the client's callback has returned, so a host that waits for
                // this report sends its next slice only after the client has handled this one.
                getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
            });
            return BluetoothStatusCodes.SUCCESS;
        }
    }
}
