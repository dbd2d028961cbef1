/*
 * Two entry points: one sends the changes held in an EventInfo, the other takes a whole Service.
 * Both throw UpnpException on failure.
 */
package miui.upnp.runtime;

import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.exception.UpnpException;

/**
 * Sends the events of a hosted service to its subscribers.
 */
public interface UpnpPublisher
{
    void sendEvents(EventInfo eventInfo) throws UpnpException;

    void sendEvents(Service service) throws UpnpException;
}
