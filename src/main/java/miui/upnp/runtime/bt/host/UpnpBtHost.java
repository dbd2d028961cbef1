/*
 * Wires a Bluetooth XMP server to one device provider so remote peers can fetch documents from
 * hosted UPnP devices, invoke their actions and subscribe to their events. initialize takes the
 * server from the given Btxmp and creates a single provider. It then registers four IQ request
 * handlers that all share that provider: document fetch, action invocation, subscribe and
 * unsubscribe. Devices added here go into the same provider, so the handlers see them at once.
 * initialize must run before start and the other methods, because they dereference the fields it
 * sets.
 */
package miui.upnp.runtime.bt.host;

import android.util.Log;

import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.external.btxmp.BtxmpServer;
import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.bt.host.action.UpnpBtActionExecutor;
import miui.upnp.runtime.bt.host.document.UpnpBtDocumentGetter;
import miui.upnp.runtime.bt.host.notification.UpnpBtNotificationManager;
import miui.upnp.runtime.bt.host.provider.UpnpBtDeviceProvider;
import miui.upnp.runtime.bt.host.provider.UpnpBtDeviceProviderImpl;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.IXmpServerHandler;

public class UpnpBtHost implements IXmpServerHandler {

    private static final String TAG = UpnpBtHost.class.getSimpleName();

    /**
     * Null until initialize runs, so calling start, stop or sendEvents before it throws
     * NullPointerException.
     */
    private BtxmpServer server;

    private UpnpBtDeviceProvider provider;
    private UpnpBtNotificationManager notificationManager;

    public UpnpBtHost() {
    }

    public void initialize(Btxmp xmp) {
        Log.d(TAG, "initialize");
        server = xmp.getServer();
        provider = new UpnpBtDeviceProviderImpl();
        // The notification manager is built before registration because it owns the subscribe and
        // unsubscribe handlers that are fetched and registered below.
        notificationManager = new UpnpBtNotificationManager(server, provider);
        server.registerIQRequestHandler(new UpnpBtDocumentGetter(provider));
        server.registerIQRequestHandler(new UpnpBtActionExecutor(provider));
        server.registerIQRequestHandler(notificationManager.getSubscribeHandler());
        server.registerIQRequestHandler(notificationManager.getUnsubscribeHandler());
    }

    public void destroy() {
        Log.d(TAG, "destroy");
    }

    public void start() throws UpnpException {
        Log.d(TAG, "start");
        // Passes this host as the server handler, so connection open and close callbacks arrive at
        // the two overrides below.
        server.start(this);
    }

    public void stop() throws UpnpException {
        Log.d(TAG, "stop");
        server.stop();
    }

    public boolean hasDevice(Device device) {
        return provider.hasDevice(device);
    }

    public void addDevice(Device device, UpnpActionHandler handler) {
        Log.d(TAG, "addDevice");
        provider.add(device, handler);
    }

    public void removeDevice(Device device) {
        provider.remove(device);
    }

    public void sendEvents(EventInfo info) {
        Log.d(TAG, "sendEvents");
        notificationManager.sendEvents(info);
    }

    public void sendEvents(Service service) {
        Log.d(TAG, "sendEvents");
        notificationManager.sendEvents(service);
    }

    @Override
    public void onConnectionCreated(IXmpConnection connection) {
        Log.d(TAG, "onConnectionCreated: " + connection.getRemoteAddress());
    }

    @Override
    public void onConnectionDestroy(IXmpConnection connection) {
        Log.d(TAG, "onConnectionDestroy: " + connection.getRemoteAddress());
    }
}
