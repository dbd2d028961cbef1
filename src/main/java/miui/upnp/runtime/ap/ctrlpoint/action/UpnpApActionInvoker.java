/*
 * Performs a remote action call over a Btxmp client. It packs the action's input arguments into an
 * Invoke IQ, sends it synchronously, and writes the returned output arguments back into the
 * ActionInfo's properties. initialize must supply Btxmp before invoke is called, and destroy
 * clears it.
 */
package miui.upnp.runtime.ap.ctrlpoint.action;

import android.util.Log;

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

public class UpnpApActionInvoker {
    private static final String TAG = UpnpApActionInvoker.class.getSimpleName();

    private Btxmp btxmp;

    public UpnpApActionInvoker() {
    }

    public void initialize(Btxmp btxmp) {
        this.btxmp = btxmp;
    }

    public void destroy() {
        btxmp = null;
    }

    public void invoke(String address, ActionInfo info) throws UpnpException {
        // The client is looked up by address among the connected clients, and the request id comes
        // from this client's own counter.
        BtxmpClient client = btxmp.getClientManager().getConnectedClient(address);

        Invoke invoke = new Invoke();
        invoke.setType(IQ.Type.set);
        invoke.setId(client.getNextRequestId());
        invoke.setDeviceId(info.getDeviceId());
        invoke.setServiceId(info.getServiceId());
        invoke.setAction(info.getAction().getName());

        JSONObject argumentList = new JSONObject();

        // Only IN arguments are sent, and each takes its value from the property named by its
        // related property. For example, an IN argument "Speed" tied to a property "Speed" whose
        // current value is "3" adds {"Speed":"3"}. Arguments without a matching property are
        // skipped rather than failing the call.
        for (Argument argument : info.getAction().getArguments()) {
            if (argument.getDirection() == Argument.Direction.IN) {
                Property property = info.getProperties().
                        get(argument.getRelatedProperty());

                if (property == null) {
                    Log.e(TAG, "getRelatedProperty failed");
                    continue;
                }

                try {
                    argumentList.put(argument.getName(), property.getCurrentStringValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        invoke.setArgumentList(argumentList);

        // A null reply and an error-typed reply both become ACTION_EXECUTE exceptions, and the
        // error case carries the remote error code and description.
        Invoke result = (Invoke)client.syncSendIQ(invoke);
        if (result == null) {
            Log.d(TAG, "invoke failed");
            throw new UpnpException(UpnpError.ACTION_EXECUTE, "invoke failed");
        }

        if (result.getType() == IQ.Type.error) {
            throw new UpnpException(UpnpError.ACTION_EXECUTE,
                    String.format("Action execute error: %d, %s",
                            result.getErrorCode(), result.getErrorDescription()));
        }

        for (Argument argument : info.getAction().getArguments()) {
            if (argument.getDirection() == Argument.Direction.OUT) {
                Property property = info.getProperties().
                        get(argument.getRelatedProperty());
                if (property == null) {
                    Log.e(TAG, "getRelatedProperty failed");
                    continue;
                }

                // optString yields an empty string when the reply lacks the argument, so a missing
                // output reaches setDataValueByString as "" and throws if that value is rejected.
                // Outputs written before the failure stay written.
                String value = result.getArgumentList().optString(argument.getName());
                boolean ret = property.setDataValueByString(value, true);
                if (!ret) {
                    Log.d(TAG, "setDataValueByString failed");
                    throw new UpnpException(UpnpError.ACTION_EXECUTE,
                            "setDataValueByString failed: " + value);
                }
            }
        }
    }
}
