/*
 * Finds nearby BLE advertisers that carry Mi service data with the UPnP product ID, and reports
 * each one to a listener with its address and capability flags. The constructor picks one of two
 * scan paths by SDK level: a filtered BluetoothLeScanner scan on Lollipop and later, or the
 * adapter's unfiltered startLeScan before that. Both callbacks feed raw advertisement bytes into
 * onScannedResult, which parses, filters and forwards them. Set the listener before start(),
 * because results that arrive without one are dropped; stop() needs the same callback objects that
 * start() registered.
 */
package miui.upnp.runtime.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.core.data.AdvertiseHelper;
import miui.upnp.runtime.ble.core.data.BleUuid;
import miui.upnp.runtime.ble.core.data.CapabilityData;
import miui.upnp.runtime.ble.core.data.MiServiceData;
import miui.upnp.runtime.ble.core.data.ScanRecord;

public class UpnpBleDeviceScanner {
    private static final String TAG = "ble.BleScanner";

    /**
     * Serves both as the scan-filter key and as the key for pulling service data out of each
     * parsed record.
     */
    private static final ParcelUuid MI_SERVICE_UUID =
            new ParcelUuid(BleUuid.SERVICE_MI_SERVICE);

    /**
     * Only filled on the Lollipop path; the same list is passed to every startScan call.
     */
    private List<ScanFilter> mScanFilters = new ArrayList<>();

    private volatile boolean mIsScanning = false;

    /**
     * Null until setScannedDeviceListener is called.
     */
    private OnScannedDeviceListener mScannedDeviceListener = null;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null when the adapter returns no scanner; startDiscovery fetches it again lazily.
     */
    private BluetoothLeScanner mLeScanner;

    // callbacks for case Android L/LL
    private ScanCallback mScanCallbackLL;
    // callbacks for case Android KitKat
    private BluetoothAdapter.LeScanCallback mScanCallbackKK;

    public UpnpBleDeviceScanner(Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (supportLeScanner()) {
            mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            // Per ScanFilter rules, only advertisement bytes whose mask bits are set must match
            // the filter bytes, so the platform drops other advertisers before they reach the
            // callback.
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceData(MI_SERVICE_UUID,
                            AdvertiseHelper.UPNP_DEVICE_FILETER,
                            AdvertiseHelper.UPNP_DEVICE_MASK)
                    .build();
            mScanFilters.add(scanFilter);

            // Kept in a field because stopScan only stops a scan when it gets the same callback
            // instance that startScan received.
            mScanCallbackLL = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Logger.d(TAG, "onScanResult() called with: " + "callbackType = [" + callbackType + "], result = [" + result + "]");

                    // Each result is reduced to device, RSSI and raw record bytes, so both API
                    // paths share one parser.
                    onScannedResult(result.getDevice(),
                            result.getRssi(),
                            result.getScanRecord().getBytes());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    Logger.d(TAG, "onBatchScanResults() called with: " + "results = [" + results.size() + "]");

                    for (ScanResult result : results) {
                        onScannedResult(result.getDevice(),
                                result.getRssi(),
                                result.getScanRecord().getBytes());
                    }
                }
            };
        } else {
            // This path has no filter, so every nearby advertisement reaches onScannedResult and
            // only its product-ID check screens them.
            mScanCallbackKK = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    onScannedResult(device, rssi, scanRecord);
                }
            };
        }
    }

    public void initialize() {
    }

    public void destroy() {
    }

    public void setScannedDeviceListener(OnScannedDeviceListener listener) {
        mScannedDeviceListener = listener;
    }

    /**
     * If Bluetooth is off, startDiscovery returns without scanning, and start() must be called
     * again after it turns on.
     */
    public void start() {
        mIsScanning = true;
        startDiscovery();
    }

    public void stop() {
        mIsScanning = false;
        stopDiscovery();
    }

    private void startDiscovery() {
        // Neither scan API is used while the adapter is disabled; the call only logs a warning.
        if (!mBluetoothAdapter.isEnabled()) {
            Logger.w(TAG, "Bluetooth is off.");
            return;
        }

        // Exceptions from the platform scan calls are caught and logged, so start() does not throw
        // because of them.
        try {
            if (supportLeScanner()) {
                // The adapter has no LE scanner while Bluetooth is off, as at construction.
                if (mLeScanner == null) {
                    mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                if (mLeScanner == null) {
                    Logger.e(TAG, "mLeScanner is null, bluetooth is off?");
                } else {
                    // Low-power mode scans less often, so devices may take longer to appear.
                    ScanSettings scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                            .build();
                    mLeScanner.startScan(mScanFilters, scanSettings, mScanCallbackLL);
                }
            } else {
                mBluetoothAdapter.startLeScan(mScanCallbackKK);
            }
        } catch (Exception e) {
            Log.e(TAG, "stopDiscovery: ", e);
        }
    }

    private void stopDiscovery() {
        // With Bluetooth off, no stop call is made.
        if (!mBluetoothAdapter.isEnabled()) {
            Logger.w(TAG, "Bluetooth is off.");
            return;
        }

        try {
            if (supportLeScanner()) {
                if (mLeScanner == null) {
                    Logger.e(TAG, "mLeScanner is null, bluetooth is off?");
                } else {
                    mLeScanner.stopScan(mScanCallbackLL);
                }
            } else {
                mBluetoothAdapter.stopLeScan(mScanCallbackKK);
            }
        } catch (Exception e) {
            Log.e(TAG, "stopDiscovery: ", e);
        }
    }

    /**
     * Steps are: parse the raw bytes, take the Mi service data, reject other product IDs, read the
     * address and capabilities, then notify. Any failed step logs and returns without notifying.
     */
    private void onScannedResult(BluetoothDevice device, int rssi, byte[] advData) {
        if (mScannedDeviceListener == null) {
            Logger.w(TAG, "onScannedResult: mScannedDeviceListener is null");
            return;
        }

        ScanRecord scanRecord = ScanRecord.parseFromBytes(advData);
        if (scanRecord == null) {
            Logger.w(TAG, "onScannedResult: ScanRecord is null");
            return;
        }

        byte[] miSrvData = scanRecord.getServiceData(MI_SERVICE_UUID);
        if (miSrvData == null) {
            Logger.w(TAG, "onScannedResult: Mi Service Data is null");
            return;
        }
        MiServiceData miServiceData = new MiServiceData(miSrvData);
        // Needed mainly on the pre-Lollipop path, whose scan has no filter.
        if (miServiceData.getProductID() != AdvertiseHelper.UPNP_PRODUCT_ID) {
            Logger.w(TAG, "onScannedResult: not a UPnP product: " + miServiceData.getProductID());
            return;
        }

        String btAddress = miServiceData.getMacAddress();
        byte[] manuData = miServiceData.getManufactureData();
        // Capability flags come from the service data's manufacture bytes; null bytes give no
        // flags.
        CapabilityData capabilityData = new CapabilityData(manuData);

        // When the advertised address equals DUMMY_MAC_ADDRESS, the scanned device's own address
        // is used as the ID instead, and the UPnP-over-BT flag is cleared.
        if (AdvertiseHelper.DUMMY_MAC_ADDRESS.equals(btAddress)) {
            btAddress = device.getAddress();
            capabilityData.setCapability(CapabilityData.CAPABILITY_UPNP_BT, false);
        }

        // The device ID is the address chosen above.
        String deviceId = btAddress;
        mScannedDeviceListener.onDeviceFound(deviceId, device, capabilityData);
    }

    /**
     * Chooses the Lollipop scanner API (SDK 21 and later) or the older adapter callback.
     */
    private static boolean supportLeScanner() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public interface OnScannedDeviceListener {
        void onDeviceFound(String address, BluetoothDevice device, CapabilityData capabilityData);

        void onDeviceLost(String deviceId);
    }
}
