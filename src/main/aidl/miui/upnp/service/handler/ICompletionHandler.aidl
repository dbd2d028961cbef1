package miui.upnp.service.handler;

import miui.upnp.typedef.error.UpnpError;

oneway interface ICompletionHandler {
    void onSucceed();
    void onFailed(in UpnpError error);
}
