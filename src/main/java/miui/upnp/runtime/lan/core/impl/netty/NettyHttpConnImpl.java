/*
 * Writes UPnP HTTP replies to one Netty channel: a file, an XML body, a bare error status or a
 * subscription acknowledgement. Every reply carries the same User-Agent and a Connection header
 * taken from keepAlive, which is fixed when the object is built. Error replies put the UpnpError
 * code and message in the status line and send no body. sendFile flushes after writing. The other
 * methods only call ctx.write, which queues the reply in the pipeline until the channel is
 * flushed.
 */
package miui.upnp.runtime.lan.core.impl.netty;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultFileRegion;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.IOException;
import java.io.RandomAccessFile;

import miui.upnp.runtime.lan.core.UpnpHttpConnection;
import miui.upnp.typedef.error.UpnpError;

public class NettyHttpConnImpl implements UpnpHttpConnection {
    private static final String TAG = NettyHttpConnImpl.class.getSimpleName();

    private ChannelHandlerContext ctx;
    /**
     * true gives "Connection: keep-alive" on every reply; false gives "Connection: close".
     */
    private boolean keepAlive;

    public NettyHttpConnImpl(ChannelHandlerContext ctx, boolean keepAlive) {
        this.ctx = ctx;
        this.keepAlive = keepAlive;
    }

    @Override
    public void sendFile(String file) {
        Log.d(TAG, "sendFile: " + file);
        RandomAccessFile raf;
        long fileLength;

        try {
            // If the file cannot be opened or its length cannot be read, the caller gets the
            // UPNP_NOT_FOUND error reply instead.
            raf = new RandomAccessFile(file, "r");
            fileLength = raf.length();
        } catch (IOException e) {
            e.printStackTrace();
            sendResponse(UpnpError.UPNP_NOT_FOUND);
            return;
        }

        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().add(HttpHeaders.Names.USER_AGENT, "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        // The content type is text/xml whatever the file holds.
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/xml");
        response.headers().set(HttpHeaders.Names.CONNECTION,
                keepAlive ? HttpHeaders.Values.KEEP_ALIVE : HttpHeaders.Values.CLOSE);
        // Content-Length tells the peer where the file ends, because the body follows as a
        // separate file region and not inside the response object.
        HttpHeaders.setContentLength(response, fileLength);

        // The headers must be written before the file region and the end marker, or the HTTP
        // message would be malformed.
        ctx.write(response);

        // Write the content
        ctx.write(new DefaultFileRegion(raf.getChannel(), 0, fileLength), ctx.newProgressivePromise());

        // Write the end marker
        ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
    }

    @Override
    public void sendResponse(String content) {
        Log.d(TAG, "sendResponse: " + content);
        // A null body is answered with the UPNP_NOT_FOUND error reply instead of 200.
        if (content == null) {
            Log.d(TAG, "content not found");
            sendResponse(UpnpError.UPNP_NOT_FOUND);
            return;
        }

        // The String is encoded with the platform default charset.
        ByteBuf body = Unpooled.copiedBuffer(content.getBytes());
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.OK, body);
        response.headers().add(HttpHeaders.Names.USER_AGENT, "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/xml; charset=\"utf-8\"");
        response.headers().set(HttpHeaders.Names.CONNECTION,
                keepAlive ? HttpHeaders.Values.KEEP_ALIVE : HttpHeaders.Values.CLOSE);
        // The length is the encoded byte count, read from the buffer, not the string's character
        // count.
        HttpHeaders.setContentLength(response, body.readableBytes());
        ctx.write(response);
    }

    @Override
    public void sendResponse(UpnpError error) {
        Log.d(TAG, "sendResponse: " + error.toString());
        // The UpnpError code and message become the HTTP status line. No body is sent, and a
        // Content-Length of 0 says so.
        HttpResponseStatus status = new HttpResponseStatus(error.getCode(), error.getMessage());
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status);
        response.headers().add(HttpHeaders.Names.USER_AGENT, "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
        response.headers().set(HttpHeaders.Names.CONNECTION,
                keepAlive ? HttpHeaders.Values.KEEP_ALIVE : HttpHeaders.Values.CLOSE);
        // Content-Length 0 tells the peer that no body follows.
        HttpHeaders.setContentLength(response, 0);
        ctx.write(response);
    }

    @Override
    public void sendResponse(UpnpError error, String message) {
        // The detail is appended to the error's own message; if getMessage() returned "Invalid
        // Action" and message were "no such action", the reason phrase would be "Invalid Action:
        // no such action".
        String m = error.getMessage() + ": " + message;
        Log.d(TAG, "sendResponse: " + m);
        HttpResponseStatus status = new HttpResponseStatus(error.getCode(), m);
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status);
        response.headers().add(HttpHeaders.Names.USER_AGENT, "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        response.headers().set(
                HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
        response.headers().set(HttpHeaders.Names.CONNECTION,
                keepAlive ? HttpHeaders.Values.KEEP_ALIVE : HttpHeaders.Values.CLOSE);
        HttpHeaders.setContentLength(response, 0);
        ctx.write(response);
    }

    /**
     * This is the SUBSCRIBE reply: the subscription id and granted timeout go in headers, and
     * there is no body.
     */
    @Override
    public void sendResponse(String subscriptionId, String timeout) {
        Log.d(TAG, "sendResponse: " + subscriptionId);

        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().add(HttpHeaders.Names.USER_AGENT, "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/xml; charset=\"utf-8\"");
        response.headers().set(HttpHeaders.Names.CONNECTION,
                keepAlive ? HttpHeaders.Values.KEEP_ALIVE : HttpHeaders.Values.CLOSE);
        response.headers().add("SID", subscriptionId);
        // timeout is sent exactly as given, so the caller must already have formatted it as a
        // header value.
        response.headers().add("TIMEOUT", timeout);

        HttpHeaders.setContentLength(response, 0);
        ctx.write(response);
    }
}
