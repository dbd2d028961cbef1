/*
 * Static factory that picks the Netty or Jetty implementation of UpnpHttp; the returned object
 * still needs initialize before its server or client is used.
 */
package miui.upnp.runtime.lan.core;

import miui.upnp.runtime.lan.core.impl.jetty.JettyHttp;
import miui.upnp.runtime.lan.core.impl.netty.NettyHttp;

public class UpnpHttpFactory {
	private UpnpHttpFactory() {
	}
	
	public static UpnpHttp create(UpnpHttpImplType type) {
		UpnpHttp http = null;
		switch(type) {
		case NETTY:
			http = new NettyHttp();
			break;
		case JETTY:
			http = new JettyHttp();
			break;
		}
		return http;
	}
}
