/*
 * Serves a GET for the given request path through the connection.
 */
package miui.upnp.runtime.lan.core.handler;

import miui.upnp.runtime.lan.core.UpnpHttpConnection;

public interface UpnpGetHandler {
	public void onGet(UpnpHttpConnection conn, String path);
}
