/*
 * Jetty-backed UpnpHttp that owns one server and one client, created together in initialize and
 * released together in destroy. The getters return null before initialize and after destroy.
 */
package miui.upnp.runtime.lan.core.impl.jetty;

import android.content.Context;

import miui.upnp.runtime.lan.core.UpnpHttp;
import miui.upnp.runtime.lan.core.UpnpHttpClient;
import miui.upnp.runtime.lan.core.UpnpHttpServer;
import miui.upnp.typedef.exception.UpnpException;

public class JettyHttp implements UpnpHttp {
	private JettyHttpServer server;
	private JettyHttpClient client;
	
	@Override
	public void initialize(Context ctx) {
		server = new JettyHttpServer();
		client = new JettyHttpClient();
	}

	@Override
	public void destroy() {
		// If server.stop throws, client.close is skipped, but both fields are still cleared below.
		try {
			server.stop();
			client.close();
		} catch (UpnpException e) {
			e.printStackTrace();
		}
		server = null;
		client = null;
   }

	@Override
	public UpnpHttpServer getServer() {
		return server;
	}

	@Override
	public UpnpHttpClient getClient() {
		return client;
	}
}
