/*
 * Each accepted channel gets codec, aggregator, a close interceptor and an inbound adapter, in
 * that order. Because the interceptor sits before the adapter, a close that the handler issues
 * from its context passes through the interceptor on its way out.
 */
package miui.upnp.runtime.lan.core.impl.netty.http.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

/**
 * Decodes each request whole and hands it to the handler, which only writes its reply. The reply
 * is flushed after the read, or before the handler closes the connection.
 */
public class HttpServerInitializer extends ChannelInitializer<SocketChannel> {
    /**
     * 1024 * 200 = 204800 bytes, the most content the aggregator joins into one FullHttpRequest.
     */
    private static final int MAX_CONTENT_LENGTH = 1024 * 200;

    private HttpRequestHandler handler;

    public HttpServerInitializer(HttpRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT_LENGTH));
        ch.pipeline().addLast(new ChannelOutboundHandlerAdapter() {
            @Override
            public void close(ChannelHandlerContext ctx, ChannelPromise promise) {
                // Flushing before closing sends any reply the handler wrote but never flushed;
                // closing first would drop it.
                ctx.flush();
                ctx.close(promise);
            }
        });
        ch.pipeline().addLast(new SimpleChannelInboundHandler<FullHttpRequest>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
                // The handler only writes, and the flush waits for channelReadComplete.
                // SimpleChannelInboundHandler releases the request after this returns, so the
                // handler must retain it to use it later.
                handler.onHttpRequest(ctx, request);
            }

            @Override
            public void channelReadComplete(ChannelHandlerContext ctx) {
                // One flush per read batch sends every reply written while that batch was handled.
                ctx.flush();
            }
        });
    }
}
