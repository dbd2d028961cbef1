/*
 * Incoming side of the UPnP HTTP layer. One handler is registered per request kind (GET, SOAP
 * POST, SUBSCRIBE, UNSUBSCRIBE, NOTIFY), then the server is started and stopped. It reports the
 * port it listens on so callers can build URLs that point back to it.
 */
package miui.upnp.runtime.lan.core;

import miui.upnp.runtime.lan.core.handler.UpnpGetHandler;
import miui.upnp.runtime.lan.core.handler.UpnpNotifyHandler;
import miui.upnp.runtime.lan.core.handler.UpnpPostHandler;
import miui.upnp.runtime.lan.core.handler.UpnpSubscribeHandler;
import miui.upnp.runtime.lan.core.handler.UpnpUnsubscribeHandler;
import miui.upnp.typedef.exception.UpnpException;

public interface UpnpHttpServer {
	public void registerHandler(UpnpGetHandler handler);
	public void registerHandler(UpnpPostHandler handler);
	public void registerHandler(UpnpSubscribeHandler handler);
	public void registerHandler(UpnpUnsubscribeHandler handler);
	public void registerHandler(UpnpNotifyHandler handler);
	public void start() throws UpnpException;
	public void stop() throws UpnpException;
	public int getListeningPort();
}
