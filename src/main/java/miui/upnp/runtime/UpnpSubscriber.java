/*
 * Events for a subscription go to the handler passed with it, and unsubscribe takes a
 * SubscriptionInfo to end one.
 */
package miui.upnp.runtime;

import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.exception.UpnpException;

/**
 * Subscribes to the events of a remote service.
 */
public interface UpnpSubscriber
{
    void subscribe(SubscriptionInfo info, UpnpEventHandler handler) throws UpnpException;

    void unsubscribe(SubscriptionInfo info) throws UpnpException;
}
