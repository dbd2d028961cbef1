/*
 * Builds the HTTP 200 reply to an M-SEARCH for one UpnpObject, renders it as a status line plus
 * headers through HttpMessageBuilder, and packs the text into a UDP packet for the searcher's
 * address.
 */
package miui.upnp.runtime.lan.registry.packet;

import io.netty.buffer.Unpooled;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetSocketAddress;

import miui.upnp.runtime.lan.common.definition.http.HttpMessageBuilder;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpObject;

public class SearchResponse extends DefaultHttpResponse {
    /**
     * Sets only version and status and adds no headers; the caller fills them in.
     */
    public SearchResponse(HttpVersion version, HttpResponseStatus status) {
        super(version, status);
    }

    public SearchResponse(UpnpObject entity, String ip, int port) {
        super(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // Same location rule as the alive notice: host, port and document URI are joined with no
        // separator before the URI.
        String location = String.format("http://%s:%d%s", ip, port, entity.getDocumentUri());

        headers().add("CACHE-CONTROL", "max-age=1800");
        headers().add("LOCATION", location);
        // ST echoes the object's NT value, not the target string the searcher sent.
        headers().add("ST", entity.getNt());
        headers().add("SERVER", "Android/4.0 UPnP/1.0");
        headers().add("USN", entity.getUsn());
        // The reply never has a body, so Content-Length is 0.
        headers().add("Content-Length", 0);
    }

    @Override
    public String toString() {
        return HttpMessageBuilder
                .appendResponse(new StringBuilder(256), this)
                .toString();
    }

    public DatagramPacket toPacket(InetSocketAddress remoteAddress) {
        return new DatagramPacket(
                Unpooled.copiedBuffer(toString().getBytes()),
                remoteAddress);
    }
}
