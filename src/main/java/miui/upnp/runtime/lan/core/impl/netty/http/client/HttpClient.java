/*
 * Blocking HTTP client that keeps at most one connection open and sends one request at a time,
 * waiting for the reply on the calling thread. Netty reports connection and responses through the
 * HttpClientListener callbacks, which store results in fields and wake the waiting thread through
 * the shared condition monitor. send() reuses or opens a connection, writes the request, waits up
 * to WAITING_FOR_RESPONSE for a reply, and drops the connection when none arrives or the reply is
 * not keep-alive.
 */
package miui.upnp.runtime.lan.core.impl.netty.http.client;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.oio.OioSocketChannel;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

public class HttpClient implements HttpClientListener {
    private static final String TAG = "HttpClient";
    /**
     * Used for both the connect wait and the reply wait, so one send can block for about ten
     * seconds.
     */
    private static final int WAITING_FOR_RESPONSE = 5000;   // ms

    private Bootstrap bootstrap;
    private HttpServerInfo serverInfo;
    /**
     * Wait/notify monitor shared with the callbacks that set response, content and the connected
     * flag.
     */
    private Object condition = new Object();
    private ChannelFuture connectFuture;
    private HttpResponse response;
    /**
     * Body of the latest reply; send() does not clear it, so after a null result it still holds
     * the previous body.
     */
    private byte[] content;

    public HttpClient(EventLoopGroup loopGroup) {
        bootstrap = new Bootstrap();
        bootstrap.group(loopGroup);
        // OIO channels use blocking sockets, each served by its own thread from the group.
        bootstrap.channel(OioSocketChannel.class);
        bootstrap.handler(new HttpClientInitializer(this));

        serverInfo = new HttpServerInfo();
    }

    public synchronized void close() {
        disconnect();
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * Returns null if connecting fails or no response arrives within the timeout. The body is read
     * afterwards through getContent(). One send at a time, since the host's notifier and the
     * control point share this client.
     */
    public synchronized HttpResponse send(String ip, int port, HttpRequest request) {
        HttpResponse result = null;

        do {
            if (!connectIfNecessary(ip, port)) {
                Log.e(TAG, "connectIfNecessary failed");
                break;
            }

            // Cleared before writing so a reply left over from an earlier request is not taken for
            // this one.
            response = null;
            connectFuture.channel().writeAndFlush(request);

            Log.d(TAG, "waiting for response...");

            // woken up by onHttpResponse(), or gives up after the timeout
            synchronized (condition) {
                try {
                    // Testing response first keeps a reply that arrived before this point from
                    // being missed; an interrupt ends the wait early with whatever response is
                    // set.
                    if (response == null) condition.wait(WAITING_FOR_RESPONSE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "waiting for response finished");

            // A timed-out request, or a reply that closes the connection, drops it, so the next
            // send reconnects.
            if (response == null || !HttpHeaders.isKeepAlive(response)) {
                disconnect();
            }

            result = response;
        } while (false);

        return result;
    }

    private boolean connectIfNecessary(String ip, int port) {
        boolean result = false;

        do {
            // A live connection to the same ip and port is reused; one to another address is
            // closed first, so switching hosts always reconnects.
            if (serverInfo.isConnected(ip, port)) {
                Log.d(TAG, "connection already established!");
                result = true;
                break;
            }

            if (serverInfo.isConnected()) {
                disconnect();
            }

            result = connect(ip, port);
        } while (false);

        return result;
    }

    private boolean connect(String ip, int port) {
        boolean result = false;

        do {
            Log.d(TAG, "connect: " + ip + ":" + port);

            // Stored before connecting so a later send to the same address can match it.
            serverInfo.setIp(ip);
            serverInfo.setPort(port);
            connectFuture = bootstrap.connect(ip, port);

            Log.d(TAG, "connecting ...");

            // woken up by onConnected(), or gives up after the timeout
            synchronized (condition) {
                try {
                    // Waits only if onConnected has not run yet; a failed connect never activates
                    // the channel, so this returns false after the timeout.
                    if (!serverInfo.isConnected()) condition.wait(WAITING_FOR_RESPONSE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "connect finished");

            result = serverInfo.isConnected();
        } while (false);

        return result;
    }

    private void disconnect() {
        Log.d(TAG, "disconnect");

        do {
            // With no connection this does nothing; otherwise the flag is cleared even when the
            // channel was already inactive.
            if (connectFuture == null) break;

            if (connectFuture.channel().isActive()) {
                connectFuture.channel().close();
            }

            connectFuture = null;
            serverInfo.setConnected(false);
        } while (false);
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onConnected");

        // Set under the lock, so a connect() that sees it has no notify still to come.
        synchronized (condition) {
            serverInfo.setConnected(true);
            condition.notify();
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");

        // Set without the lock; connectIfNecessary reads it on the next send to decide whether to
        // reconnect.
        serverInfo.setConnected(false);
    }

    @Override
    public void onHttpResponse(ChannelHandlerContext ctx, HttpResponse response, byte[] buffer) {
        Log.d(TAG, "onHttpResponse");

        synchronized (condition) {
            this.response = response;
            this.content = buffer;
            condition.notify();
        }
    }
}
