package miui.upnp.service.handler;

import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.error.UpnpError;

oneway interface ISubscribeCompletionHandler {
    void onSucceed(in SubscriptionInfo subscriptionInfo);
    void onFailed(in UpnpError error);
}
