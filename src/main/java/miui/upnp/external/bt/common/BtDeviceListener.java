package miui.upnp.external.bt.common;

import android.bluetooth.BluetoothDevice;

/**
 * Bt设备监听器.
 */

public interface BtDeviceListener {
    /**
     * 发现设备时触发.
     *
     * @param device getName ：得到蓝牙设备名称
     *               getAddress ：获取到蓝牙的地址
     * @param rssi getRssi ：获取到蓝牙信号
     * @param capabilities 设备能力
     * @param name 用户的名字
     * @param id deviceId
     */
    void onDeviceFound(BluetoothDevice device, int rssi, DeviceCapabilities capabilities, String name, String id);

    /**
     * 设备更新时触发.
     *
     * @param device getName ：得到蓝牙设备名称
     *               getAddress ：获取到蓝牙的地址
     * @param rssi getRssi ：获取到蓝牙信号
     */
    void onDeviceUpdate(BluetoothDevice device, int rssi);

    /**
     * 设备丢失时触发.
     *
     * @param device getName ：得到蓝牙设备名称
     *               getAddress ：获取到蓝牙的地址
     */
    void onDeviceLost(BluetoothDevice device);
}
