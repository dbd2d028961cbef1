/*
 * Owns one UPnP HTTP server and one HTTP client, each driven by its own blocking-I/O Netty event
 * loop group. initialize() must run before getServer() or getClient(); before that both return
 * null. destroy() stops the server, closes the client and then shuts down both loop groups.
 */
package miui.upnp.runtime.lan.core.impl.netty;

import android.content.Context;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;

import miui.upnp.runtime.lan.core.UpnpHttp;
import miui.upnp.runtime.lan.core.UpnpHttpClient;
import miui.upnp.runtime.lan.core.UpnpHttpServer;
import miui.upnp.typedef.exception.UpnpException;

public class NettyHttp implements UpnpHttp {
    private EventLoopGroup serverLoopGroup, clientLoopGroup;
    private NettyHttpServer server;
    private NettyHttpClient client;

    @Override
    public void initialize(Context context) {
        serverLoopGroup = new OioEventLoopGroup();
        clientLoopGroup = new OioEventLoopGroup();
        server = new NettyHttpServer(serverLoopGroup);
        client = new NettyHttpClient(clientLoopGroup);
    }

    @Override
    public void destroy() {
        try {
            // If server.stop() throws, client.close() is skipped, but both loop groups are still
            // shut down below.
            server.stop();
            client.close();
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        // shutdownGracefully() returns a future and does not wait for the threads to finish.
        serverLoopGroup.shutdownGracefully();
        clientLoopGroup.shutdownGracefully();
        server = null;
        client = null;
        serverLoopGroup = null;
    }

    @Override
    public UpnpHttpServer getServer() {
        return server;
    }

    @Override
    public UpnpHttpClient getClient() {
        return client;
    }
}
