/*
 * Answers "search" requests in urn:bxmp:device with the location of every device the provider
 * holds. The request packet is turned into the result and sent back on the same connection.
 */
package miui.upnp.runtime.ble.host.document;

import miui.upnp.runtime.ble.host.provider.UpnpBleDeviceProvider;
import miui.upnp.typedef.device.Device;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Search;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

public class UpnpBtDeviceSearcher extends IQHandler implements IQRequestHandler {
    private UpnpBleDeviceProvider provider;

    public UpnpBtDeviceSearcher(UpnpBleDeviceProvider provider) {
        super("search", "urn:bxmp:device", Search.class);
        setRequestHandler(this);
        this.provider = provider;
    }

    @Override
    public void handleIqRequest(IXmpConnection connection, ExtensionIQ iq) {
        Search search = (Search) iq;
        search.setType(IQ.Type.result);
        // With no devices, the reply is still a result, just with no locations. It is never an
        // error.
        for (Device device : provider.getDevices()) {
            search.addLocation(device.getLocation());
        }
        connection.sendIQ(search);
    }
}
