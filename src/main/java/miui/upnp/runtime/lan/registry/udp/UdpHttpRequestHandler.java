/*
 * Decodes each received UDP datagram as an HTTP request and passes it, with the sender's address,
 * to the listener. Parsing runs in a throwaway EmbeddedChannel holding an HttpRequestDecoder, so
 * no parse state carries between datagrams.
 */
package miui.upnp.runtime.lan.registry.udp;

import android.util.Log;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.util.CharsetUtil;

public class UdpHttpRequestHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    private static final String TAG = UdpHttpRequestHandler.class.getSimpleName();
    private UdpHttpRequestListener listener;
    public UdpHttpRequestHandler(UdpHttpRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
        // A new decoder per packet means each datagram must carry a whole request head; one split
        // across datagrams is never joined.
        EmbeddedChannel decoder = new EmbeddedChannel(new HttpRequestDecoder());
        String buf = packet.content().toString(CharsetUtil.UTF_8);
        // The decoder gets its own UTF-8 copy of the payload; false means no message was decoded,
        // as with a truncated head.
        if (!decoder.writeInbound(Unpooled.copiedBuffer(buf, CharsetUtil.UTF_8))) {
            Log.d(TAG, "decoder.writeInbound: false");
        } else {
            // Only the first decoded object, the request head, is passed on; any body parts are
            // discarded by finish().
            Object message = decoder.readInbound();
            if (message == null) {
                Log.d(TAG, "decoder.readInbound: null");
            } else if (!(message instanceof DefaultHttpRequest)) {
                Log.d(TAG, "DefaultHttpRequest invalid: " + message.getClass().getSimpleName());
            } else {
                if (listener == null) {
                    Log.d(TAG, "listener is null");
                } else {
                    listener.onHttpRequest(packet.sender(), (DefaultHttpRequest) message);
                }
            }
        }
        decoder.finish();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // This closes the datagram channel itself, ending all further reception on it.
        ctx.close();
    }
}
