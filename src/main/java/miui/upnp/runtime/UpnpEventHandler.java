/*
 * Given to UpnpSubscriber.subscribe. It gets each batch of changed properties per service id, and
 * a notice when the subscription lapses.
 */
package miui.upnp.runtime;

import java.util.List;

import miui.upnp.typedef.device.PropertyChanged;

/**
 * Receives the events of a subscribed service.
 */
public interface UpnpEventHandler
{
    void onEvent(String serviceId, List<PropertyChanged> properties);

    void onSubscriptionExpired(String serviceId);
}
