/*
 * Holds the fixed path that registered devices advertise as their description location.
 */
package miui.upnp.runtime.ap.constants;

public class UpnpApConstant {
    public static final String DEVICE_DESCCRIPTION = "/upnp/device/description.xml";
}
