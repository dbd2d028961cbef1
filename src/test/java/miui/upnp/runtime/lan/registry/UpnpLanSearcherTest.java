/*
 * Hands SSDP alive NOTIFY requests straight to UpnpLanSearcher.processAliveMessage and checks the
 * found and lost reports through a Recorder. One device announces once; another announces every
 * half second for about four seconds. The quiet one must be lost after its 2-second max-age
 * passes, and the busy one only after its announcements stop. Both must happen again on a second
 * scan after stop and start.
 */
package miui.upnp.runtime.lan.registry;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import miui.upnp.runtime.lan.Recorder;
import miui.upnp.runtime.lan.common.definition.http.HttpMethodEx;
import miui.upnp.runtime.lan.registry.udp.UdpBootstrapFactory;

/**
 * A found device stays while it announces itself and is lost once its max-age passes in silence,
 * in every scan.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpLanSearcherTest {
    private static final InetSocketAddress SENDER = new InetSocketAddress("127.0.0.1", 1900);

    /**
     * Builds a root-device alive message. USN is the uuid plus ::upnp:rootdevice, and max-age=2 is
     * how long the device counts as present without another announcement.
     */
    private static HttpRequest alive(String uuid) {
        HttpRequest alive = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethodEx.NOTIFY, "*");
        alive.headers().add("NT", "upnp:rootdevice");
        alive.headers().add("USN", uuid + "::upnp:rootdevice");
        alive.headers().add("CACHE-CONTROL", "max-age=2");
        alive.headers().add("LOCATION", "http://127.0.0.1/description.xml");
        return alive;
    }

    @Test
    public void losesDevicesThatStopAnnouncing() throws Exception {
        EventLoopGroup group = new OioEventLoopGroup();
        UpnpLanSearcher searcher = new UpnpLanSearcher(UdpBootstrapFactory.createBootstrap(group),
                new InetSocketAddress("239.255.255.250", 1900));
        Recorder r = new Recorder();
        // Two passes of the same scenario check that stopping the searcher leaves no state behind
        // that would stop a later scan from finding or losing the devices.
        for (int scan = 0; scan < 2; scan++) {
            searcher.start(Collections.singletonList("upnp:rootdevice"), r);
            searcher.processAliveMessage(SENDER, alive("uuid:quiet"));
            r.expect("found uuid:quiet");
            searcher.processAliveMessage(SENDER, alive("uuid:busy"));
            r.expect("found uuid:busy");
            // Eight refreshes half a second apart keep uuid:busy alive for about 4 seconds, twice
            // its max-age. uuid:quiet, heard only once, must lapse during that time.
            for (int i = 0; i < 8; i++) {
                Thread.sleep(500);
                searcher.processAliveMessage(SENDER, alive("uuid:busy"));
            }
            // uuid:quiet must be reported lost first, and uuid:busy only after the refreshes stop.
            r.expect("lost uuid:quiet");
            r.expectNothing(0);
            r.expect("lost uuid:busy");
            // Stopping ends this scan, so the next pass must report both devices found again.
            searcher.stop();
        }
        group.shutdownGracefully();
    }
}
