/*
 * Callback receiving each decoded HTTP response with the datagram's sender address.
 */
package miui.upnp.runtime.lan.registry.udp;

import io.netty.handler.codec.http.HttpResponse;

import java.net.InetSocketAddress;

public interface UdpHttpResponseListener {
    void onHttpResponse(InetSocketAddress sender, HttpResponse response);
}
