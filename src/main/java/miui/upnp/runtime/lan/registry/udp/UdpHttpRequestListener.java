/*
 * Callback receiving each decoded HTTP request with the datagram's sender address.
 */
package miui.upnp.runtime.lan.registry.udp;

import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;

public interface UdpHttpRequestListener {
    void onHttpRequest(InetSocketAddress sender, HttpRequest request);
}
