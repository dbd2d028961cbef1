/*
 * Builds and reads the event push: toBody writes name, namespace and the ids into the message
 * body, and parse checks a received body's name and namespace before filling the fields, so a
 * MessageHandler can offer it any body and skip the rest. Unlike the IQ extensions, name and
 * namespace live in the body, since a message has no query.
 */
package miui.upnp.xmp.extension.message;

import org.json.JSONException;
import org.json.JSONObject;

import miui.upnp.xmp.packet.message.Message;

/**
 * An event of a subscribed service: the property set maps each changed property to its value.
 */
public class Notify extends Message {
    private static final String NAME = "notify";
    private static final String NAMESPACE = "urn:bxmp:event";

    private String deviceId;
    private String serviceId;
    private String subscriptionId;
    /**
     * Kept as the JSON object itself; toBody puts this same object into the body.
     */
    private JSONObject propertyset;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Null when the notify carries none.
     */
    public JSONObject getPropertyset() {
        return propertyset;
    }

    public void setPropertyset(JSONObject propertyset) {
        this.propertyset = propertyset;
    }

    @Override
    protected JSONObject toBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("name", NAME);
        body.put("namespace", NAMESPACE);
        body.put("deviceId", deviceId);
        body.put("serviceId", serviceId);
        body.put("subscriptionId", subscriptionId);
        // A null propertyset removes the key, which parse reads back as null.
        body.put("propertyset", propertyset);
        return body;
    }

    /**
     * Reads a received message body.
     *
     * @return false when the body is not a notify
     */
    public boolean parse(String id, String body) {
        if (body == null) {
            return false;
        }
        try {
            JSONObject o = new JSONObject(body);
            // optString gives an empty string for a missing key, so a body without a name or
            // namespace fails this check.
            if (!NAME.equals(o.optString("name")) || !NAMESPACE.equals(o.optString("namespace"))) {
                return false;
            }
            // The id belongs to the message envelope, not the body, so the caller passes it in.
            setId(id);
            deviceId = o.optString("deviceId", null);
            serviceId = o.optString("serviceId", null);
            subscriptionId = o.optString("subscriptionId", null);
            propertyset = o.optJSONObject("propertyset");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
