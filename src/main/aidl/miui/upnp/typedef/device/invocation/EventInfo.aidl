package miui.upnp.typedef.device.invocation;

parcelable EventInfo;
