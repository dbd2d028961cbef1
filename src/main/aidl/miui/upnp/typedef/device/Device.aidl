package miui.upnp.typedef.device;

parcelable Device;
