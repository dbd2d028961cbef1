/*
 * The same ActionInfo carries the request in and the OUT values back, and a failure surfaces as
 * UpnpException.
 */
package miui.upnp.runtime;

import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.exception.UpnpException;

/**
 * Invokes a remote action and writes its OUT values into the ActionInfo.
 */
public interface UpnpInvoker
{
    void invoke(ActionInfo actionInfo) throws UpnpException;
}
