/*
 * Netty inbound handler that turns channel activation, deactivation and each aggregated
 * FullHttpResponse into calls on an HttpClientListener.
 */
package miui.upnp.runtime.lan.core.impl.netty.http.client;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;

/**
 * Sharable, so one instance may sit in several channel pipelines at once; it keeps no per-channel
 * state.
 */
@ChannelHandler.Sharable
public class HttpClientHandler extends SimpleChannelInboundHandler<FullHttpResponse> {
    private HttpClientListener listener;

    public HttpClientHandler(HttpClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        listener.onConnected();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        listener.onDisconnected();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) throws Exception {
        // The body is copied out because SimpleChannelInboundHandler releases the message after
        // this method returns.
        listener.onHttpResponse(ctx, msg, getBytes(msg.content()));
    }

    private byte[] getBytes(ByteBuf buf) {
        byte[] result = null;

        if (buf == null) {
            result = null;
        } else {
            result = new byte[buf.readableBytes()];
            // Reading at an explicit index copies the bytes without moving the buffer's reader
            // index.
            buf.getBytes(buf.readerIndex(), result);
        }

        return result;
    }
}
