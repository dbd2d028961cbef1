/*
 * Serves description documents for "get" requests in urn:bxmp:document. The provider looks up the
 * content by the requested URI, and the request packet comes back either as a result holding the
 * text or as a not-found error.
 */
package miui.upnp.runtime.ble.host.document;

import miui.upnp.runtime.ble.host.provider.UpnpBleDeviceProvider;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Get;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

public class UpnpBtDocumentGetter extends IQHandler implements IQRequestHandler {
    private UpnpBleDeviceProvider provider;

    public UpnpBtDocumentGetter(UpnpBleDeviceProvider provider) {
        super("get", "urn:bxmp:document", Get.class);
        setRequestHandler(this);
        this.provider = provider;
    }

    @Override
    public void handleIqRequest(IXmpConnection connection, ExtensionIQ iq) {
        Get get = (Get) iq;
        String content = provider.getDocument(get.getUri());
        // A null document from the provider means the URI is unknown and gives UPNP_NOT_FOUND.
        if (content == null) {
            get.setType(IQ.Type.error);
            get.setErrorCode(UpnpError.UPNP_NOT_FOUND.getCode());
            get.setErrorDescription("file not found");
            connection.sendIQ(get);
            return;
        }
        get.setType(IQ.Type.result);
        get.setContent(content);
        connection.sendIQ(get);
    }
}
