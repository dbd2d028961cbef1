/*
 * Carries an action call between control point and host: the device, service and action ids plus
 * an argument object, written into the query by writeQuery and restored by readQuery when
 * IQHandlerManager rebuilds a received packet.
 */
package miui.upnp.xmp.extension.iq;

import org.json.JSONException;
import org.json.JSONObject;

import miui.upnp.xmp.packet.iq.ExtensionIQ;

/**
 * Invokes an action of a service; argumentList maps argument names to values, the IN ones in the
 * request and the OUT ones in the result.
 */
public class Invoke extends ExtensionIQ {
    private String deviceId;
    private String serviceId;
    private String action;
    /**
     * Starts as an empty object so callers can fill getArgumentList in place without a null check.
     */
    private JSONObject argumentList = new JSONObject();

    public Invoke() {
        super("invoke", "urn:bxmp:action");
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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JSONObject getArgumentList() {
        // Returns the held object itself; putting into it changes what writeQuery sends.
        return argumentList;
    }

    public void setArgumentList(JSONObject argumentList) {
        this.argumentList = argumentList;
    }

    @Override
    protected void writeQuery(JSONObject query) throws JSONException {
        query.put("deviceId", deviceId);
        query.put("serviceId", serviceId);
        query.put("action", action);
        query.put("argumentList", argumentList);
    }

    @Override
    protected void readQuery(JSONObject query) {
        deviceId = query.optString("deviceId", null);
        serviceId = query.optString("serviceId", null);
        action = query.optString("action", null);
        // A missing or non-object argumentList keeps the current one, so a received Invoke without
        // arguments still has the empty object from construction.
        JSONObject arguments = query.optJSONObject("argumentList");
        if (arguments != null) {
            argumentList = arguments;
        }
    }
}
