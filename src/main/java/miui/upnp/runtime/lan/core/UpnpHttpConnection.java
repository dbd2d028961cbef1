/*
 * Reply side of one incoming request, letting handlers answer with a body, a file, an error status
 * or subscription headers.
 */
package miui.upnp.runtime.lan.core;

import miui.upnp.typedef.error.UpnpError;

public interface UpnpHttpConnection {
	public void sendFile(String file);
	public void sendResponse(String body);
	public void sendResponse(UpnpError error);
	public void sendResponse(UpnpError error, String info);
	public void sendResponse(String sid, String timeout);
}
