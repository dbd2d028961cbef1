package miui.upnp.typedef.device;

parcelable PropertyChanged;
