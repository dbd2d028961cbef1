package miui.upnp.service.handler;

import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.deviceupdate.DeviceUpdate;

oneway interface IScanListener {
    void onDeviceFound(in Device device);
    void onDeviceLost(in Device device);
    void onDeviceUpdate(in DeviceUpdate update);
}
