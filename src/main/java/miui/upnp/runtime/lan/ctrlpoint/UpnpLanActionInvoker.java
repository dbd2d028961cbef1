/*
 * Performs a UPnP action call over SOAP. The IN arguments of an action are read from their related
 * properties and packed into a SOAP request aimed at the service's control URL. The request is
 * sent through the shared HTTP client, and the OUT values in the response are written back into
 * the related properties. initialize must supply the HTTP facade before invoke is used, and
 * destroy does nothing. Results come back through the same ActionInfo the caller passed in, whose
 * property map is both the input source and the output target.
 */
package miui.upnp.runtime.lan.ctrlpoint;

import android.util.Log;

import miui.upnp.runtime.lan.common.soap.SoapAction;
import miui.upnp.runtime.lan.common.soap.SoapArgument;
import miui.upnp.runtime.lan.common.soap.SoapDefinition;
import miui.upnp.runtime.lan.common.soap.SoapMessage;
import miui.upnp.runtime.lan.common.soap.SoapObject;
import miui.upnp.runtime.lan.core.UpnpHttp;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.typedef.property.Property;

public class UpnpLanActionInvoker {
    private final static String TAG = UpnpLanActionInvoker.class.getSimpleName();
    private UpnpHttp http;

    public void initialize(UpnpHttp http) {
        this.http = http;
    } // end initialize

    public void destroy() {

    } // end destroy

    /**
     * On return the OUT properties of info hold the response values. Transport errors propagate
     * from the client, and a value a property cannot accept raises ACTION_EXECUTE.
     */
    public void invoke(ActionInfo info) throws UpnpException {
        Log.d(TAG, String.format("invoke: %s", info.getAction().getName()));
        SoapMessage soap = toSoapMessage(info);
        // may generate UpnpException
        http.getClient().execute(soap);

        // The response is read back from the same message object that execute was given.
        parseResult(info, soap.getResponse());
    } // end invoke

    /**
     * An OUT argument whose related property is missing from the map, or that the response lacks,
     * is logged and skipped, and that property keeps its old value. Only a value the property
     * rejects aborts the parse, and properties set earlier in the loop keep their new values.
     */
    private void parseResult(ActionInfo invocation, SoapObject result) throws UpnpException {
        for (Argument a : invocation.getAction().getArguments()) {
            if (a.getDirection() == Argument.Direction.OUT) {
                Property p = invocation.getProperties().get(a.getRelatedProperty());
                if (p == null) {
                    Log.e(TAG, "getRelatedProperty failed"); continue;
                }
                SoapArgument soapArgument = result.getAction().getArgument(a.getName());
                if (soapArgument == null) {
                    Log.e(TAG, "SoapObject getArgument failed: " + a.getName()); continue;
                }
                if (!p.setDataValueByString(soapArgument.getValue(), true)) {
                    Log.d(TAG, "setDataValueByString failed");
                    throw new UpnpException(UpnpError.ACTION_EXECUTE, "setDataValueByString failed");
                }
            }
        }
    }

    private SoapMessage toSoapMessage(ActionInfo info) {
        String xmlns = info.getServiceType().toString();
        String name = info.getAction().getName();
        // The SOAPAction value is the service type and the action name joined by '#' and wrapped
        // in double quotes; for type T and action Play it becomes "T#Play" with the quotes
        // included.
        String soapActionName = String.format("\"%s#%s\"", xmlns, name);

        // soap:action
        SoapAction soapAction = new SoapAction(name, xmlns);
        // soap:arguments
        for (Argument a : info.getAction().getArguments()) {
            // Only IN arguments are sent, in the order the action lists them. One whose property
            // is missing is dropped with a log message and does not fail the call.
            if (a.getDirection() == Argument.Direction.IN) {
                Property p = info.getProperties().get(a.getRelatedProperty());
                if (p == null) {
                    Log.e(TAG, "getRelatedProperty failed"); continue;
                }
                soapAction.add(new SoapArgument(a.getName(), p.getCurrentStringValue()));
            }
        }
        // soap:object
        SoapObject request = new SoapObject();
        request.setNamespaceURI(SoapDefinition.XMLNS_ENVELOPE);
        request.setAction(soapAction);
        // soap:message
        SoapMessage soap = new SoapMessage(soapActionName, request);
        // The request goes to the device's address and host port, with the control URL as its
        // path.
        soap.setHostIp(info.getAddress());
        soap.setHostPort(info.getHostPort());
        soap.setUri(info.getControlUrl());
        return soap;
    }
}
