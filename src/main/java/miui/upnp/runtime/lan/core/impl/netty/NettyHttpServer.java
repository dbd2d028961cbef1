/*
 * Receives complete HTTP requests from a Netty-based HttpServer and routes each one by method to
 * the UPnP handler registered for that method: POST, GET, SUBSCRIBE, UNSUBSCRIBE and NOTIFY. Each
 * request gets a fresh NettyHttpConnection bound to its channel context, and the handler writes
 * its reply through it. Handlers must be registered before requests arrive, since dispatch calls
 * the stored handler directly. Any other method gets a 405 written here, and the channel is closed
 * after dispatch whenever the request did not ask for keep-alive.
 */
package miui.upnp.runtime.lan.core.impl.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import miui.upnp.runtime.lan.common.definition.http.HttpMethodEx;
import miui.upnp.runtime.lan.core.UpnpHttpConnection;
import miui.upnp.runtime.lan.core.UpnpHttpServer;
import miui.upnp.runtime.lan.core.handler.UpnpGetHandler;
import miui.upnp.runtime.lan.core.handler.UpnpNotifyHandler;
import miui.upnp.runtime.lan.core.handler.UpnpPostHandler;
import miui.upnp.runtime.lan.core.handler.UpnpSubscribeHandler;
import miui.upnp.runtime.lan.core.handler.UpnpUnsubscribeHandler;
import miui.upnp.runtime.lan.core.impl.netty.http.server.HttpRequestHandler;
import miui.upnp.runtime.lan.core.impl.netty.http.server.HttpServer;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.utils.HttpUrlUtil;

public class NettyHttpServer implements UpnpHttpServer, HttpRequestHandler {
    private HttpServer httpServer;

    private UpnpGetHandler upnpGetHandler;

    private UpnpPostHandler upnpPostHandler;

    private UpnpSubscribeHandler upnpSubscribeHandler;

    private UpnpUnsubscribeHandler upnpUnsubscribeHandler;

    private UpnpNotifyHandler upnpNotifyHandler;

    /**
     * The wrapped server calls onHttpRequest on this object for each request, and both run on the
     * given event loop group.
     */
    public NettyHttpServer(EventLoopGroup loopGroup) {
        httpServer = new HttpServer(loopGroup, this);
    }

    @Override
    public synchronized void registerHandler(UpnpGetHandler handler) {
        upnpGetHandler = handler;
    }

    @Override
    public synchronized void registerHandler(UpnpNotifyHandler handler) {
        upnpNotifyHandler = handler;
    }

    @Override
    public synchronized void registerHandler(UpnpPostHandler handler) {
        upnpPostHandler = handler;
    }

    @Override
    public synchronized void registerHandler(UpnpSubscribeHandler handler) {
        upnpSubscribeHandler = handler;
    }

    @Override
    public synchronized void registerHandler(UpnpUnsubscribeHandler handler) {
        upnpUnsubscribeHandler = handler;
    }

    @Override
    public synchronized void start() throws UpnpException {
        httpServer.start();
    }

    @Override
    public synchronized void stop() throws UpnpException {
        httpServer.stop();
    }

    @Override
    public int getListeningPort() {
        return httpServer.getPort();
    }

    @Override
    public void onHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
        // Keep-alive follows the request's Connection header and HTTP version; it is passed to the
        // connection so every response states the same choice that the close at the end applies.
        boolean keepAlive = HttpHeaders.isKeepAlive(request);
        UpnpHttpConnection conn = new NettyHttpConnection(ctx, keepAlive);

        if (request.getMethod().equals(HttpMethod.POST)) {
            String uri = request.getUri();
            // Netty header lookup ignores case, so "Soapaction" matches SOAPACTION; a missing
            // header gives null.
            String soapAction = request.headers().get("Soapaction");
            // The body is decoded as UTF-8 whatever charset the request declares.
            String content = request.content().toString(CharsetUtil.UTF_8);

            upnpPostHandler.onPost(conn, uri, soapAction, content);

        } else if (request.getMethod().equals(HttpMethod.GET)) {
            // GET passes the raw request URI, while the eventing methods below pass it through
            // HttpUrlUtil.getUri first.
            upnpGetHandler.onGet(conn, request.getUri());

        } else if (request.getMethod().equals(HttpMethodEx.SUBSCRIBE)) {
            String uri = HttpUrlUtil.getUri(request.getUri());
            String callback = request.headers().get("CALLBACK");
            String nt = request.headers().get("NT");
            String timeout = request.headers().get("TIMEOUT");

            // Headers absent from the request reach the handler as null, e.g. a SUBSCRIBE without
            // CALLBACK or NT passes null for both.
            upnpSubscribeHandler.onSubscribe(conn, uri, callback, nt, timeout);

        } else if (request.getMethod().equals(HttpMethodEx.UNSUBSCRIBE)) {
            String uri = HttpUrlUtil.getUri(request.getUri());
            String sid = request.headers().get("SID");

            upnpUnsubscribeHandler.onUnsubscribe(conn, uri, sid);

        } else if (request.getMethod().equals(HttpMethodEx.NOTIFY)) {

            String uri = HttpUrlUtil.getUri(request.getUri());
            String nt = request.headers().get("NT");
            String nts = request.headers().get("NTS");
            String sid = request.headers().get("SID");
            String seq = request.headers().get("SEQ");
            String content = request.content().toString(CharsetUtil.UTF_8);

            upnpNotifyHandler.onNotify(conn, uri, nt, nts, sid, seq, content);
        } else {
            FullHttpResponse response =
                    new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED);
            response.headers().set("Content-Type", "text/plain; charset=UTF-8");
            response.headers().add("User-Agent", "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
            response.headers().set("Connection", keepAlive ? "keep-alive" : "close");
            // Flushed at once, because no handler will write a reply for this request.
            ctx.writeAndFlush(response);
        }

        // Closing here relies on the handler having written its reply during the call above.
        if (!keepAlive) ctx.close();
    }
}
