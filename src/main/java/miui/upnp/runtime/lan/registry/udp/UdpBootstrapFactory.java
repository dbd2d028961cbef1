/*
 * Builds a Netty UDP Bootstrap whose channel class matches the event loop group: an NIO group gets
 * NioDatagramChannel and an OIO group gets OioDatagramChannel.
 */
package miui.upnp.runtime.lan.registry.udp;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.oio.OioDatagramChannel;

public class UdpBootstrapFactory {
    private UdpBootstrapFactory() {
    }

    public static Bootstrap createBootstrap(EventLoopGroup loopGroup)
            throws UnsupportedOperationException {
        Bootstrap b = new Bootstrap();
        // Any other group type, null included, fails the instanceof checks and throws, so a
        // bootstrap without a group is never returned.
        if (loopGroup instanceof NioEventLoopGroup) {
            b.group(loopGroup);
            b.channel(NioDatagramChannel.class);
        } else if (loopGroup instanceof OioEventLoopGroup) {
            b.group(loopGroup);
            b.channel(OioDatagramChannel.class);
        } else {
            throw new UnsupportedOperationException("Failed to create Bootstrap!");
        }
        return b;
    }
}
