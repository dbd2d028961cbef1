/*
 * Answers remote "invoke" requests in the urn:bxmp:action namespace by running a UPnP action on a
 * locally hosted device. Each request goes through a fixed chain: look up the action, find the
 * device's handler, bind the IN arguments, run onAction, then collect the OUT results. The first
 * step that fails turns the same packet into an error IQ with a code and description. A packet
 * that passes every step is sent back as a result carrying the output arguments.
 */
package miui.upnp.runtime.ble.host.action;

import android.util.Log;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.ble.host.provider.UpnpBleDeviceProvider;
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
    private static final String TAG = "UpnpbtActionExecutor";
    private UpnpBleDeviceProvider provider;

    public UpnpBtActionExecutor(UpnpBleDeviceProvider provider) {
        // The cast to Invoke in handleIqRequest relies on the Invoke class registered here. The
        // executor is its own request handler.
        super("invoke", "urn:bxmp:action", Invoke.class);
        setRequestHandler(this);
        this.provider = provider;
    }

    @Override
    public void handleIqRequest(IXmpConnection connection, ExtensionIQ iq) {
        Invoke invoke = (Invoke) iq;
        Log.e(TAG, "deviceId: " + invoke.getDeviceId());
        Log.e(TAG, "serviceId: " + invoke.getServiceId());
        Log.e(TAG, "action: " + invoke.getAction());
        // A null ActionInfo means the device, service or action name is unknown to the provider,
        // so the reply is UPNP_INVALID_ACTION.
        ActionInfo actionInfo = provider.getActionInfo(invoke.getDeviceId(), invoke.getServiceId(), invoke.getAction());
        if (actionInfo == null) {
            invoke.setType(IQ.Type.error);
            invoke.setErrorCode(UpnpError.UPNP_INVALID_ACTION.getCode());
            invoke.setErrorDescription("action invalid");
            connection.sendIQ(invoke);
            return;
        }
        // Handlers are found by the device id stored in the ActionInfo, not by the id in the
        // request.
        UpnpActionHandler actionHandler = provider.getActionHandler(actionInfo.getDeviceId());
        if (actionHandler == null) {
            invoke.setType(IQ.Type.error);
            invoke.setErrorCode(UpnpError.UPNP_INTERNAL_ERROR.getCode());
            invoke.setErrorDescription("action handler not found");
            connection.sendIQ(invoke);
            return;
        }
        // Arguments must be bound before onAction runs. The error code from ActionInfoHelper is
        // passed on unchanged.
        UpnpError upnpError = ActionInfoHelper.setArgument(actionInfo, invoke.getArgumentList(), Argument.Direction.IN);
        if (!upnpError.equals(UpnpError.OK)) {
            invoke.setType(IQ.Type.error);
            invoke.setErrorCode(upnpError.getCode());
            invoke.setErrorDescription("action argument invalid");
            connection.sendIQ(invoke);
            return;
        }
        // The handler fills in the ActionInfo results. A non-OK code is sent back as the error
        // code, with its text in the description.
        if (!(upnpError = actionHandler.onAction(actionInfo)).equals(UpnpError.OK)) {
            invoke.setType(IQ.Type.error);
            invoke.setErrorCode(upnpError.getCode());
            invoke.setErrorDescription("action execute failed: " + upnpError);
            connection.sendIQ(invoke);
            return;
        }
        JSONObject result = ActionInfoHelper.getResult(actionInfo);
        if (result == null) {
            invoke.setType(IQ.Type.error);
            invoke.setErrorCode(UpnpError.UPNP_INTERNAL_ERROR.getCode());
            invoke.setErrorDescription("action get result failed");
            connection.sendIQ(invoke);
            return;
        }
        // The reply reuses the request packet, so its ids and addressing stay unchanged; only the
        // type and argument list are replaced.
        invoke.setType(IQ.Type.result);
        invoke.setArgumentList(result);
        connection.sendIQ(invoke);
    }
}
