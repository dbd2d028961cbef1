/*
 * Both entry points write their first line into the caller's buffer and then pass it to
 * appendHeaders, which adds every header and the closing blank line. The same buffer is returned,
 * so calls can be chained, and any content the message carries is left out.
 */
package miui.upnp.runtime.lan.common.definition.http;

import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.util.Map;

/**
 * Writes a message without body as it goes on the wire: the request or status line, one line a
 * header in the order added, and the empty line that ends the head.
 */
public final class HttpMessageBuilder {
    private static final String CRLF = "\r\n";

    private HttpMessageBuilder() {
    }

    public static StringBuilder appendRequest(StringBuilder buf, HttpRequest req) {
        // The method, URI and version print as text, for example "GET /desc.xml HTTP/1.1".
        buf.append(req.getMethod()).append(' ').append(req.getUri()).append(' ').append(req.getProtocolVersion()).append(CRLF);
        return appendHeaders(buf, req);
    }

    public static StringBuilder appendResponse(StringBuilder buf, HttpResponse res) {
        // The status prints as code and reason, for example "200 OK".
        buf.append(res.getProtocolVersion()).append(' ').append(res.getStatus()).append(CRLF);
        return appendHeaders(buf, res);
    }

    private static StringBuilder appendHeaders(StringBuilder buf, HttpMessage msg) {
        for (Map.Entry<String, String> header : msg.headers()) {
            buf.append(header.getKey()).append(": ").append(header.getValue()).append(CRLF);
        }
        return buf.append(CRLF);
    }
}
