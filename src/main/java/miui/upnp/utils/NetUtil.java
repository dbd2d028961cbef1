/*
 * Picks a local IPv4 address, either the first usable one on any interface or the one the routes
 * would use toward a given peer, with the second falling back to the first. Failures are printed
 * and end in a fallback or null rather than an exception.
 */
package miui.upnp.utils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * This machine's IPv4 addresses, as the LAN runtime announces and gives them to peers.
 */
public class NetUtil {

    private NetUtil() {
    }

    /**
     * The first IPv4 address, neither loopback nor link-local, of an interface that is up. Where
     * the only address up is loopback, that one; null when there is none.
     */
    public static InetAddress getInetAddress() {
        InetAddress loopback = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // IPv6 addresses and 169.254.x.x link-local addresses are never returned.
                    if (!(address instanceof Inet4Address) || address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (!address.isLoopbackAddress()) {
                        return address;
                    }
                    // Loopback is only remembered, so any later non-loopback address still wins;
                    // the last loopback seen is the one kept.
                    loopback = address;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return loopback;
    }

    /**
     * The local address that the routes choose to reach the peer; a local address gives itself.
     * Connecting a datagram socket sends nothing. Without a route, getInetAddress's address.
     */
    public static String getLocalIpAddress(String peer) {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Connecting a UDP socket binds it to the source address of the route to the peer,
            // which getLocalAddress then reports.
            socket.connect(new InetSocketAddress(peer, 1900));
            InetAddress local = socket.getLocalAddress();
            // Without a usable route the socket reports the wildcard address, which is skipped in
            // favour of the fallback.
            if (local != null && !local.isAnyLocalAddress()) {
                return local.getHostAddress();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        InetAddress address = getInetAddress();
        return address == null ? null : address.getHostAddress();
    }
}
