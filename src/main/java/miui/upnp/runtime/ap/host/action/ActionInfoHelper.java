/*
 * Converts between an action's JSON argument object and its ActionInfo: setArgument copies named
 * string values in, and getResult copies output values out.
 */
package miui.upnp.runtime.ap.host.action;

import android.util.Log;

import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.property.Property;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionInfoHelper {

    private static final String TAG = ActionInfoHelper.class.getSimpleName();

    private ActionInfoHelper() {
    }

    /**
     * Fills each argument of the given direction from the JSON object, keyed by argument name, and
     * stops at the first failure, returning its error. Arguments handled before that failure stay
     * set. The ActionInfo must carry an action, and an action with no arguments in that direction
     * yields OK. Example: an IN argument whose related property exists but whose key is absent
     * from obj returns UPNP_INVALID_ARGS.
     */
    public static UpnpError setArgument(ActionInfo info, JSONObject obj, Argument.Direction direction) {
        if (info.getAction() == null) {
            Log.e(TAG, "ActionInfo has no action!");
            return UpnpError.UPNP_INTERNAL_ERROR;
        }
        for (Argument arg : info.getAction().getArguments()) {
            if (arg.getDirection() != direction) {
                continue;
            }
            Property p = info.getProperties().get(arg.getRelatedProperty());
            if (p == null) {
                Log.e(TAG, "getRelatedProperty failed");
                return UpnpError.UPNP_INVALID_ARGS;
            }
            String strValue = obj.optString(arg.getName(), null);
            if (strValue == null) {
                Log.e(TAG, "argument not found: " + arg.getName());
                return UpnpError.UPNP_INVALID_ARGS;
            }
            if (!info.setArgumentValueByString(arg.getName(), strValue, false, direction)) {
                Log.e(TAG, "setArgumentValueByString failed: " + arg.getName());
                return UpnpError.UPNP_ARGUMENT_VALUE_INVALID;
            }
        }
        return UpnpError.OK;
    }


    /**
     * Builds a JSON object that maps each OUT argument name to its result's current string value.
     * It returns null if any result is missing or a put fails, and an empty object when the action
     * has no OUT arguments.
     */
    public static JSONObject getResult(ActionInfo info) {
        JSONObject object = new JSONObject();
        for (Argument arg : info.getAction().getArguments()) {
            if (arg.getDirection() != Argument.Direction.OUT) {
                continue;
            }
            Property p = info.getResult(arg.getName());
            if (p == null) {
                Log.e(TAG, "Result not found: " + arg.getName());
                return null;
            }
            try {
                object.put(arg.getName(), p.getCurrentStringValue());
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return object;
    }
}
