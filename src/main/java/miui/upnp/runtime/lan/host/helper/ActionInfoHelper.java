/*
 * Copies the values of one direction of arguments from a parsed SOAP request into an ActionInfo
 * and reports the outcome as a UpnpError code instead of throwing. setArgument first checks that
 * both objects carry an action and that the two action names match. It then walks the action's
 * arguments of the requested direction. Each one needs a related property definition and a SOAP
 * argument with the same name, whose string value is stored through the ActionInfo. The first
 * failure ends the walk, so arguments handled before it stay set.
 */
package miui.upnp.runtime.lan.host.helper;

import android.util.Log;

import miui.upnp.runtime.lan.common.soap.SoapArgument;
import miui.upnp.runtime.lan.common.soap.SoapObject;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.property.Property;

public class ActionInfoHelper {
    private static final String TAG = "ActionInfoHelper";

    private ActionInfoHelper() {
    }

    public static UpnpError setArgument(ActionInfo actionInfo, SoapObject soapObject, Argument.Direction direction) {
        // 如果actionInfo内无action
        if(actionInfo.getAction() == null) {
            Log.e(TAG, "ActionInfo has no action!");
            // A missing action on the ActionInfo side is reported as an internal error, while one
            // missing from the request is treated as the caller's invalid action.
            return UpnpError.UPNP_INTERNAL_ERROR;
        }
        // 如果soapObject内无action
        if(soapObject.getAction() == null) {
            Log.e(TAG, "SoapObject has no action!");
            return UpnpError.UPNP_INVALID_ACTION;
        }
        // 如果actionName无法对应
        if(!actionInfo.getAction().getName().equals(soapObject.getAction().getName())) {
            Log.d(TAG, "invalid action name!");
            return UpnpError.UPNP_INVALID_ACTION;
        }
        // 开始解析soapObject内容
        for(Argument argument : actionInfo.getAction().getArguments()) {
            // 只处理赋值目标
            if(argument.getDirection() != direction) {
                continue;
            }
            // 获取对应的property定义
            Property property = actionInfo.getProperties().get(argument.getRelatedProperty());
            // The property is looked up only to check that a definition exists; its value is not
            // used here.
            if(property == null) {
                Log.e(TAG, "getRelatedProperty failed");
                return UpnpError.UPNP_INVALID_ARGS;
            }
            // 获取soapAction内对应的argument
            SoapArgument soapArgument = soapObject.getAction().getArgument(argument.getName());
            if(soapArgument == null) {
                Log.e(TAG, "SoapArgument not found: " + argument.getName());
                return UpnpError.UPNP_INVALID_ARGS;
            }
            // A value that cannot be stored, for example one that does not parse for the
            // property's type, is reported as an invalid argument value.
            if(!actionInfo.setArgumentValueByString(argument.getName(), soapArgument.getValue(), false, direction)) {
                Log.e(TAG, "setArgumentValueByString failed: " + argument.getName());
                return UpnpError.UPNP_ARGUMENT_VALUE_INVALID;
            }
        }
        return UpnpError.OK;
    }
}
