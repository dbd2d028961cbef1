package miui.upnp.service.handler;

import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;

interface IActionListener {
    UpnpError onAction(inout ActionInfo action);
}
