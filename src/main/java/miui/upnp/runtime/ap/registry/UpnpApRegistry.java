/*
 * Links Wi-Fi AP scanning to UPnP discovery. startScan makes this object the scanner's listener.
 * For each MIDROP_V2 SSID found, it builds a Device over Btxmp, caches it by the SSID address, and
 * reports it if it matches the filters. Losing that AP removes the entry and reports the loss.
 * register and unregister start and stop this device's own AP advertisement. initialize must
 * supply btxmp before any AP is found, because the device fetch uses it.
 */
package miui.upnp.runtime.ap.registry;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.upnp.external.base.device.DeviceCapabilities;
import miui.upnp.external.base.device.DeviceInfo;
import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.external.wifi.ap.WifiAp;
import miui.upnp.external.wifi.ap.WifiApScanner;
import miui.upnp.external.wifi.ap.impl.WifiApImpl;
import miui.upnp.external.wifi.ap.impl.WifiApScannerImpl;
import miui.upnp.external.wifi.ap.ssid.CustomSsid;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.match.DeviceMatcher;
import miui.upnp.typedef.device.urn.Urn;

public class UpnpApRegistry implements WifiApScanner.Listener {
    private static final String TAG = UpnpApRegistry.class.getSimpleName();
    /**
     * Keyed by the SSID address exactly as reported. Its monitor also guards scanListener against
     * stopScan.
     */
    private final Map<String, Device> devices = new HashMap<>();
    private Btxmp btxmp;
    private WifiApScanner scanner;
    private WifiAp ap;
    private UpnpScanner.Listener scanListener;
    private List<Urn> filters;
    /**
     * Reflects only the last register or unregister call. isRegistered ignores its argument.
     */
    private boolean started;

    public UpnpApRegistry(Context context) {
        ap = new WifiApImpl(context);
        scanner = new WifiApScannerImpl(context);
    }

    public void initialize(Btxmp btxmp) {
        this.btxmp = btxmp;
    }

    public void destroy() {
        stop();
        btxmp = null;
    }

    public void start() {
        Log.d(TAG, "start");
    }

    public void stop() {
        Log.d(TAG, "stop");
        stopScan();
    }

    public void startScan(List<Urn> urns, UpnpScanner.Listener listener) {
        // These fields are set without the devices monitor and stay in use until stopScan.
        filters = urns;
        scanListener = listener;
        scanner.start(this);
    }

    public void stopScan() {
        scanner.stop();
        // Clearing the cache means every AP is reported as found again after a restart. No
        // onDeviceLost is sent for the cleared devices, and a fetch still running is dropped.
        synchronized (devices) {
            devices.clear();
            scanListener = null;
        }
    }

    public void register(Device device) {
        Log.d(TAG, "register");
        // The advertised SSID is built from the local Bluetooth adapter address and capabilities
        // marked visible to everyone with file store. The device argument is not used.
        String address = BluetoothAdapter.getDefaultAdapter().getAddress();
        DeviceCapabilities info = new DeviceCapabilities();
        info.setVisibleEveryOne(true);
        info.setFileStore(true);
        CustomSsid ssid = CustomSsid.createMidropV2(address, info, (byte) 0);
        ap.doStart(ssid);
        started = true;
    }

    public void unregister(Device device) {
        Log.d(TAG, "unregister");
        ap.doStop();
        started = false;
    }

    public boolean isRegistered(Device device) {
        return started;
    }

    @Override
    public void onApFound(CustomSsid ssid) {
        if (ssid.getType() == DeviceInfo.Type.MIDROP_V2) {
            synchronized (devices) {
                if (devices.containsKey(ssid.getAddress())) {
                    Log.d(TAG, "device already exist!");
                    return;
                }
            }
            // The fetch blocks on IQ replies, so it runs outside the monitor. Two callbacks for
            // the same address can therefore both fetch, and the later put wins. The client lookup
            // uses the upper-cased address, while the cache keeps the raw one.
            Device device = UpnpApDeviceFactory.create(btxmp, ssid.getAddress().toUpperCase());
            if (device == null) {
                Log.d(TAG, "UpnpBtDeviceFactory.create failed!");
            } else {
                synchronized (devices) {
                    // Re-checked after the fetch, so a stopScan that ran meanwhile causes the
                    // fetched device to be dropped.
                    if (scanListener == null) {
                        Log.d(TAG, "scan stopped");
                        return;
                    }
                    // Cached even when the filters do not match, so the same AP is not fetched
                    // again and a later onApLost still removes it.
                    devices.put(ssid.getAddress(), device);
                    if (DeviceMatcher.deviceIsMatched(device, filters)) {
                        scanListener.onDeviceFound(device);
                    }
                }
            }
        }
    }

    @Override
    public void onApLost(CustomSsid ssid) {
        if (ssid.getType() == DeviceInfo.Type.MIDROP_V2) {
            synchronized (devices) {
                Device device = devices.get(ssid.getAddress());
                if (device == null) {
                    Log.d(TAG, "device not exist!");
                } else {
                    devices.remove(ssid.getAddress());
                    if (DeviceMatcher.deviceIsMatched(device, filters)) {
                        // An entry is only put while scanListener is non-null, and stopScan clears
                        // the map and the listener together. So a device found here comes with the
                        // listener that was set when it was cached.
                        scanListener.onDeviceLost(device);
                    }
                }
            }
        }
    }
}
