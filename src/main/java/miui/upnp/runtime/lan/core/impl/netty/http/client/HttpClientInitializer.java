/*
 * Builds the pipeline of each client channel as codec, then aggregator, then the one handler made
 * from the listener, so the handler only ever sees whole responses.
 */
package miui.upnp.runtime.lan.core.impl.netty.http.client;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;

/**
 * Encodes requests, and joins each response into one FullHttpResponse for HttpClientHandler.
 */
public class HttpClientInitializer extends ChannelInitializer<SocketChannel> {
    /**
     * 1024 * 200 = 204800 bytes, the most content the aggregator joins into one response.
     */
    private static final int MAX_CONTENT_LENGTH = 1024 * 200;

    /**
     * Made once in the constructor; the same instance is added to every channel this initializer
     * sets up.
     */
    private HttpClientHandler handler;

    public HttpClientInitializer(HttpClientListener listener) {
        handler = new HttpClientHandler(listener);
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(MAX_CONTENT_LENGTH), handler);
    }
}
