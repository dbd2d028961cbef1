/*
 * Shares one set of scanners among many named scan sessions and fans their results out to every
 * session's listener. Sessions are keyed by caller name. Every startScan starts all scanners with
 * this object as their listener, and only removing the last session stops them and empties the
 * device cache. Found devices are cached in one bucket per discovery type, chosen by the device's
 * first type. A device already held under another type is reported as a DeviceUpdate instead of a
 * fresh found or lost event.
 */
package miui.upnp.service.controlpoint.manager;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.upnp.runtime.UpnpScanner;
import miui.upnp.service.controlpoint.factory.UpnpScannerFactory;
import miui.upnp.service.handler.IScanListener;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.deviceupdate.DeviceUpdate;
import miui.upnp.typedef.deviceupdate.DeviceUpdateType;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

public class UpnpScannerManager implements UpnpScanner.Listener {
    private static final String TAG = UpnpScannerManager.class.getSimpleName();

    //==============================================================================

    private final Map<String, IScanListener> scanListeners;
    private final ArrayList<UpnpScanner> scanners;
    /**
     * Maps discovery type to device id to device; every type passed to addScanner gets a bucket,
     * even when no scanner exists for it.
     */
    private final Map<DiscoveryType, Map<String, Device>> devices;

    public UpnpScannerManager() {
        scanListeners = new HashMap<>();
        scanners = new ArrayList<>();
        devices = new HashMap<>();

        addScanner(DiscoveryType.LOCAL);
        addScanner(DiscoveryType.LAN);
        addScanner(DiscoveryType.BLE);
    }

    public UpnpError startScan(String name, List<Urn> targets, IScanListener listener) {
        Log.d(TAG, "startScan: " + name);
        UpnpError ret = UpnpError.OK;

        synchronized (scanListeners) {
            // A name may hold only one session; a second start from it returns INVALID_OPERATION
            // and leaves the existing listener in place.
            if (scanListeners.containsKey(name)) {
                Log.d(TAG, "scanListeners contains: " + name);

                ret = UpnpError.INVALID_OPERATION;
                return ret;
            } else {
                scanListeners.put(name, listener);
            }
        }

        //case 0: notify to already found devices
        synchronized (devices) {
            // Replays every cached device to the new listener so it also sees devices found before
            // it joined; a RemoteException is logged and the loop goes on.
            for (Map<String, Device> bucket : devices.values()) {
                for (Device device : bucket.values()) {
                    try {
                        listener.onDeviceFound(device);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //case 1: start all scanner
        for (UpnpScanner scanner : scanners) {
            // Scanners are started on every startScan, not just the first, each time with that
            // caller's targets; a scanner that throws is logged and the rest still start.
            try {
                scanner.startScan(targets, this);
            } catch (UpnpException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public UpnpError stopScan(String name) {
        Log.d(TAG, "stopScan: " + name);
        UpnpError ret = UpnpError.OK;
        boolean last = false;

        synchronized (scanListeners) {
            if (scanListeners.containsKey(name)) {
                scanListeners.remove(name);
                // last is true only when this removal empties the map; an unknown name leaves it
                // false, so nothing is stopped.
                last = scanListeners.isEmpty();
            } else {
                Log.d(TAG, "scanListeners dos not contains: " + name);

                ret = UpnpError.INVALID_OPERATION;
            }
        }

        //case 0: stop all scanner, only if the caller was the last one scanning
        if (last) {
            for (UpnpScanner scanner : scanners) {
                try {
                    scanner.stopScan();
                } catch (UpnpException e) {
                    e.printStackTrace();
                }
            }
        }

        //case 1: clear all scanned devices, only when the scanners stop
        if (last) {
            // The cache is cleared only together with stopping the scanners, so a scan started
            // afterwards begins with no known devices.
            synchronized (devices) {
                for (Map<String, Device> bucket : devices.values()) {
                    bucket.clear();
                }
            }
        }

        return ret;
    }

    private void addScanner(DiscoveryType type) {
        // The bucket is created before the factory is asked, so the type has a cache entry even
        // when getScanner returns null.
        devices.put(type, new HashMap<>());
        UpnpScanner scanner = UpnpScannerFactory.getScanner(type);
        if (scanner != null) {
            scanners.add(scanner);
        }
    }

    /**
     * Example: d1 first seen over LAN is reported with onDeviceFound and cached under LAN; when
     * BLE then reports d1, the LAN bucket already holds it, so listeners get a DEVICE_FOUND update
     * with type BLE, and d1 is cached under BLE too.
     */
    @Override
    public void onDeviceFound(Device device) {
        //a: notify device found
        boolean isFound = false;
        synchronized (devices) {
            for (Map<String, Device> bucket : devices.values()) {
                // Matches by device id across all buckets, so a device already held under any type
                // counts as known.
                if (bucket.containsKey(device.getDeviceId())) {
                    isFound = true;
                    break;
                }
            }
        }

        if (isFound) {
            synchronized (scanListeners) {
                DeviceUpdate update = new DeviceUpdate();
                update.setDeviceId(device.getDeviceId());
                update.setDiscoveryType(device.getDiscoveryTypes().get(0));
                update.addType(DeviceUpdateType.DEVICE_FOUND);
                for (IScanListener listener : scanListeners.values()) {
                    try {
                        listener.onDeviceUpdate(update);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            synchronized (scanListeners) {
                for (IScanListener listener : scanListeners.values()) {
                    try {
                        listener.onDeviceFound(device);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //b: cache it
        synchronized (devices) {
            // Cached under its first discovery type only, replacing any earlier entry with the
            // same id in that bucket.
            DiscoveryType type = device.getDiscoveryTypes().get(0);

            Map<String, Device> bucket = devices.get(type);
            bucket.put(device.getDeviceId(), device);
        }
    }

    @Override
    public void onDeviceLost(Device device) {
        //a: remove from already found devices
        synchronized (devices) {
            // Removal comes before the presence check, so the check below asks whether any other
            // type still holds the device.
            DiscoveryType type = device.getDiscoveryTypes().get(0);

            Map<String, Device> bucket = devices.get(type);
            bucket.remove(device.getDeviceId());
        }

        //b: notify device lost
        boolean isFound = false;
        synchronized (devices) {
            for (Map<String, Device> bucket : devices.values()) {
                if (bucket.containsKey(device.getDeviceId())) {
                    isFound = true;
                    break;
                }
            }
        }

        // Continuing the example: LAN losing d1 leaves it under BLE, which gives a DEVICE_LOST
        // update with type LAN; BLE then losing it leaves no bucket holding it, so listeners get
        // onDeviceLost.
        if (isFound) {
            synchronized (scanListeners) {
                DeviceUpdate update = new DeviceUpdate();
                update.setDeviceId(device.getDeviceId());
                update.setDiscoveryType(device.getDiscoveryTypes().get(0));
                update.addType(DeviceUpdateType.DEVICE_LOST);
                for (IScanListener listener : scanListeners.values()) {
                    try {
                        listener.onDeviceUpdate(update);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            synchronized (scanListeners) {
                for (IScanListener listener : scanListeners.values()) {
                    try {
                        listener.onDeviceLost(device);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
