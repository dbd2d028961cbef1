/*
 * Callbacks from the Netty client handler to HttpClient for connection state and each received
 * response with its body bytes.
 */
package miui.upnp.runtime.lan.core.impl.netty.http.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponse;

public interface HttpClientListener {

    public void onConnected();

    public void onDisconnected();

    public void onHttpResponse(ChannelHandlerContext ctx, HttpResponse response, byte[] buffer);
}
