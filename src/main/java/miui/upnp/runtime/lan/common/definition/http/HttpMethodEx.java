/*
 * Netty HttpMethod objects for the SSDP and GENA verbs that Netty's built-in method set does not
 * define, so Netty requests can carry them.
 */
package miui.upnp.runtime.lan.common.definition.http;

import io.netty.handler.codec.http.HttpMethod;

public class HttpMethodEx {
    public static final HttpMethod NOTIFY = new HttpMethod("NOTIFY");
    public static final HttpMethod MSEARCH = new HttpMethod("M-SEARCH");
    public static final HttpMethod SUBSCRIBE = new HttpMethod("SUBSCRIBE");
    public static final HttpMethod UNSUBSCRIBE = new HttpMethod("UNSUBSCRIBE");
}
