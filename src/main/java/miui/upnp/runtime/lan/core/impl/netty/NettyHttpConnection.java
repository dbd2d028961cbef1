/*
 * Turns a handler's reply into an HTTP/1.1 response written on one Netty channel: a streamed file,
 * a text body, an empty error status, or an empty subscription acknowledgement with SID and
 * TIMEOUT headers. Every response carries the same User-Agent and a Connection header taken from
 * the keepAlive flag given at construction, so that flag must match what the server decided for
 * the request. A file that cannot be opened, or a null body, falls back to the not-found error
 * response.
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

public class NettyHttpConnection implements UpnpHttpConnection {
    private static final String TAG = NettyHttpConnection.class.getSimpleName();

    private ChannelHandlerContext ctx;

    /**
     * Only echoed as the Connection header; closing the channel is left to whoever created this
     * connection.
     */
    private boolean keepAlive;

    public NettyHttpConnection(ChannelHandlerContext ctx, boolean keepAlive) {
        this.ctx = ctx;
        this.keepAlive = keepAlive;
    }

    @Override
    public void sendFile(String file) {
        Log.d(TAG, "sendFile: " + file);

        RandomAccessFile raf;
        long fileLength;

        try {
            // A missing or unreadable file throws IOException here, which becomes a not-found
            // status instead of a 200 header.
            raf = new RandomAccessFile(file, "r");
            fileLength = raf.length();

        } catch (IOException e) {
            e.printStackTrace();
            sendResponse(UpnpError.UPNP_NOT_FOUND);
            return;
        }

        // The file is always labelled text/xml, whatever it contains.
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().add("User-Agent", "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        response.headers().set("Content-Type", "text/xml");
        response.headers().set("Connection", keepAlive ? "keep-alive" : "close");
        // Content-Length is the whole file, since the region below sends bytes 0 to fileLength in
        // one piece.
        HttpHeaders.setContentLength(response, fileLength);

        ctx.write(response);
        // The file region hands the file channel to Netty, which copies it to the socket without
        // loading it into a byte array; the progressive promise can report transfer progress to
        // listeners added to it.
        ctx.write(new DefaultFileRegion(raf.getChannel(), 0, fileLength),
                ctx.newProgressivePromise());

        // terminate the chunked body and flush everything written so far
        ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
    }

    @Override
    public void sendResponse(String content) {
        Log.d(TAG, "sendResponse: " + content);

        if (content == null) {
            Log.d(TAG, "content not found");
            // A null body is answered as not found rather than as an empty 200.
            sendResponse(UpnpError.UPNP_NOT_FOUND);
            return;
        }

        ByteBuf buf = Unpooled.copiedBuffer(content.getBytes());
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.OK, buf);
        response.headers().add("User-Agent", "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        response.headers().add("Content-Type", "text/xml; charset=\"utf-8\"");
        response.headers().set("Connection", keepAlive ? "keep-alive" : "close");
        // Length is taken from the encoded buffer, not the string, so a 10-character string
        // containing one two-byte character gives 11.
        HttpHeaders.setContentLength(response, buf.readableBytes());

        // write only queues the response in the pipeline; it reaches the socket once the channel
        // is flushed.
        ctx.write(response);
    }

    @Override
    public void sendResponse(UpnpError error) {
        Log.d(TAG, "sendResponse: " + error.toString());

        // The status line reuses the error's numeric code and message as the reason phrase, so
        // code 404 with message "Not Found" yields "404 Not Found".
        HttpResponseStatus status = new HttpResponseStatus(
                error.getCode(), error.getMessage());

        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status);
        response.headers().add("User-Agent", "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        response.headers().set("Content-Type", "text/plain; charset=UTF-8");
        response.headers().set("Connection", keepAlive ? "keep-alive" : "close");
        
        // No body is attached, so the length is set to 0 explicitly to tell a kept-alive client
        // where the response ends.
        HttpHeaders.setContentLength(response, 0);
        ctx.write(response);
    }

    @Override
    public void sendResponse(UpnpError error, String message) {
        // The detail is appended to the reason phrase, e.g. message "Bad" plus "no action" gives
        // "Bad: no action"; a null message yields the text "null".
        String m = error.getMessage() + ": " + message;

        Log.d(TAG, "sendResponse: " + m);

        HttpResponseStatus status = new HttpResponseStatus(
                error.getCode(), m);

        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status);
        response.headers().add("User-Agent", "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        response.headers().set("Content-Type", "text/plain; charset=UTF-8");
        response.headers().set("Connection", keepAlive ? "keep-alive" : "close");

        HttpHeaders.setContentLength(response, 0);
        ctx.write(response);
    }

    @Override
    public void sendResponse(String subscriptionId, String timeout) {
        Log.d(TAG, "sendResponse: " + subscriptionId);

        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().add("User-Agent", "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        response.headers().add("Content-Type", "text/xml; charset=\"utf-8\"");
        response.headers().set("Connection", keepAlive ? "keep-alive" : "close");
        // SID and TIMEOUT are copied as given, acknowledging the subscription with an empty body.
        response.headers().add("SID", subscriptionId);
        response.headers().add("TIMEOUT", timeout);

        HttpHeaders.setContentLength(response, 0);
        ctx.write(response);
    }
}
