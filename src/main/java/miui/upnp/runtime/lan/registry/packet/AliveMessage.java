/*
 * Builds an SSDP NOTIFY ssdp:alive announcement for one UpnpObject as a Netty HTTP request.
 * toString renders it to text through HttpMessageBuilder, and toPacket wraps those bytes in a UDP
 * DatagramPacket addressed to whatever group address the caller passes.
 */
package miui.upnp.runtime.lan.registry.packet;

import io.netty.buffer.Unpooled;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetSocketAddress;

import miui.upnp.runtime.lan.common.definition.http.HttpMessageBuilder;
import miui.upnp.runtime.lan.common.definition.http.HttpMethodEx;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpObject;

public class AliveMessage extends DefaultHttpRequest {
    public AliveMessage(UpnpObject entity, String ip, int port) {
        super(HttpVersion.HTTP_1_1, HttpMethodEx.NOTIFY, "*");
        String location = String.format("http://%s:%d%s", ip, port, entity.getDocumentUri());

        headers().add("HOST", "239.255.255.250:1900");
        headers().add("CACHE-CONTROL", "max-age=1800");
        headers().add("NT", entity.getNt());
        headers().add("NTS", "ssdp:alive");
        headers().add("SERVER", "Android/4.0 UPnP/1.0");
        headers().add("USN", entity.getUsn());
        headers().add("LOCATION", location);
        // The request never has a body, so Content-Length is 0.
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
