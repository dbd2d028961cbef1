/*
 * Serializes a request or reply: toBytes builds the envelope, asks toQuery for the payload (null
 * here, the subclass's fields in ExtensionIQ), adds the error object only for type error, and
 * encodes the text as UTF-8 for the framed stream. Incoming packets are read by Packet, not here.
 */
package miui.upnp.xmp.packet.iq;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A request or a reply, sent as one JSON object:
 * {"name":"iq","id":..,"type":..,"query":{..},"error":{"code":..,"description":..}}.
 * The error is sent with type error only.
 */
public class IQ {
    private static final String TAG = IQ.class.getSimpleName();

    public enum Type {
        get,
        set,
        result,
        error
    }

    private String id;
    private Type type;
    /**
     * Defaults to 0 and is sent only with type error.
     */
    private int errorCode;
    private String errorDescription;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * The query, or null for a bare IQ.
     */
    protected JSONObject toQuery() throws JSONException {
        return null;
    }

    public byte[] toBytes() {
        JSONObject packet = new JSONObject();
        try {
            packet.put("name", "iq");
            packet.put("id", id);
            // A null id, type or query removes its key, since put with null removes; Packet then
            // reads each of them back as null.
            packet.put("type", type == null ? null : type.name());
            packet.put("query", toQuery());
            if (type == Type.error) {
                JSONObject error = new JSONObject();
                error.put("code", errorCode);
                error.put("description", errorDescription);
                packet.put("error", error);
            }
        } catch (JSONException e) {
            Log.e(TAG, "toBytes", e);
        }
        return packet.toString().getBytes(StandardCharsets.UTF_8);
    }
}
