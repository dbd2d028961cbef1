/*
 * Serializes the document request: uri and content go into the query under those keys, and
 * readQuery restores them, with absent keys left null.
 */
package miui.upnp.xmp.extension.iq;

import org.json.JSONException;
import org.json.JSONObject;

import miui.upnp.xmp.packet.iq.ExtensionIQ;

/**
 * Asks for the document at uri (a description or SCPD); the reply carries it in content.
 */
public class Get extends ExtensionIQ {
    private String uri;
    private String content;

    public Get() {
        super("get", "urn:bxmp:document");
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    protected void writeQuery(JSONObject query) throws JSONException {
        query.put("uri", uri);
        // JSONObject.put with a null value removes the key, so a request with no content carries
        // only uri.
        query.put("content", content);
    }

    @Override
    protected void readQuery(JSONObject query) {
        uri = query.optString("uri", null);
        content = query.optString("content", null);
    }
}
