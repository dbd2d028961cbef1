/*
 * Builds the SSDP NOTIFY ssdp:byebye request that withdraws one UpnpObject. It is rendered as text
 * with HttpMessageBuilder and copied into a UDP packet for the group address given to toPacket.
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

public class ByebyeMessage extends DefaultHttpRequest {
    public ByebyeMessage(UpnpObject entity) {
        // Unlike the alive notice, it adds no LOCATION, CACHE-CONTROL or SERVER header, only host,
        // type, subtype, USN and length.
        super(HttpVersion.HTTP_1_1, HttpMethodEx.NOTIFY, "*");

        headers().add("HOST", "239.255.255.250:1900");
        headers().add("NT", entity.getNt());
        headers().add("NTS", "ssdp:byebye");
        headers().add("USN", entity.getUsn());
        headers().add("Content-Length", 0);
    }

    @Override
    public String toString() {
        return HttpMessageBuilder
                .appendRequest(new StringBuilder(256), this)
                .toString();
    }

    /**
     * Each call renders the headers again and copies them into a fresh unpooled buffer.
     */
    public DatagramPacket toPacket(InetSocketAddress groupAddress) {
        return new DatagramPacket(
                Unpooled.copiedBuffer(toString().getBytes()),
                groupAddress);
    }
}
