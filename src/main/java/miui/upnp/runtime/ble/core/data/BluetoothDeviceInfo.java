/*
 * Holds a scanned device's ID, its BluetoothDevice and its capability flags. It has no setters, so
 * the constructor sets every value; the no-argument constructor leaves all three null.
 */
package miui.upnp.runtime.ble.core.data;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceInfo {
    private String mDeviceId;
    private BluetoothDevice mBtDevice;
    private CapabilityData mCapability;

    public BluetoothDeviceInfo() {
    }

    public BluetoothDeviceInfo(String deviceId, BluetoothDevice btDevice,
                               CapabilityData capability) {
        mDeviceId = deviceId;
        mBtDevice = btDevice;
        mCapability = capability;
    }

    public CapabilityData getCapability() {
        return mCapability;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public BluetoothDevice getRemoteDevice() {
        return mBtDevice;
    }
}
