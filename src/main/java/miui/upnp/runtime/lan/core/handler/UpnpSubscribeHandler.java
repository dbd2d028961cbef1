/*
 * Handles a SUBSCRIBE with its CALLBACK, NT and TIMEOUT headers, replying through the connection.
 */
package miui.upnp.runtime.lan.core.handler;

import miui.upnp.runtime.lan.core.UpnpHttpConnection;

public interface UpnpSubscribeHandler {
	public void onSubscribe(UpnpHttpConnection conn, String path, String callback, String nt, String timeout);
}
