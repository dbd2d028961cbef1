/*
 * Adds the single handler given to the constructor to a datagram channel's pipeline when that
 * channel is initialized.
 */
package miui.upnp.runtime.lan.registry.udp;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.DatagramChannel;

/**
 * Puts the given datagram handler in the pipeline of the one channel that it serves.
 */
public class UdpChannelInitializer extends ChannelInitializer<DatagramChannel> {
    private ChannelHandler handler;

    public UdpChannelInitializer(ChannelHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void initChannel(DatagramChannel ch) {
        // The same handler instance is added each time this runs.
        ch.pipeline().addLast(handler);
    }
}
