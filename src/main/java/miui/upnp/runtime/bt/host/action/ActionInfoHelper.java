package miui.upnp.runtime.bt.host.action;

import android.util.Log;

import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.property.Property;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionInfoHelper {

    private static final String TAG = "ActionInfoHelper";

    /**
     * Holds compact helpers for working with {@link ActionInfo} and {@link JSONObject}
     */
    private ActionInfoHelper() {
    }

    /**
     * Finds every argument of the given direction, checks the property referenced through
     * "{@link Argument#getRelatedProperty()}" and fills the argument from the matching element of {@code arguments}
     * @param action {@link ActionInfo} of the service
     * @param arguments JSON object with the arguments
     * @param direction {@link Argument.Direction#IN} or {@link Argument.Direction#OUT}
     * @return {@link UpnpError#OK} if setting the arguments worked as expected,
     * otherwise an {@link UpnpError}
     */
    public static UpnpError setArgument(ActionInfo action, JSONObject arguments, Argument.Direction direction) {
        // Checked first, since the loop below reads the action's argument list.
        if (action.getAction() == null) {
            Log.e(TAG, "ActionInfo has no action!");
            return UpnpError.UPNP_INTERNAL_ERROR;
        }

        // Only arguments of the requested direction are filled. Processing stops at the first
        // failing argument, so earlier arguments may already hold new values when an error is
        // returned.
        for (Argument a : action.getAction().getArguments()) {
            if (a.getDirection() != direction) {
                continue;
            }

            // Each argument must map to a property of the action. A missing mapping is reported as
            // an argument error, not an internal one.
            Property p = action.getProperties().get(a.getRelatedProperty());
            if (p == null) {
                Log.e(TAG, "getRelatedProperty failed");
                return UpnpError.UPNP_INVALID_ARGS;
            }

            String arg = arguments.optString(a.getName(), null);
            if (arg == null) {
                Log.e(TAG, "argument not found: " + a.getName());
                return UpnpError.UPNP_INVALID_ARGS;
            }

            // A string that cannot be set as the argument's value gives
            // UPNP_ARGUMENT_VALUE_INVALID, not UPNP_INVALID_ARGS.
            if (!action.setArgumentValueByString(a.getName(), arg, false, direction)) {
                Log.e(TAG, "setArgumentValueByString failed: " + a.getName());
                return UpnpError.UPNP_ARGUMENT_VALUE_INVALID;
            }
        }

        return UpnpError.OK;
    }

    /**
     * Collects all {@code out} arguments of the service from {@link ActionInfo} and returns a JSON object
     * of the argument names with their current values from {@link Property#getCurrentStringValue()}
     * @return a {@link JSONObject}, or {@code null} on an error
     */
    public static JSONObject getResult(ActionInfo info) {
        // Keys are the OUT argument names. Values are the current string form of each result
        // property.
        JSONObject obj = new JSONObject();
        for (Argument a : info.getAction().getArguments()) {
            if (a.getDirection() != Argument.Direction.OUT) {
                continue;
            }

            Property p = info.getResult(a.getName());
            // One missing result voids the whole object, so the caller never gets a partial
            // result.
            if (p == null) {
                Log.e(TAG, "Result not found: " + a.getName());
                obj = null;
                break;
            }

            try {
                obj.put(a.getName(), p.getCurrentStringValue());
            } catch (JSONException e) {
                e.printStackTrace();
                obj = null;
                break;
            }
        }

        return obj;
    }
}
