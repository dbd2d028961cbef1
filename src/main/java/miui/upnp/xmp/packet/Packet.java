/*
 * Decodes a received JSON packet into raw parts without building IQ or Message objects; the caller
 * passes id, type, query and error on to IQHandlerManager.handle, or id and body to a
 * MessageHandler. Only name is required.
 */
package miui.upnp.xmp.packet;

import org.json.JSONException;
import org.json.JSONObject;

import miui.upnp.xmp.exception.XmpException;
import miui.upnp.xmp.packet.iq.IQ;

/**
 * Reads one received packet, an "iq" or a "message" (see IQ and Message for the format).
 */
public class Packet {
    private String name;
    private String id;
    private IQ.Type type;
    private JSONObject query;
    private JSONObject error;
    private String body;

    /**
     * Every field is assigned on each call, so values from an earlier parse never linger.
     */
    public void parse(String text) throws XmpException {
        try {
            JSONObject packet = new JSONObject(text);
            name = packet.getString("name");
            id = packet.optString("id", null);
            String t = packet.optString("type", null);
            // A type other than get, set, result or error makes valueOf throw
            // IllegalArgumentException, which becomes an XmpException.
            type = t == null ? null : IQ.Type.valueOf(t);
            query = packet.optJSONObject("query");
            error = packet.optJSONObject("error");
            JSONObject b = packet.optJSONObject("body");
            // The body is passed on as JSON text, the form MessageHandler and Notify.parse take.
            body = b == null ? null : b.toString();
        } catch (JSONException | IllegalArgumentException e) {
            throw new XmpException("not a packet: " + text, e);
        }
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public IQ.Type getType() {
        return type;
    }

    public JSONObject getQuery() {
        return query;
    }

    public JSONObject getError() {
        return error;
    }

    public String getBody() {
        return body;
    }
}
