package miui.upnp.typedef.deviceupdate;

parcelable DeviceUpdate;
