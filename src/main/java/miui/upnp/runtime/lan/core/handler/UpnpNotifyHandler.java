/*
 * Receives an event NOTIFY with its NT, NTS, SID and SEQ headers and its XML body.
 */
package miui.upnp.runtime.lan.core.handler;

import miui.upnp.runtime.lan.core.UpnpHttpConnection;

public interface UpnpNotifyHandler {
	public void onNotify(UpnpHttpConnection conn, String path, String nt, String nts, String sid, String seq, String body);
}
