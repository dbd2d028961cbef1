/*
 * Copies JSON arguments into an ActionInfo before an action runs, and turns its OUT results back
 * into JSON afterwards. setArgument walks the action's declared arguments of one direction, checks
 * that each has a related property and a value in the JSON, and stores it as a string. getResult
 * reads the OUT arguments back. Both stop at the first problem.
 */
package miui.upnp.runtime.ble.host.action;

import miui.upnp.runtime.ble.Logger;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.property.Property;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionInfoHelper {
    private static final String TAG = "ActionInfoHelper";

    private ActionInfoHelper() {
    }

    /**
     * Returns OK only if every argument of direction dir was set; extra JSON keys are ignored. A
     * missing related property or JSON key gives UPNP_INVALID_ARGS, and a value the ActionInfo
     * rejects gives UPNP_ARGUMENT_VALUE_INVALID.
     */
    public static UpnpError setArgument(ActionInfo info, JSONObject args, Argument.Direction dir) {
        if (info.getAction() != null) {
            for (Argument argument : info.getAction().getArguments()) {
                if (argument.getDirection() == dir) {
                    Property property = info.getProperties().get(argument.getRelatedProperty());
                    if (property == null) {
                        Logger.e(TAG, "getRelatedProperty failed");
                        return UpnpError.UPNP_INVALID_ARGS;
                    }
                    // The null default tells a missing key apart from an empty string, so an
                    // argument given as "" is still passed on to setArgumentValueByString.
                    String value = args.optString(argument.getName(), null);
                    if (value == null) {
                        Logger.e(TAG, "argument not found: " + argument.getName());
                        return UpnpError.UPNP_INVALID_ARGS;
                    }
                    if (!info.setArgumentValueByString(argument.getName(), value, false, dir)) {
                        Logger.e(TAG, "setArgumentValueByString failed: " + argument.getName());
                        return UpnpError.UPNP_ARGUMENT_VALUE_INVALID;
                    }
                }
            }
            return UpnpError.OK;
        } else {
            Logger.e(TAG, "ActionInfo has no action!");
            return UpnpError.UPNP_INTERNAL_ERROR;
        }
    }

    /**
     * Returns null when any OUT argument has no result or cannot be put into the JSON. Unlike
     * setArgument, it does not check getAction() for null first.
     */
    public static JSONObject getResult(ActionInfo info) {
        JSONObject result = new JSONObject();

        for (Argument argument : info.getAction().getArguments()) {
            if (argument.getDirection() != Argument.Direction.OUT) continue;
            Property property = info.getResult(argument.getName());
            if (property == null) {
                Logger.e(TAG, "Result not found: " + argument.getName());
                return null;
            }
            try {
                result.put(argument.getName(), property.getCurrentStringValue());
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return result;
    }
}
