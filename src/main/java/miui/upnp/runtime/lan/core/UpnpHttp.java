/*
 * Bundles an HTTP server and client behind one initialize and destroy lifecycle.
 */
package miui.upnp.runtime.lan.core;

import android.content.Context;

public interface UpnpHttp {
	public UpnpHttpServer getServer();
	public UpnpHttpClient getClient();
	public void initialize(Context context);
	public void destroy();
}
