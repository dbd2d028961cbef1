/*
 * register and unregister take the same Device, and a failure of either is reported as
 * UpnpException.
 */
package miui.upnp.runtime;

import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.exception.UpnpException;

/**
 * Hosts a device; its actions go to the handler.
 */
public interface UpnpRegistrar
{
    void register(Device device, UpnpActionHandler handler) throws UpnpException;

    void unregister(Device device) throws UpnpException;
}
