/*
 * Holds the fixed description path that the runtime sets as each registered device's location.
 */
package miui.upnp.runtime.bt.constants;

public class UpnpBtConstant
{
    public final static String DEVICE_DESCCRIPTION =
        "/upnp/device/description.xml";
}
