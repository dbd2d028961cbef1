/*
 * Performs a UPnP action over Bluetooth XMP and writes the reply back into the caller's
 * properties. invoke finds the connected client for the action's address and builds a set-type
 * Invoke IQ whose argument list holds the IN arguments as JSON strings. It sends the IQ
 * synchronously and, on a non-null, non-error reply, copies each OUT argument from the reply into
 * its related property. The Btxmp reference is set by initialize and cleared by destroy, so invoke
 * works only between the two.
 */
package miui.upnp.runtime.bt.ctrlpoint.action;

import android.util.Log;

import java.util.Iterator;

import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.external.btxmp.BtxmpClient;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.typedef.property.Property;
import miui.upnp.xmp.extension.iq.Invoke;
import miui.upnp.xmp.packet.iq.IQ;

import org.json.JSONException;
import org.json.JSONObject;

public class UpnpBtActionInvoker
{
    private final static String TAG = "UpnpbtActionInvoker";

    private Btxmp btxmp;

    public void initialize(Btxmp btxmp)
    {
        this.btxmp = btxmp;
    }

    public void destroy()
    {
        btxmp = null;
    }

    public void invoke(ActionInfo actionInfo)
        throws UpnpException
    {
        BtxmpClient client = btxmp.getClientManager().getConnectedClient(actionInfo.getAddress());

        Invoke invoke = new Invoke();
        invoke.setType(IQ.Type.set);
        // Each request takes the next request id from the client it is sent on.
        invoke.setId(client.getNextRequestId());
        invoke.setDeviceId(actionInfo.getDeviceId());
        invoke.setServiceId(actionInfo.getServiceId());
        invoke.setAction(actionInfo.getAction().getName());

        JSONObject argumentList = new JSONObject();
        // Only IN arguments are sent. Each is keyed by its argument name, and its value is the
        // related property's current value as a string. For example, an IN argument "Volume" whose
        // related property holds 30 becomes {"Volume":"30"}.
        Iterator<Argument> iterator = actionInfo.getAction().getArguments().iterator();
        while (iterator.hasNext()) {
            Argument argument = iterator.next();
            if (argument.getDirection() != Argument.Direction.IN)
                continue;
            Property p = actionInfo.getProperties().get(argument.getRelatedProperty());
            // An IN argument with no related property in the ActionInfo is left out, and the
            // request is still sent without it.
            if (p == null) {
                Log.e(TAG, "getRelatedProperty failed");
                continue;
            }
            try {
                argumentList.put(argument.getName(), p.getCurrentStringValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        invoke.setArgumentList(argumentList);

        // The send blocks until it returns. A null reply is turned into an ACTION_EXECUTE
        // exception.
        Invoke result = (Invoke) client.syncSendIQ(invoke);
        if (result == null) {
            Log.d(TAG, "invoke failed");
            throw new UpnpException(UpnpError.ACTION_EXECUTE, "invoke failed");
        }

        // An error-type reply also fails with ACTION_EXECUTE, carrying the peer's error code and
        // description in the message.
        if (result.getType() == IQ.Type.error) {
            throw new UpnpException(
                UpnpError.ACTION_EXECUTE,
                String.format("Action execute error: %d, %s", result.getErrorCode(), result.getErrorDescription()));
        }

        // On success, each OUT argument is read from the reply by name. optString yields an empty
        // string when the key is missing, and that empty string is then handed to
        // setDataValueByString. The first value that fails to parse throws, and OUT properties
        // handled before it keep their new values.
        iterator = actionInfo.getAction().getArguments().iterator();
        while (iterator.hasNext()) {
            Argument argument = iterator.next();
            if (argument.getDirection() != Argument.Direction.OUT)
                continue;
            Property p = actionInfo.getProperties().get(argument.getRelatedProperty());
            if (p == null) {
                Log.e(TAG, "getRelatedProperty failed");
                continue;
            }
            String value = result.getArgumentList().optString(argument.getName());
            if (!p.setDataValueByString(value, true)) {
                Log.d(TAG, "setDataValueByString failed");
                throw new UpnpException(UpnpError.ACTION_EXECUTE, "setDataValueByString failed: " + value);
            }
        }
    }
}
