/*
 * Wraps a subclass's body in the message envelope and encodes it as UTF-8; a message has no type,
 * so no reply is matched to it.
 */
package miui.upnp.xmp.packet.message;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A one-way push, sent as one JSON object: {"name":"message","id":..,"body":{..}}.
 */
public abstract class Message {
    private static final String TAG = Message.class.getSimpleName();

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    protected abstract JSONObject toBody() throws JSONException;

    public byte[] toBytes() {
        JSONObject packet = new JSONObject();
        try {
            packet.put("name", "message");
            packet.put("id", id);
            packet.put("body", toBody());
        } catch (JSONException e) {
            Log.e(TAG, "toBytes", e);
        }
        return packet.toString().getBytes(StandardCharsets.UTF_8);
    }
}
