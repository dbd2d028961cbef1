/*
 * Incoming action calls of a registered device reach onAction of the handler passed to
 * UpnpRegistrar.register.
 */
package miui.upnp.runtime;

import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;

/**
 * Answers an action of a hosted device: fills the OUT values and returns the result.
 */
public interface UpnpActionHandler
{
    UpnpError onAction(ActionInfo actionInfo);
}
