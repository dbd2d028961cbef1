/*
 * Answers "get" IQ requests in the urn:bxmp:document namespace by asking the shared provider for
 * the document at the requested URI. It sends the same packet back carrying the content, or marked
 * as a not-found error.
 */
package miui.upnp.runtime.bt.host.document;

import miui.upnp.runtime.bt.host.provider.UpnpBtDeviceProvider;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Get;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

/**
 * An {@link IQHandler} that handles "{@code get/document}" XMP packets
 */
public class UpnpBtDocumentGetter extends IQHandler implements IQRequestHandler {

    private UpnpBtDeviceProvider provider;

    public UpnpBtDocumentGetter(UpnpBtDeviceProvider provider) {
        super("get", "urn:bxmp:document", Get.class);
        setRequestHandler(this);
        this.provider = provider;
    }

    @Override
    public void handleIqRequest(IXmpConnection connection, ExtensionIQ request) {
        Get g = (Get) request;

        // A null from the provider is the only not-found signal; any non-null string, even an
        // empty one, is returned as content.
        String content = provider.getDocument(g.getUri());
        if (content == null) {
            g.setType(IQ.Type.error);
            g.setErrorCode(UpnpError.UPNP_NOT_FOUND.getCode());
            g.setErrorDescription("file not found");
            connection.sendIQ(g);
        } else {
            g.setType(IQ.Type.result);
            g.setContent(content);
            connection.sendIQ(g);
        }
    }
}
