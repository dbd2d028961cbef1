/*
 * Callback that receives one complete HTTP request together with the Netty channel context it
 * arrived on.
 */
package miui.upnp.runtime.lan.core.impl.netty.http.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

public interface HttpRequestHandler {
    void onHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request);
}
