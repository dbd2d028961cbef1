/*
 * Names the subscription to end by the device, service and subscription ids, carried in the query
 * under the same keys that Subscribe uses.
 */
package miui.upnp.xmp.extension.iq;

import org.json.JSONException;
import org.json.JSONObject;

import miui.upnp.xmp.packet.iq.ExtensionIQ;

/**
 * Ends the subscription subscriptionId to a service's events.
 */
public class Unsubscribe extends ExtensionIQ {
    private String deviceId;
    private String serviceId;
    private String subscriptionId;

    public Unsubscribe() {
        super("unsubscribe", "urn:bxmp:event");
    }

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

    @Override
    protected void writeQuery(JSONObject query) throws JSONException {
        query.put("deviceId", deviceId);
        query.put("serviceId", serviceId);
        // Null fields remove their keys, and readQuery turns missing keys back into null, so a
        // round trip keeps nulls as nulls.
        query.put("subscriptionId", subscriptionId);
    }

    @Override
    protected void readQuery(JSONObject query) {
        // The null fallback keeps absent ids null rather than turning them into empty strings.
        deviceId = query.optString("deviceId", null);
        serviceId = query.optString("serviceId", null);
        subscriptionId = query.optString("subscriptionId", null);
    }
}
