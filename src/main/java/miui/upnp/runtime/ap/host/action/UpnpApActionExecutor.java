/*
 * Serves action invocation requests. It looks up the ActionInfo and the device's action handler in
 * the provider, fills the IN arguments from the request, runs the handler, and collects the OUT
 * results with ActionInfoHelper. Each reply is the same Invoke packet sent back on its connection,
 * with its type switched to result or error. Every path sends one reply and returns.
 */
package miui.upnp.runtime.ap.host.action;

import android.util.Log;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.ap.host.provider.UpnpApDeviceProvider;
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

public class UpnpApActionExecutor extends IQHandler implements IQRequestHandler {

    private static final String TAG = UpnpApActionExecutor.class.getSimpleName();

    private UpnpApDeviceProvider provider;

    public UpnpApActionExecutor(UpnpApDeviceProvider provider) {
        // Element name, namespace and packet class are handed to IQHandler. The object is its own
        // request handler, and the host registers it with the server.
        super("invoke", "urn:bxmp:action", Invoke.class);
        this.setRequestHandler(this);
        this.provider = provider;
    }

    public void handleIqRequest(IXmpConnection conn, ExtensionIQ request) {
        Invoke invoke = (Invoke) request;

        Log.e(TAG, "deviceId: " + invoke.getDeviceId());
        Log.e(TAG, "serviceId: " + invoke.getServiceId());
        Log.e(TAG, "action: " + invoke.getAction());

        // A null lookup is answered with UPNP_INVALID_ACTION and no later step runs.
        ActionInfo info = this.provider.getActionInfo(invoke.getDeviceId(), invoke.getServiceId(), invoke.getAction());
        if (info == null) {
            invoke.setType(IQ.Type.error);
            invoke.setErrorCode(UpnpError.UPNP_INVALID_ACTION.getCode());
            invoke.setErrorDescription("action invalid");
            conn.sendIQ(invoke);
            return;
        }

        UpnpActionHandler handler = this.provider.getActionHandler(info.getDeviceId());
        if (handler == null) {
            invoke.setType(IQ.Type.error);
            invoke.setErrorCode(UpnpError.UPNP_INTERNAL_ERROR.getCode());
            invoke.setErrorDescription("action handler not found");
            conn.sendIQ(invoke);
            return;
        }

        // Argument errors keep their own code, for example UPNP_ARGUMENT_VALUE_INVALID when a
        // value is rejected. A handler failure below is reported as UPNP_INTERNAL_ERROR, with the
        // handler's error shown only in the description.
        UpnpError error = ActionInfoHelper.setArgument(info, invoke.getArgumentList(), Argument.Direction.IN);
        if (!error.equals(UpnpError.OK)) {
            invoke.setType(IQ.Type.error);
            invoke.setErrorCode(error.getCode());
            invoke.setErrorDescription("action argument invalid");
            conn.sendIQ(invoke);
            return;
        }

        error = handler.onAction(info);
        if (!error.equals(UpnpError.OK)) {
            invoke.setType(IQ.Type.error);
            invoke.setErrorCode(UpnpError.UPNP_INTERNAL_ERROR.getCode());
            invoke.setErrorDescription("action execute failed: " + error);
            conn.sendIQ(invoke);
            return;
        }

        JSONObject object = ActionInfoHelper.getResult(info);
        if (object == null) {
            invoke.setType(IQ.Type.error);
            invoke.setErrorCode(UpnpError.UPNP_INTERNAL_ERROR.getCode());
            invoke.setErrorDescription("action get result failed");
            conn.sendIQ(invoke);
            return;
        }

        // The argument list is replaced with the output arguments built by getResult.
        invoke.setType(IQ.Type.result);
        invoke.setArgumentList(object);
        conn.sendIQ(invoke);
    }
}
