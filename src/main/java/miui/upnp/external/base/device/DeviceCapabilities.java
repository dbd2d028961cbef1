package miui.upnp.external.base.device;

/**
 * What a device offers, as the one byte that an access point's SSID carries: the same bits as a
 * Bluetooth peer's capabilities.
 */
public class DeviceCapabilities extends miui.upnp.external.bt.common.DeviceCapabilities {
}
