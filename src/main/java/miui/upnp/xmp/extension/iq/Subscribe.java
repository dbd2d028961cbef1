/*
 * One class serves request and result: the request fills deviceId, serviceId and timeout, the
 * host's handler adds subscriptionId, and all four travel in the query.
 */
package miui.upnp.xmp.extension.iq;

import org.json.JSONException;
import org.json.JSONObject;

import miui.upnp.xmp.packet.iq.ExtensionIQ;

/**
 * Subscribes to a service's events; the result carries the subscription id.
 */
public class Subscribe extends ExtensionIQ {
    private String deviceId;
    private String serviceId;
    /**
     * Sent as a number; it is 0 when unset or when a received query lacks it, since optInt falls
     * back to 0.
     */
    private int timeout;
    private String subscriptionId;

    public Subscribe() {
        super("subscribe", "urn:bxmp:event");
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

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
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
        query.put("timeout", timeout);
        // A null subscriptionId removes its key, so a request goes out without one and readQuery
        // reads it back as null.
        query.put("subscriptionId", subscriptionId);
    }

    @Override
    protected void readQuery(JSONObject query) {
        deviceId = query.optString("deviceId", null);
        serviceId = query.optString("serviceId", null);
        timeout = query.optInt("timeout");
        subscriptionId = query.optString("subscriptionId", null);
    }
}
