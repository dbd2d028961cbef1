/*
 * Serves HTTP GET requests by passing the requested URL to the shared device provider and sending
 * whatever document it returns, unchanged, as the response, without checking for an empty or null
 * result here.
 */
package miui.upnp.runtime.lan.host;

import android.util.Log;

import miui.upnp.runtime.lan.core.UpnpHttpConnection;
import miui.upnp.runtime.lan.core.handler.UpnpGetHandler;
import miui.upnp.runtime.lan.host.provider.UpnpLanDeviceProvider;

public class UpnpLanHostDocumentGetter implements UpnpGetHandler {

    private static final String TAG = UpnpLanHostDocumentGetter.class.getSimpleName();

    private UpnpLanDeviceProvider provider;

    public UpnpLanHostDocumentGetter(UpnpLanDeviceProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onGet(UpnpHttpConnection conn, String url) {
        Log.d(TAG, "onGet: " + url);
        conn.sendResponse(provider.getDocument(url));
    }

}
