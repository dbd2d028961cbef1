/*
 * Finds nearby Bluetooth devices through classic discovery and keeps only those whose class
 * carries the UPNPBT service bit. start registers one broadcast receiver for the found-device and
 * discovery-finished actions, then begins a fresh discovery. The receiver records each new address
 * once in a map and reports it to the listener. getDevice looks devices up in that map by address,
 * and stop cancels discovery, unregisters the receiver and empties the map; the map is only
 * touched inside blocks synchronized on itself.
 */
package miui.upnp.external.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import miui.upnp.external.bt.common.BtDeviceListener;

public class BtSearcher {

    private static final String TAG = "BtSearcher";

    /**
     * Keyed by device address, so an address already present is not reported again until stop
     * clears the map.
     */
    private final Map<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();

    private boolean started;

    private Context context;
    private BluetoothAdapter btAdapter;

    public BtSearcher(Context ctx, BluetoothAdapter btAdp) {
        context = ctx;
        btAdapter = btAdp;
    }

    private BtDeviceListener listener;

    /**
     * A call while already started is ignored, so the listener from the first call stays in place
     * until stop.
     */
    public void start(BtDeviceListener listener) {
        if (!started) {
            this.listener = listener;
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(receiver, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            // Any discovery already running is cancelled first, so that startDiscovery begins a
            // fresh scan.
            if (btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
            }
            btAdapter.startDiscovery();
            started = true;
        }
    }

    public void stop() {
        if (started) {
            if (btAdapter != null) {
                btAdapter.cancelDiscovery();
            }
            // A single unregister call removes the receiver for both filters registered in start.
            context.unregisterReceiver(receiver);
            started = false;
            synchronized (devices) {
                devices.clear();
            }
        }
    }

    public BluetoothDevice getDevice(String adress) {
        synchronized (devices) {
            return devices.get(adress);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action: " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices advertising the UPnP-over-Bluetooth service are reported
                if (device.getBluetoothClass().hasService(ExBluetoothClass.Service.UPNPBT)) {
                    synchronized (devices) {
                        if (!devices.containsKey(device.getAddress())) {
                            devices.put(device.getAddress(), device);
                            listener.onDeviceFound(device, 0,
                                    null, null, null);
                        }
                    }
                }
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (devices.size() == 0) {
                }
            }
        }
    };
}
