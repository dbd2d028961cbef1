package miui.upnp.service.controlpoint;

import miui.upnp.service.handler.ICompletionHandler;
import miui.upnp.service.handler.IEventListener;
import miui.upnp.service.handler.IInvokeCompletionHandler;
import miui.upnp.service.handler.IScanListener;
import miui.upnp.service.handler.ISubscribeCompletionHandler;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.device.urn.Urn;

interface IUpnpControlPointService {
    void start();
    void stop();
    void startScan(in List<Urn> targets, ICompletionHandler handler, IScanListener listener);
    void stopScan(ICompletionHandler handler);
    void invoke(in ActionInfo actionInfo, IInvokeCompletionHandler handler);
    void subscribe(in SubscriptionInfo subscriptionInfo, ISubscribeCompletionHandler handler, IEventListener listener);
    void unsubscribe(in SubscriptionInfo subscriptionInfo, ICompletionHandler handler);
}
