/*
 * Carries one subscribe or unsubscribe request for SubscriptionWorker. The three-argument
 * constructor builds a SUBSCRIBE job with the subscription info, an ISubscribeCompletionHandler
 * and the event listener. The two-argument one builds an UNSUBSCRIBE job with the info and a plain
 * ICompletionHandler. The two handler kinds sit in separate fields because the worker reports
 * subscribe success with the SubscriptionInfo and unsubscribe success with no argument.
 */
package miui.upnp.service.controlpoint.worker.job;

import miui.upnp.service.handler.ICompletionHandler;
import miui.upnp.service.handler.IEventListener;
import miui.upnp.service.handler.ISubscribeCompletionHandler;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.utils.worker.Job;

/**
 * 事件订阅
 */
public class JobSubscription extends Job {

    /**
     * Its serviceId is the key of the worker's listener map, and its discovery types choose the
     * subscriber.
     */
    private SubscriptionInfo info;
    private ISubscribeCompletionHandler subscribeHandler;
    private ICompletionHandler unsubscribeHandler;
    private IEventListener listener;
    private Type type;

    public JobSubscription(SubscriptionInfo info, ISubscribeCompletionHandler handler, IEventListener listener) {
        setType(Type.SUBSCRIBE);
        setSubscriptionInfo(info);
        setSubscribeHandler(handler);
        setListener(listener);
    }

    /**
     * Leaves subscribeHandler and listener null; the unsubscribe path of the worker reads only the
     * info and unsubscribeHandler.
     */
    public JobSubscription(SubscriptionInfo info, ICompletionHandler handler) {
        setType(Type.UNSUBSCRIBE);
        setSubscriptionInfo(info);
        setUnsubscribeHandler(handler);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public SubscriptionInfo getSubscriptionInfo() {
        return info;
    }

    public void setSubscriptionInfo(SubscriptionInfo info) {
        this.info = info;
    }

    public ISubscribeCompletionHandler getSubscribeHandler() {
        return subscribeHandler;
    }

    public void setSubscribeHandler(ISubscribeCompletionHandler subscribeHandler) {
        this.subscribeHandler = subscribeHandler;
    }

    public ICompletionHandler getUnsubscribeHandler() {
        return unsubscribeHandler;
    }

    public void setUnsubscribeHandler(ICompletionHandler unsubscribeHandler) {
        this.unsubscribeHandler = unsubscribeHandler;
    }

    public IEventListener getListener() {
        return listener;
    }

    public void setListener(IEventListener listener) {
        this.listener = listener;
    }

    public enum Type {
        SUBSCRIBE, UNSUBSCRIBE
    }
}
