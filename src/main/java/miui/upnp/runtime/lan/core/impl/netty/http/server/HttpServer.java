/*
 * Runs an HTTP server on an event loop group supplied by the caller, binding a port the OS picks
 * and recording the port actually chosen. The constructor builds the channel initializer from the
 * request handler. start() configures a ServerBootstrap with blocking (OIO) server sockets and
 * binds, and stop() closes the bound channel. Every public method synchronizes on the instance, so
 * the started flag and the port are read and written together. Calls to start and stop must
 * alternate, since each one throws INVALID_OPERATION when called in the wrong state.
 */
package miui.upnp.runtime.lan.core.impl.netty.http.server;

import android.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.oio.OioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetSocketAddress;

import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

public class HttpServer {
    private static final String TAG = "HttpServer";
    private EventLoopGroup loopGroup;
    private ServerBootstrap sb;
    private ChannelFuture sf;
    private HttpServerInitializer initializer;

    private int port;
    private boolean started;

    public HttpServer(EventLoopGroup loopGroup, HttpRequestHandler handler) {
        this.loopGroup = loopGroup;
        initializer = new HttpServerInitializer(handler);
    }

    public synchronized void start() throws UpnpException {
        Log.d(TAG, "start");
        if (started) {
            throw new UpnpException(UpnpError.INVALID_OPERATION, "HttpServer already started");
        }

        if (initializer == null) {
            throw new UpnpException(UpnpError.NOT_INITIALIZED, "HttpServer must be initialized first");
        }

        sb = new ServerBootstrap();
        sb.group(loopGroup)
                .channel(OioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 64)
                .handler(new LoggingHandler(LogLevel.INFO))
                .childHandler(initializer);
        try {
            // bind to any free port
            sf =  sb.bind(0).sync();
        } catch (InterruptedException e) {
            e.printStackTrace();
            started = false;

            throw new UpnpException(UpnpError.INTERRUPTED, "HttpServer InterruptedException");
        }
        // Because port 0 was requested, the real port, for example 49152, is only known from the
        // bound channel's local address.
        InetSocketAddress localAddress = (InetSocketAddress) sf.channel().localAddress();
        port = localAddress.getPort();
        started = true;

        Log.d(TAG, "start OK!");
    }

    public synchronized void stop() throws UpnpException {
        Log.d(TAG, "stop");
        if (!started) {
            throw new UpnpException(UpnpError.INVALID_OPERATION, "HttpServer already stopped");
        }
        started = false;
        // The close is not awaited, so the socket may still be closing when stop returns, and the
        // event loop group passed to the constructor is left running.
        sf.channel().close();

        Log.d(TAG, "stop OK!");
    }

    /**
     * Returns 0 before the first successful start and keeps the last bound port after stop.
     */
    public synchronized int getPort() {
        return port;
    }

    public synchronized boolean isRunning() {
        return started;
    }
}
