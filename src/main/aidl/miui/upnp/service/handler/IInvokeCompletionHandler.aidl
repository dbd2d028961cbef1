package miui.upnp.service.handler;

import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;

oneway interface IInvokeCompletionHandler {
    void onSucceed(in ActionInfo actionInfo);
    void onFailed(in UpnpError error);
}
