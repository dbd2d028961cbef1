/*
 * Answers document requests by asking the provider for the content at the requested URI. It sends
 * the same Get packet back, either as a result carrying that content or as an error with
 * UPNP_NOT_FOUND when the provider returns null.
 */
package miui.upnp.runtime.ap.host.document;

import miui.upnp.runtime.ap.host.provider.UpnpApDeviceProvider;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Get;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

public class UpnpApDocumentGetter extends IQHandler implements IQRequestHandler {

    private UpnpApDeviceProvider provider;

    /**
     * Registered for the "get" element in the document namespace, and uses the provider shared
     * with the other host handlers.
     */
    public UpnpApDocumentGetter(UpnpApDeviceProvider provider) {
        super("get", "urn:bxmp:document", Get.class);
        this.setRequestHandler(this);
        this.provider = provider;
    }

    public void handleIqRequest(IXmpConnection conn, ExtensionIQ request) {
        Get get = (Get) request;
        String content = provider.getDocument(get.getUri());
        if (content == null) {
            get.setType(IQ.Type.error);
            get.setErrorCode(UpnpError.UPNP_NOT_FOUND.getCode());
            get.setErrorDescription("file not found");
            conn.sendIQ(get);
        } else {
            get.setType(IQ.Type.result);
            get.setContent(content);
            conn.sendIQ(get);
        }
    }
}
