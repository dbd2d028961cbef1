/*
 * Serves "invoke" IQ requests in the urn:bxmp:action namespace by running an action on a hosted
 * device and replying on the same connection. The request packet itself is reused as the reply:
 * its type is switched to error or result and it is sent back. The steps run in a fixed order:
 * look up the action, find the device's handler, fill the IN arguments from the JSON list, run the
 * handler, then collect the OUT arguments. The first failure sends an error code with a
 * description and stops.
 */
package miui.upnp.runtime.bt.host.action;

import android.util.Log;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.bt.host.provider.UpnpBtDeviceProvider;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Invoke;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

import org.json.JSONObject;

public class UpnpBtActionExecutor extends IQHandler implements IQRequestHandler {

    private static final String TAG = "UpnpBtActionExecutor";

    private UpnpBtDeviceProvider provider;

    public UpnpBtActionExecutor(UpnpBtDeviceProvider provider) {
        super("invoke", "urn:bxmp:action", Invoke.class);
        // Registers itself as the request handler, so matching packets reach handleIqRequest
        // below.
        setRequestHandler(this);
        this.provider = provider;
    }

    @Override
    public void handleIqRequest(IXmpConnection connection, ExtensionIQ request) {
        Invoke i = (Invoke) request;

        Log.e(TAG, "deviceId: " + i.getDeviceId());
        Log.e(TAG, "serviceId: " + i.getServiceId());
        Log.e(TAG, "action: " + i.getAction());

        ActionInfo info = provider.getActionInfo(i.getDeviceId(),
                i.getServiceId(), i.getAction());
        if (info == null) {
            i.setType(IQ.Type.error);
            i.setErrorCode(UpnpError.UPNP_INVALID_ACTION.getCode());
            i.setErrorDescription("action invalid");
            connection.sendIQ(i);
            return;
        }

        // Handlers are registered per device through addDevice, so the lookup uses only the device
        // id held by the found ActionInfo.
        final UpnpActionHandler handler = provider.getActionHandler(
                info.getDeviceId());
        if (handler == null) {
            i.setType(IQ.Type.error);
            i.setErrorCode(UpnpError.UPNP_INTERNAL_ERROR.getCode());
            i.setErrorDescription("action handler not found");
            connection.sendIQ(i);
            return;
        }

        // IN arguments must be filled before onAction runs. A missing JSON key or an unparsable
        // value yields UPNP_INVALID_ARGS or UPNP_ARGUMENT_VALUE_INVALID, and that code is sent
        // back to the peer.
        UpnpError ret = ActionInfoHelper.setArgument(info,
                i.getArgumentList(), Argument.Direction.IN);
        if (!ret.equals(UpnpError.OK)) {
            i.setType(IQ.Type.error);
            i.setErrorCode(ret.getCode());
            i.setErrorDescription("action argument invalid");
            connection.sendIQ(i);
            return;
        }

        ret = handler.onAction(info);
        if (!ret.equals(UpnpError.OK)) {
            i.setType(IQ.Type.error);
            i.setErrorCode(ret.getCode());
            i.setErrorDescription("action execute failed: " + ret);
            connection.sendIQ(i);
            return;
        }

        // A null result means some OUT argument had no value after the handler ran, or could not
        // be put into the JSON object.
        JSONObject result = ActionInfoHelper.getResult(info);
        if (result == null) {
            i.setType(IQ.Type.error);
            i.setErrorCode(UpnpError.UPNP_INTERNAL_ERROR.getCode());
            i.setErrorDescription("action get result failed");
            connection.sendIQ(i);
            return;
        }

        // On success the argument list is replaced with the OUT values, so the reply carries
        // results instead of the inputs.
        i.setType(IQ.Type.result);
        i.setArgumentList(result);
        connection.sendIQ(i);
    }
}
