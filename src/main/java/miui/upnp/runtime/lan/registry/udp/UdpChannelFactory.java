/*
 * Opens bound UDP channels from a prepared Bootstrap: createChannel binds a unicast socket to one
 * local address, and createGroupChannel binds the group's port and then joins the multicast group.
 * Both write socket options and the pipeline handler into the caller's Bootstrap, so those
 * settings remain on it for later binds. Both block the calling thread until the bind ends and
 * report interrupts or unsuccessful results as UpnpException with UpnpError.INTERNAL.
 */
package miui.upnp.runtime.lan.registry.udp;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.DatagramChannel;

import java.net.InetSocketAddress;

import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

public class UdpChannelFactory {
    private static final String TAG = UdpChannelFactory.class.getSimpleName();

    private UdpChannelFactory() {
    }

    public static Channel createChannel(Bootstrap bootstrap, InetSocketAddress localAddress,
                                        ChannelHandler handler) throws UpnpException {
        Log.d(TAG, "createChannel");
        // Address reuse is off, so binding a port another socket already holds fails rather than
        // sharing it.
        bootstrap.option(ChannelOption.SO_REUSEADDR, false);
        bootstrap.option(ChannelOption.SO_RCVBUF, 409600);
        bootstrap.option(ChannelOption.IP_MULTICAST_TTL, 255);
        bootstrap.handler(new UdpChannelInitializer(handler));
        ChannelFuture f = null;
        try {
            f = bootstrap.bind(localAddress).sync();
            if (f.isSuccess()) {
                return f.channel();
            } else {
                throw new UpnpException(UpnpError.INTERNAL, String.format(
                        "Failed to open socket! Cannot bind to port: %d!",
                        localAddress.getPort()));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached only after an interrupted wait, since success returns and an unsuccessful bind
        // throws inside the try.
        throw new UpnpException(UpnpError.INTERNAL, "bind failed");
    }

    public static Channel createGroupChannel(Bootstrap bootstrap,
                                             InetSocketAddress groupAddress,
                                             ChannelHandler handler)
            throws UpnpException {
        Log.d(TAG, "createGroupChannel");
        // Checked before any option is set, so a rejected address leaves the bootstrap untouched.
        if (!groupAddress.getAddress().isMulticastAddress()) {
            throw new UpnpException(UpnpError.INTERNAL, "group address invalid: " + groupAddress);
        }

        // Reuse lets several sockets share the multicast port, and loopback stays on so packets
        // this host sends to the group are received too.
        bootstrap.option(ChannelOption.SO_REUSEADDR, true);
        bootstrap.option(ChannelOption.IP_MULTICAST_LOOP_DISABLED, false);
        bootstrap.option(ChannelOption.SO_RCVBUF, 409600);
        bootstrap.option(ChannelOption.IP_MULTICAST_TTL, 255);
        bootstrap.handler(new UdpChannelInitializer(handler));
        DatagramChannel ch = null;
        try {
            // bind(int) uses the wildcard address with the group's port, not the group address
            // itself.
            ch = (DatagramChannel) bootstrap.bind(groupAddress.getPort())
                    .sync().channel();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new UpnpException(UpnpError.INTERNAL, "bind failed");
        }
        // The join happens only after the bind has finished; an interrupt at either step is
        // reported as an UpnpException, and a failed join closes the bound channel.
        ChannelFuture f = null;
        try {
            // await() does not rethrow a failed join, so the result is checked with isSuccess
            // below.
            f = ch.joinGroup(groupAddress.getAddress()).await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            ch.close();
            throw new UpnpException(UpnpError.INTERNAL, "joinGroup failed: InterruptedException");
        }
        if (f.isSuccess()) {
            return f.channel();
        } else {
            ch.close();
            throw new UpnpException(UpnpError.INTERNAL, "joinGroup failed: not success");
        }
    }
}
