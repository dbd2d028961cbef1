package miui.upnp.typedef.error;

parcelable UpnpError;
