/*
 * Builds an SSDP M-SEARCH request for one search target, renders it with HttpMessageBuilder and
 * wraps the text in a UDP packet sent to the group address passed to toPacket.
 */
package miui.upnp.runtime.lan.registry.packet;

import io.netty.buffer.Unpooled;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetSocketAddress;

import miui.upnp.runtime.lan.common.definition.http.HttpHeadersEx;
import miui.upnp.runtime.lan.common.definition.http.HttpMessageBuilder;
import miui.upnp.runtime.lan.common.definition.http.HttpMethodEx;

public class SearchRequest extends DefaultHttpRequest {
    public SearchRequest(String target) {
        super(HttpVersion.HTTP_1_1, HttpMethodEx.MSEARCH, "*");

        headers().add("HOST", "239.255.255.250:1900");
        // The target goes into ST unchanged, so it may be one of the UpnplanSearchTarget strings
        // or any other URN.
        headers().add("ST", target);
        // MAN carries its double quotes as part of the value.
        headers().add("MAN", "\"ssdp:discover\"");
        // MX is a fixed default, not a constructor argument.
        headers().add("MX", HttpHeadersEx.Values.MX_DEFAULT);
        headers().add("Content-Length", 0);
    }

    @Override
    public String toString() {
        return HttpMessageBuilder
                .appendRequest(new StringBuilder(256), this)
                .toString();
    }

    public DatagramPacket toPacket(InetSocketAddress groupAddress) {
        return new DatagramPacket(
                Unpooled.copiedBuffer(toString().getBytes()),
                groupAddress);
    }
}
