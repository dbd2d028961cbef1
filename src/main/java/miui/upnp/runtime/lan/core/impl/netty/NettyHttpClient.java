/*
 * Builds the outgoing UPnP HTTP requests, SUBSCRIBE, UNSUBSCRIBE, event NOTIFY and SOAP POST, and
 * sends each through one shared HttpClient. Each method sends a single request, takes the
 * HttpResponse that client.send returns and turns a null response or any status other than 200
 * into an UpnpException. subscribe() writes the granted SID and timeout back into the
 * SubscriptionInfo. execute() stores the parsed SOAP reply in the SoapMessage. The HttpClient is
 * closed by close(), and also after each NOTIFY in send().
 */
package miui.upnp.runtime.lan.core.impl.netty;

import android.util.Log;

import io.netty.buffer.Unpooled;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.net.URISyntaxException;

import miui.upnp.runtime.lan.common.definition.http.HttpMethodEx;
import miui.upnp.runtime.lan.common.soap.SoapMessage;
import miui.upnp.runtime.lan.common.soap.SoapObject;
import miui.upnp.runtime.lan.common.soap.SoapObjectBuilder;
import miui.upnp.runtime.lan.common.timeout.TimeoutHelper;
import miui.upnp.runtime.lan.core.UpnpHttpClient;
import miui.upnp.runtime.lan.core.impl.netty.http.client.HttpClient;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.utils.NetUtil;

public class NettyHttpClient implements UpnpHttpClient {
    private static final String TAG = NettyHttpClient.class.getSimpleName();

    private HttpClient client;

    public NettyHttpClient(EventLoopGroup loopGroup) {
        client = new HttpClient(loopGroup);
    }

    @Override
    public void close() {
        client.close();
    }

    @Override
    public void subscribe(SubscriptionInfo info) throws UpnpException {
        Log.d(TAG, "subscribe: " + info.getFullEventSubUrl());

        String callback = String.format(
                "<http://%s:%d%s>",
                NetUtil.getLocalIpAddress(info.getCpAddress()),
                info.getCpPort(),
                info.getCallbackUrl());
        DefaultHttpRequest request = new DefaultHttpRequest(
                HttpVersion.HTTP_1_1, HttpMethodEx.SUBSCRIBE, info.getEventSubUrl(), true);
        request.headers().add(HttpHeaders.Names.HOST, info.getHost());
        request.headers().add(HttpHeaders.Names.USER_AGENT, "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        request.headers().add("CALLBACK", callback);
        request.headers().add("NT", "upnp:event");
        // This asks for an infinite subscription; the timeout actually granted is read from the
        // response TIMEOUT header.
        request.headers().add("TIMEOUT", "Second-infinite");
        request.headers().add(HttpHeaders.Names.CONNECTION, "close");
        // A SUBSCRIBE has no body, so Content-Length is set to 0.
        request.headers().add(HttpHeaders.Names.CONTENT_LENGTH, 0);
        HttpResponse response = client.send(info.getHostAddress(), info.getHostPort(), request);
        if (response == null) {
            throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, "response is null");
        }

        Log.d(TAG, response.getStatus().toString());
        // Only an exact 200 OK counts as success; any other status, including other 2xx codes,
        // throws.
        if (!response.getStatus().equals(HttpResponseStatus.OK)) {
            throw new UpnpException(
                    UpnpError.SERVICE_SUBSCRIBE, "subscribe failed: " + response.getStatus());
        } else {
            String subscriptionId = response.headers().get("SID");
            if (subscriptionId == null) {
                throw new UpnpException(
                        UpnpError.SERVICE_SUBSCRIBE, "subscribe failed: response not contains SID");
            } else {
                String timeout = response.headers().get("TIMEOUT");
                if (timeout == null) {
                    throw new UpnpException(
                            UpnpError.SERVICE_SUBSCRIBE, "subscribe failed: response not contains TIMEOUT");
                } else {
                    Log.d(TAG, String.format("subscribe success: %s, timeout: %s", subscriptionId, timeout));
                    // The info is changed only after both SID and TIMEOUT are present, so a failed
                    // subscribe leaves it as it was.
                    info.setSubscribed(true);
                    info.setSubscriptionId(subscriptionId);
                    // TimeoutHelper turns the TIMEOUT header text into the number of seconds
                    // stored in the info.
                    info.setTimeout(TimeoutHelper.getSecond(timeout));
                }
            }
        }
    }

    @Override
    public void unsubscribe(SubscriptionInfo info) throws UpnpException {
        Log.d(TAG, "unsubscribe: " + info.getFullEventSubUrl());

        DefaultHttpRequest request = new DefaultHttpRequest(
                HttpVersion.HTTP_1_1, HttpMethodEx.UNSUBSCRIBE, info.getEventSubUrl(), true);
        request.headers().add(HttpHeaders.Names.HOST, info.getHost());
        request.headers().add(HttpHeaders.Names.USER_AGENT, "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        // The SID sent is the one stored in the info by an earlier successful subscribe().
        request.headers().add("SID", info.getSubscriptionId());
        request.headers().add(HttpHeaders.Names.CONNECTION, "close");
        request.headers().add(HttpHeaders.Names.CONTENT_LENGTH, 0);
        HttpResponse response = client.send(info.getHostAddress(), info.getHostPort(), request);
        if (response == null) {
            throw new UpnpException(UpnpError.SERVICE_UNSUBSCRIBE, "response is null");
        }

        if (!response.getStatus().equals(HttpResponseStatus.OK)) {
            throw new UpnpException(
                    UpnpError.SERVICE_UNSUBSCRIBE, "unsubscribe failed: " + response.getStatus());
        } else {
            Log.d(TAG, "unsubscribe success: " + info.getSubscriptionId());
        }
    }

    @Override
    public void send(Subscription subscription, String message) throws UpnpException {
        Log.d(TAG, "send: " + message);

        int length = subscription.getCallbackUrl().length();
        String url = subscription.getCallbackUrl().substring(1, length-1);
        Log.e(TAG, "callback: " + url);
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new UpnpException(UpnpError.INVALID_ARGUMENT, url);
        }

        // The Host header is built from the callback URI, so the example above gives "h:49152".
        String host = String.format("%s:%d", uri.getHost(), uri.getPort());
        Log.e(TAG, "callback uri: " + uri.getPath());
        byte[] body = message.getBytes();
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(
                HttpVersion.HTTP_1_1,
                HttpMethodEx.NOTIFY,
                uri.getPath(),
                Unpooled.copiedBuffer(body));
        request.headers().add(HttpHeaders.Names.CONNECTION, "Close");
        request.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/xml; charset=\"utf-8\"");
        request.headers().add("NT", "upnp:event");
        request.headers().add("NTS", "upnp:propchange");
        request.headers().add("SID", subscription.getSubscriptionId());
        // SEQ is always sent as "0".
        request.headers().add("SEQ", "0");
        // Content-Length is the encoded byte count of the message, not its character count.
        request.headers().add(HttpHeaders.Names.CONTENT_LENGTH, body.length);
        request.headers().add(HttpHeaders.Names.HOST, host);
        HttpResponse response = client.send(uri.getHost(), uri.getPort(), request);
        // The shared client is closed after every NOTIFY, before the response is checked.
        client.close();
        if (response == null) {
            throw new UpnpException(UpnpError.INTERNAL, "response is null");
        }

        if (!response.getStatus().equals(HttpResponseStatus.OK)) {
            // The peer's HTTP status code and reason phrase become the code and message of the
            // UpnpException.
            throw new UpnpException(response.getStatus().code(), response.getStatus().reasonPhrase());
        }
    }

    @Override
    public void execute(SoapMessage soap) throws UpnpException {
        Log.d(TAG, "execute: " + soap.getSoapAction());

        String xml = SoapObjectBuilder.toXml(soap.getRequest());
        // When the request cannot be turned into XML, nothing is sent.
        if (xml == null) {
            throw new UpnpException(UpnpError.ACTION_EXECUTE, "soap request error");
        }

        byte[] body = xml.getBytes();
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(
                HttpVersion.HTTP_1_1,
                HttpMethod.POST,
                soap.getUri(),
                Unpooled.copiedBuffer(body));
        request.headers().add(HttpHeaders.Names.HOST, soap.getHostIp());
        request.headers().add(HttpHeaders.Names.USER_AGENT, "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
        request.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/xml; charset=\"utf-8\"");
        request.headers().add(HttpHeaders.Names.CONTENT_LENGTH, body.length);
        // The SOAPACTION header is sent under the name "Soapaction", which is also the name
        // UpnpServlet reads.
        request.headers().add("Soapaction", soap.getSoapAction());

        HttpResponse response = client.send(soap.getHostIp(), soap.getHostPort(), request);
        if (response == null) {
            throw new UpnpException(UpnpError.ACTION_EXECUTE, "response is null");
        }

        if (!response.getStatus().equals(HttpResponseStatus.OK)) {
            throw new UpnpException(response.getStatus().code(), response.getStatus().reasonPhrase());
        } else {
            // The SOAP reply is parsed from client.getContent(), not from the HttpResponse object.
            SoapObject soapResult = SoapObjectBuilder.create(client.getContent());
            if (soapResult == null) {
                throw new UpnpException(UpnpError.ACTION_EXECUTE, "create SoapResult failed");
            } else {
                soap.setResponse(soapResult);
            }
        }
    }
}
