/*
 * Runs Bluetooth discovery of UPnP devices and tracks which peers have been turned into Devices.
 * discover stores the URN filters and listener and starts the searcher with this object as
 * callback; each newly found address is fetched once through UpnpBtDeviceFactory, recorded, and
 * reported if it matches the filters, while a lost address is removed and reported the same way.
 * stopDiscovery stops the searcher and clears both the known devices and the listener. initialize
 * supplies the Btxmp that each device fetch uses. Registration only makes the local adapter
 * discoverable and sets a flag.
 */
package miui.upnp.runtime.bt.registry;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.upnp.external.bt.BtSearcher;
import miui.upnp.external.bt.BtServer;
import miui.upnp.external.bt.common.BtDeviceListener;
import miui.upnp.external.bt.common.DeviceCapabilities;
import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.match.DeviceMatcher;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.exception.UpnpException;

public class UpnpBtRegistry implements BtDeviceListener {
    private static final String TAG = "UpnpBtRegistry";

    private Context context;
    private Btxmp btxmp;
    private BtSearcher btSearcher;
    private BtServer btServer;
    private List<Urn> filters;
    private UpnpScanner.Listener discoveryListener;

    /**
     * One flag for all devices, so isRegistered ignores its argument.
     */
    private boolean registered;

    /**
     * Bluetooth address to the Device built for it; its lock also guards the discovery listener in
     * the callbacks.
     */
    private final Map<String, Device> devices = new HashMap<>();

    public UpnpBtRegistry(Context context) {
        this.context = context;
        btSearcher = new BtSearcher(context, BluetoothAdapter.getDefaultAdapter());
        btServer = new BtServer(context, BluetoothAdapter.getDefaultAdapter());
    }

    public synchronized void initialize(Btxmp btxmp) {
        this.btxmp = btxmp;
    }

    public synchronized void destroy() {
        try {
            stop();
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        btxmp = null;
    }

    public synchronized void start() throws UpnpException {
        Log.d(TAG, "start");
    }

    public synchronized void stop() throws UpnpException {
        Log.d(TAG, "stop");
        stopDiscovery();
    }

    /**
     * Replaces any earlier filters and listener before the searcher starts calling back.
     */
    public synchronized void discover(List<Urn> filters, UpnpScanner.Listener listener) throws UpnpException {
        Log.d(TAG, "startScan");
        this.filters = filters;
        discoveryListener = listener;
        btSearcher.start(this);
    }

    /**
     * Clears the known devices, so the same address is fetched and reported again on the next
     * discovery. A fetch still running is then dropped.
     */
    public synchronized void stopDiscovery() throws UpnpException {
        Log.d(TAG, "stopScan");
        btSearcher.stop();
        synchronized (devices) {
            devices.clear();
            discoveryListener = null;
        }
    }

    public boolean isRegistered(Device d) {
        return registered;
    }

    public void register(Device d) {
        Log.d(TAG, "register");
        btServer.ensureDiscoverable();
        registered = true;
    }

    public void unregister(Device d) {
        Log.d(TAG, "unregister");
        registered = false;
    }

    public BluetoothDevice getClassicBluetoothDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // BluetoothAdapter.getRemoteDevice accepts only upper-case hex addresses, so
        // aa:bb:cc:dd:ee:ff is passed as AA:BB:CC:DD:EE:FF.
        return adapter.getRemoteDevice(address.toUpperCase());
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, DeviceCapabilities capabilities, String account, String deviceId) {
        Log.e(TAG, "onDeviceFound");
        // Skips addresses already fetched; the lock is released before the factory call, so the
        // fetch runs without holding it.
        synchronized (devices) {
            if (devices.containsKey(device.getAddress())) {
                Log.d(TAG, "device already exist!");
                return;
            }
        }
        Device d = UpnpBtDeviceFactory.create(btxmp, device.getAddress());
        if (d == null) {
            Log.d(TAG, "UpnpBtDeviceFactory.create failed!");
            return;
        }
        synchronized (devices) {
            // A null listener means stopDiscovery ran during the fetch, so the new device is
            // dropped and not recorded.
            if (discoveryListener == null) {
                Log.d(TAG, "discovery stopped");
                return;
            }
            devices.put(device.getAddress(), d);
            // Every fetched device is recorded, but only filter matches are reported; the loss
            // path uses the same test, so only reported devices are reported lost.
            if (DeviceMatcher.deviceIsMatched(d, filters)) {
                discoveryListener.onDeviceFound(d);
            }
        }
    }

    @Override
    public void onDeviceLost(BluetoothDevice device) {
        Log.e(TAG, "onDeviceLost");
        synchronized (devices) {
            Device d = devices.get(device.getAddress());
            // Unknown addresses, including those cleared by stopDiscovery, are logged and ignored.
            if (d == null) {
                Log.d(TAG, "device not exist!");
                return;
            }
            devices.remove(device.getAddress());
            if (DeviceMatcher.deviceIsMatched(d, filters)) {
                discoveryListener.onDeviceLost(d);
            }
        }
    }

    @Override
    public void onDeviceUpdate(BluetoothDevice device, int rssi) {
        // Signal strength updates are only logged; nothing is stored or reported.
        Log.d(TAG, "onDeviceUpdate");
    }
}
