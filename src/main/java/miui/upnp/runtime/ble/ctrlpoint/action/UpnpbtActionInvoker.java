/*
 * Invokes a UPnP action synchronously on a remote device that is reached through an XMP client.
 * invoke looks up the client by the action's address and builds a set-type Invoke request. The
 * request carries the current value of each IN argument's related property as a JSON string field.
 * It then blocks on syncSendIQ and writes each OUT argument from the reply back into its related
 * property. Lookup, transport, remote-error and value-parsing failures surface as UpnpException,
 * while initialize and destroy do nothing.
 */
package miui.upnp.runtime.ble.ctrlpoint.action;

import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.manager.XmpClientManager;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.typedef.property.Property;
import miui.upnp.xmp.IXmpClient;
import miui.upnp.xmp.extension.iq.Invoke;
import miui.upnp.xmp.packet.iq.IQ;

import org.json.JSONException;
import org.json.JSONObject;

public class UpnpbtActionInvoker {
    private static final String TAG = "UpnpbtActionInvoker";

    public void initialize() {

    }

    public void destroy() {

    }

    public void invoke(ActionInfo actionInfo) throws UpnpException {
        String device = actionInfo.getAddress();
        IXmpClient client = XmpClientManager.getInstance().getClient(device);
        if (client == null) {
            throw new UpnpException(UpnpError.INVALID_ARGUMENT, "BluetoothDevice not found");
        }
        Invoke invoke = new Invoke();
        invoke.setType(IQ.Type.set);
        // Each request takes a fresh id from the same client it is sent through.
        invoke.setId(client.getNextRequestId());
        invoke.setDeviceId(actionInfo.getDeviceId());
        invoke.setServiceId(actionInfo.getServiceId());
        invoke.setAction(actionInfo.getAction().getName());
        JSONObject argumentList = new JSONObject();
        // An IN argument whose related property is absent from actionInfo's properties is logged
        // and skipped, so the request still goes out without that field. A JSON put failure is
        // only printed.
        for (Argument item : actionInfo.getAction().getArguments()) {
            if (item.getDirection() == Argument.Direction.IN) {
                Property property = actionInfo.getProperties().get(item.getRelatedProperty());
                if (property == null) {
                    Logger.e(TAG, "getRelatedProperty failed");
                    continue;
                }
                try {
                    argumentList.put(item.getName(), property.getCurrentStringValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        invoke.setArgumentList(argumentList);
        // This blocks until the client returns. A null result is treated as no reply and reported
        // as an execution failure.
        Invoke response = (Invoke) client.syncSendIQ(invoke);

        if (response == null) {
            Logger.d(TAG, "invoke failed");
            throw new UpnpException(UpnpError.ACTION_EXECUTE, "invoke failed");
        }

        if (response.getType() == IQ.Type.error) {
            throw new UpnpException(UpnpError.ACTION_EXECUTE, String.format("Action execute error: %d, %s", response.getErrorCode(), response.getErrorDescription()));
        }

        // On the OUT side a value the property rejects aborts the whole call. Properties already
        // updated by earlier OUT arguments in this loop keep their new values.
        for (Argument item : actionInfo.getAction().getArguments()) {
            if (item.getDirection() == Argument.Direction.OUT) {
                Property property = actionInfo.getProperties().get(item.getRelatedProperty());
                if (property == null) {
                    Logger.e(TAG, "getRelatedProperty failed");
                    continue;
                }
                String value = response.getArgumentList().optString(item.getName());
                if (!property.setDataValueByString(value, true)) {
                    Logger.d(TAG, "setDataValueByString failed");
                    throw new UpnpException(UpnpError.ACTION_EXECUTE, "setDataValueByString failed: " + value);
                }
            }
        }

    }
}
