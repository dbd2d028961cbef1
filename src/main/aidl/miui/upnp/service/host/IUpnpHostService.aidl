package miui.upnp.service.host;

import miui.upnp.service.handler.IActionListener;
import miui.upnp.service.handler.ICompletionHandler;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.invocation.EventInfo;

interface IUpnpHostService {
    void start();
    void stop();
    void register(in Device device, ICompletionHandler handler, IActionListener listener);
    void unregister(in Device device, ICompletionHandler handler);
    void sendEvents(in EventInfo eventInfo);
}
