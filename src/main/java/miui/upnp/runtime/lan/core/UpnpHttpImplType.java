/*
 * Selects which HTTP stack UpnpHttpFactory builds.
 */
package miui.upnp.runtime.lan.core;

public enum UpnpHttpImplType {
	NETTY,
	JETTY
}
