/*
 * Handles a SOAP action POST, given the Soapaction header and request body.
 */
package miui.upnp.runtime.lan.core.handler;

import miui.upnp.runtime.lan.core.UpnpHttpConnection;

public interface UpnpPostHandler {
	public void onPost(UpnpHttpConnection conn, String path, String soapAction, String body);
}
