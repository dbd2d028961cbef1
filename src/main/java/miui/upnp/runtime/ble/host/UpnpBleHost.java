/*
 * Exposes local devices to Bluetooth peers through two XMP servers: a BLE server created here and
 * the server taken from the shared Btxmp instance. initialize builds one device provider, a
 * notification manager, and three IQ handlers over that provider. It registers the same five
 * handlers on both servers, so either transport answers search, document, action, subscribe and
 * unsubscribe requests against one device set. Both servers are started when a device is added and
 * stopped when the provider becomes empty. initialize must run before any other method, because
 * they all use the fields it sets.
 */
package miui.upnp.runtime.ble.host;

import android.content.Context;

import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.external.btxmp.BtxmpServer;
import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.core.BlexmpServer;
import miui.upnp.runtime.ble.host.action.UpnpBtActionExecutor;
import miui.upnp.runtime.ble.host.document.UpnpBtDeviceSearcher;
import miui.upnp.runtime.ble.host.document.UpnpBtDocumentGetter;
import miui.upnp.runtime.ble.host.notification.UpnpBtNotificationManager;
import miui.upnp.runtime.ble.host.provider.UpnpBleDeviceProvider;
import miui.upnp.runtime.ble.host.provider.UpnpBleDeviceProviderImpl;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.IXmpServerHandler;
import miui.upnp.xmp.packet.iq.IQHandler;

public class UpnpBleHost implements IXmpServerHandler {
    private static final String TAG = "ble." + UpnpBleHost.class.getSimpleName();

    private BlexmpServer mBleServer;
    private BtxmpServer mBxmpServer;

    private UpnpBleDeviceProvider mProvider;

    private UpnpBtNotificationManager mNotificationManager;

    public void initialize(Context context) {
        mProvider = new UpnpBleDeviceProviderImpl();
        // The manager receives this host and the provider, and both sendEvents overloads delegate
        // to it.
        mNotificationManager = new UpnpBtNotificationManager(this, mProvider);

        IQHandler documentGetter = new UpnpBtDocumentGetter(mProvider);
        IQHandler actionExecutor = new UpnpBtActionExecutor(mProvider);
        IQHandler deviceSearcher = new UpnpBtDeviceSearcher(mProvider);

        mBleServer = new BlexmpServer();
        mBleServer.initialize(context);
        mBleServer.registerIQRequestHandler(deviceSearcher);
        mBleServer.registerIQRequestHandler(documentGetter);
        mBleServer.registerIQRequestHandler(actionExecutor);
        mBleServer.registerIQRequestHandler(mNotificationManager.getSubscribeHandler());
        mBleServer.registerIQRequestHandler(mNotificationManager.getUnsubscribeHandler());

        // Unlike the BLE server, this server is not created here; it is fetched from the Btxmp
        // singleton.
        mBxmpServer = Btxmp.getInstance().getServer();
        mBxmpServer.registerIQRequestHandler(deviceSearcher);
        mBxmpServer.registerIQRequestHandler(documentGetter);
        mBxmpServer.registerIQRequestHandler(actionExecutor);
        mBxmpServer.registerIQRequestHandler(mNotificationManager.getSubscribeHandler());
        mBxmpServer.registerIQRequestHandler(mNotificationManager.getUnsubscribeHandler());
    }

    public void destroy() {
        // Only the provider is reset here, and stopping the servers is left to stop or to removing
        // the last device.
        mProvider.reset();
    }

    public void start() throws UpnpException {
    }

    public void stop() throws UpnpException {
        mBxmpServer.stop();
        mBleServer.stop();
    }

    public void addDevice(Device device, UpnpActionHandler loader) {
        // Both servers are started on every add, before the provider stores the device, whatever
        // state the servers are already in.
        startIfNecessary();

        mProvider.add(device, loader);
    }

    public void removeDevice(Device device) {
        mProvider.remove(device);

        // The servers are stopped only once the provider holds no devices.
        if (mProvider.getDevices().size() == 0) {
            stopIfNecessary();
        }
    }

    public void sendEvents(EventInfo eventInfo) {
        Logger.d(TAG, "sendEvents() called with: eventInfo = [" + eventInfo + "]");
        mNotificationManager.sendEvents(eventInfo);
    }

    public void sendEvents(Service service) {
        Logger.d(TAG, "sendEvents() called with: service = [" + service + "]");
        mNotificationManager.sendEvents(service);
    }

    /**
     * The Btxmp server is asked first. The BLE server is consulted only when that lookup yields no
     * connection, and the result is null when neither server knows the address.
     */
    public IXmpConnection getConnection(String address) {
        IXmpConnection connection = null;
        if (mBxmpServer != null) {
            connection = mBxmpServer.getConnection(address);
        }
        if (connection == null && mBleServer != null) {
            connection = mBleServer.getConnection(address);
        }
        return connection;
    }

    @Override
    public void onConnectionCreated(IXmpConnection connection) {
        // Connection lifecycle callbacks only log the remote address.
        Logger.d(TAG, "onConnectionCreated() called with: conn = [" + connection.getRemoteAddress() + "]");
    }

    @Override
    public void onConnectionDestroy(IXmpConnection connection) {
        Logger.d(TAG, "onConnectionDestroy() called with: conn = [" + connection.getRemoteAddress() + "]");
    }

    /**
     * Each server gets this host as its handler, which is how the connection callbacks above are
     * reached.
     */
    private void startIfNecessary() {
        mBxmpServer.start(this);
        mBleServer.start(this);
    }

    private void stopIfNecessary() {
        mBxmpServer.stop();
        mBleServer.stop();
    }

    public boolean hasDevice(Device device) {
        return mProvider.hasDevice(device);
    }
}
