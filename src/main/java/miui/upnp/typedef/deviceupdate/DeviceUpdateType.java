/*
 * The kinds of change a DeviceUpdate lists for a device.
 */
package miui.upnp.typedef.deviceupdate;

public enum DeviceUpdateType {
    DEVICE_FOUND,
    DEVICE_LOST,
}
