package miui.upnp.typedef.device.urn;

parcelable Urn;
