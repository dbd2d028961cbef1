/*
 * Builds the SOAP response for an invoked action from the incoming request and the completed
 * ActionInfo. The response copies the request's envelope and action namespaces. It holds one SOAP
 * argument per OUT argument of the action, each filled with the current string value of the
 * matching result.
 */
package miui.upnp.runtime.lan.host.helper;

import android.util.Log;

import miui.upnp.runtime.lan.common.soap.SoapAction;
import miui.upnp.runtime.lan.common.soap.SoapArgument;
import miui.upnp.runtime.lan.common.soap.SoapObject;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.property.Property;

public class SoapObjectHelper {
    private static final String TAG = "SoapObjectHelper";

    /**
     * The request must carry an action, because its namespace and name are read without a check;
     * the ActionInfo's results must already be filled in.
     */
    public static SoapObject createResponse(SoapObject soapObject, ActionInfo actionInfo) {
        SoapObject response = new SoapObject();
        response.setNamespaceURI(soapObject.getNamespaceURI());
        response.setNamespacePrefix(soapObject.getNamespacePrefix());
        SoapAction soapAction = new SoapAction();
        // set attribute
        soapAction.setNamespacePrefix(soapObject.getAction().getNamespacePrefix());
        soapAction.setNamespaceURI(soapObject.getAction().getNamespaceURI());
        // The response element is named after the request action, so "GetVolume" becomes
        // "GetVolumeResponse".
        soapAction.setName(soapObject.getAction().getName() + "Response");
        // parse Arguments
        for(Argument argument : actionInfo.getAction().getArguments()) {
            if(argument.getDirection() != Argument.Direction.OUT) {
                continue;
            }
            SoapArgument soapArgument = new SoapArgument();
            Property property = actionInfo.getResult(argument.getName());
            if(property == null) {
                Log.e(TAG, "Result not found: " + argument.getName());
                // A single missing result discards the whole response, so callers must handle
                // null.
                return null;
            }
            soapArgument.setName(argument.getName());
            soapArgument.setValue(property.getCurrentStringValue());
            soapAction.add(soapArgument);
        }
        response.setAction(soapAction);
        return response;
    }
}
