/*
 * Handles an UNSUBSCRIBE that names the subscription to drop by its SID.
 */
package miui.upnp.runtime.lan.core.handler;

import miui.upnp.runtime.lan.core.UpnpHttpConnection;

public interface UpnpUnsubscribeHandler {
	public void onUnsubscribe(UpnpHttpConnection conn, String path, String sid);
}
