/*
 * Handles SOAP action POSTs in a fixed chain. It resolves the action from the URI and SOAPAction
 * header, finds the owning device's handler, parses the body, copies the IN arguments, runs the
 * handler, and replies with a SOAP response built from the request and the filled action. The
 * first step that fails ends the request with a UPnP error response, and no later step runs.
 */
package miui.upnp.runtime.lan.host;

import android.util.Log;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.lan.common.soap.SoapObject;
import miui.upnp.runtime.lan.common.soap.SoapObjectBuilder;
import miui.upnp.runtime.lan.core.UpnpHttpConnection;
import miui.upnp.runtime.lan.core.handler.UpnpPostHandler;
import miui.upnp.runtime.lan.host.helper.ActionInfoHelper;
import miui.upnp.runtime.lan.host.helper.SoapObjectHelper;
import miui.upnp.runtime.lan.host.provider.UpnpLanDeviceProvider;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;

public class UpnpLanHostActionExecutor implements UpnpPostHandler {

    private static final String TAG = "UpnpLanActionExecutor";

    private UpnpLanDeviceProvider provider;

    public UpnpLanHostActionExecutor(UpnpLanDeviceProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onPost(UpnpHttpConnection conn, String uri, String soapAction, String content) {
        Log.e(TAG, "execute: " + uri);
        Log.e(TAG, "soapAction: " + soapAction);
        Log.e(TAG, "content: " + content);

        // A null result means the provider matched no action to this URI and SOAPAction pair. The
        // reply is invalid-action, and no handler is looked up.
        ActionInfo action = provider.getActionInfo(uri, soapAction);
        if (action == null) {
            conn.sendResponse(UpnpError.UPNP_INVALID_ACTION);
            return;
        }

        UpnpActionHandler handler = provider.getActionHandler(action.getDeviceId());
        if (handler == null) {
            conn.sendResponse(UpnpError.UPNP_ACTION_FAILED);
            return;
        }

        // getBytes() uses the platform default charset. A body that fails to parse is answered as
        // action-failed.
        SoapObject requestObject = SoapObjectBuilder.create(content.getBytes());
        if (requestObject == null) {
            conn.sendResponse(UpnpError.UPNP_ACTION_FAILED);
            return;
        }

        // Fills the action's IN arguments from the parsed request. Any non-OK error, such as a bad
        // argument, goes back to the client as is, before the handler is called.
        UpnpError error = ActionInfoHelper.setArgument(action, requestObject, Argument.Direction.IN);
        if (!error.equals(UpnpError.OK)) {
            conn.sendResponse(error);
            return;
        }

        // The handler receives this same ActionInfo object. The response below is built from it
        // after the call, so values the handler sets on it can reach the reply.
        error = handler.onAction(action);
        if (!error.equals(UpnpError.OK)) {
            conn.sendResponse(error);
            return;
        }

        SoapObject responseObject = SoapObjectHelper.createResponse(requestObject, action);
        if (responseObject == null) {
            conn.sendResponse(UpnpError.UPNP_ACTION_FAILED);
            return;
        }

        String xml = SoapObjectBuilder.toXml(responseObject);
        Log.e(TAG, "sendResponse: " + xml);
        conn.sendResponse(xml);
    }

}
