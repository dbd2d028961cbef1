/*
 * Decodes each received UDP datagram as an HTTP response and passes it, with the sender's address,
 * to the listener. Each packet gets its own EmbeddedChannel running an HttpResponseDecoder, so
 * responses are parsed independently with nothing kept between datagrams.
 */
package miui.upnp.runtime.lan.registry.udp;

import android.util.Log;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.util.CharsetUtil;

public class UdpHttpResponseHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    private static final String TAG = UdpHttpResponseHandler.class.getSimpleName();
    private UdpHttpResponseListener listener;
    public UdpHttpResponseHandler(UdpHttpResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
        // Per-packet decoder: a response head must arrive whole within one datagram, since partial
        // input is not carried over.
        EmbeddedChannel decoder = new EmbeddedChannel(new HttpResponseDecoder());
        String buf = packet.content().toString(CharsetUtil.UTF_8);
        // The payload is copied into a fresh UTF-8 buffer; false means the decoder yielded no
        // message.
        if (!decoder.writeInbound(Unpooled.copiedBuffer(buf, CharsetUtil.UTF_8))) {
            Log.d(TAG, "decoder.writeInbound: false");
        } else {
            // Only the first decoded object, the response head, is delivered; later body parts are
            // dropped by finish() below.
            Object message = decoder.readInbound();
            if (message == null) {
                Log.d(TAG, "decoder.readInbound: null");
            } else if (!(message instanceof DefaultHttpResponse)) {
                Log.d(TAG, "DefaultHttpResponse invalid: " + message.getClass().getSimpleName());
            } else {
                if (listener == null) {
                    Log.d(TAG, "listener is null");
                } else {
                    listener.onHttpResponse(packet.sender(), (DefaultHttpResponse) message);
                }
            }
        }
        decoder.finish();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // Closes the datagram channel itself, so no further responses are received on it.
        ctx.close();
    }
}
