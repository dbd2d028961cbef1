/*
 * Reduces a request target to its path.
 */
package miui.upnp.utils;

import java.net.URI;
import java.net.URISyntaxException;

public class HttpUrlUtil {

    private HttpUrlUtil() {
    }

    /**
     * The path of a request target, as a servlet's request URI gives it: "/x" for "/x?q" and for
     * "http://host:port/x". A target that isn't a URI comes back as it is.
     */
    public static String getUri(String requestUri) {
        try {
            String path = new URI(requestUri).getRawPath();
            return path == null || path.isEmpty() ? "/" : path;
        } catch (URISyntaxException e) {
            return requestUri;
        }
    }
}
