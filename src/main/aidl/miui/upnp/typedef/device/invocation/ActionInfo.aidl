package miui.upnp.typedef.device.invocation;

parcelable ActionInfo;
