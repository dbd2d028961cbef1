/*
 * Hosts UPnP devices over a Btxmp server. initialize takes the server from the core and builds one
 * device provider, which the document getter, the action executor and the notification manager all
 * share. It then registers four IQ request handlers on that server. Devices and their action
 * handlers are added to the provider, and events go out through the notification manager. Every
 * other method uses fields set by initialize, so initialize must run first. start then opens the
 * server with this object as its connection callback.
 */
package miui.upnp.runtime.ap.host;

import android.util.Log;

import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.external.btxmp.BtxmpServer;
import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.ap.host.action.UpnpApActionExecutor;
import miui.upnp.runtime.ap.host.document.UpnpApDocumentGetter;
import miui.upnp.runtime.ap.host.notification.UpnpApNotificationManager;
import miui.upnp.runtime.ap.host.provider.UpnpApDeviceProvider;
import miui.upnp.runtime.ap.host.provider.UpnpApDeviceProviderImpl;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.IXmpServerHandler;

public class UpnpApHost implements IXmpServerHandler {

    private static final String TAG = "UpnpBtHost";

    private BtxmpServer server;
    private UpnpApDeviceProvider provider;
    private UpnpApNotificationManager notificationManager;

    public void initialize(Btxmp core) {
        Log.d(TAG, "initialize");
        this.server = core.getServer();
        this.provider = new UpnpApDeviceProviderImpl();
        // The notification manager is built before registration because it creates the subscribe
        // and unsubscribe handlers that are fetched below.
        this.notificationManager = new UpnpApNotificationManager(this.server, this.provider);

        this.server.registerIQRequestHandler(new UpnpApDocumentGetter(this.provider));
        this.server.registerIQRequestHandler(new UpnpApActionExecutor(this.provider));
        this.server.registerIQRequestHandler(this.notificationManager.getSubscribeHandler());
        this.server.registerIQRequestHandler(this.notificationManager.getUnsubscribeHandler());
    }

    /**
     * Only logs: the handlers stay registered and the server is not stopped here.
     */
    public void destroy() {
        Log.d(TAG, "destroy");
    }

    public void start() throws UpnpException {
        Log.d(TAG, "start");
        this.server.start(this);
    }

    public void stop() throws UpnpException {
        Log.d(TAG, "stop");
        this.server.stop();
    }

    public boolean hasDevice(Device device) {
        return this.provider.hasDevice(device);
    }

    public void addDevice(Device device, UpnpActionHandler handler) {
        Log.d(TAG, "addDevice");
        this.provider.add(device, handler);
    }

    public void removeDevice(Device device) {
        this.provider.remove(device);
    }

    public void sendEvents(EventInfo event) {
        Log.d(TAG, "sendEvents");
        this.notificationManager.sendEvents(event);
    }

    public void sendEvents(Service service) {
        Log.d(TAG, "sendEvents");
        this.notificationManager.sendEvents(service);
    }

    /**
     * Connection callbacks only log the remote address, and no per-connection state is kept.
     */
    public void onConnectionCreated(IXmpConnection conn) {
        Log.d(TAG, "onConnectionCreated: " + conn.getRemoteAddress());
    }

    public void onConnectionDestroy(IXmpConnection connection) {
        Log.d(TAG, "onConnectionDestroy: " + connection.getRemoteAddress());
    }
}
