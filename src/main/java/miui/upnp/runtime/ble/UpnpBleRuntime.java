/*
 * Single process-wide runtime that serves UPnP over BLE and classic Bluetooth by handing each role
 * to a helper. Scanning goes to the registry, subscriptions to the event client, action calls to
 * the action invoker, and device hosting and event publishing to the host. initialize() builds the
 * Blexmp and Btxmp transports first and then the helpers that use them, so it must come before
 * every other call. start() and stop() toggle the host, and destroy() tears everything down. For
 * BLE-only devices a subscription also pins a managed link in the BLE client manager, and
 * unsubscribing releases it.
 */
package miui.upnp.runtime.ble;

import android.content.Context;
import android.util.Log;

import java.util.List;

import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.runtime.UpnpInvoker;
import miui.upnp.runtime.UpnpPublisher;
import miui.upnp.runtime.UpnpRegistrar;
import miui.upnp.runtime.UpnpRuntime;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.runtime.UpnpSubscriber;
import miui.upnp.runtime.ble.core.Blexmp;
import miui.upnp.runtime.ble.ctrlpoint.action.UpnpbtActionInvoker;
import miui.upnp.runtime.ble.ctrlpoint.event.UpnpbtEventClient;
import miui.upnp.runtime.ble.host.UpnpBleHost;
import miui.upnp.runtime.ble.manager.XmpClientManager;
import miui.upnp.runtime.ble.register.UpnpBleRegistry;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.exception.UpnpException;

public class UpnpBleRuntime implements UpnpRuntime, UpnpScanner, UpnpSubscriber, UpnpInvoker, UpnpRegistrar, UpnpPublisher {
    private static final String TAG = "ble.UpnpBleRuntime";
    private static UpnpBleRuntime sInst = null;
    private boolean initialized;
    private boolean started;
    private UpnpBleRegistry mRegistry;
    private UpnpbtActionInvoker mActionInvoker;
    private UpnpbtEventClient mEventClient;
    private UpnpBleHost mHost;

    private UpnpBleRuntime() {

    }

    /**
     * Creates the only instance lazily under the class lock, so concurrent first calls share one
     * object.
     */
    public static UpnpBleRuntime getInstance() {
        synchronized (UpnpBleRuntime.class) {
            if (null == sInst) {
                sInst = new UpnpBleRuntime();
            }
            return sInst;
        }
    }

    @Override
    public synchronized void initialize(Context context) {
        if (!initialized) {
            Log.d(TAG, "initialize");
            initialized = true;

            Blexmp.getInstance().initialize(context);
            Btxmp.getInstance().initialize(context);

            mRegistry = new UpnpBleRegistry(context);
            mRegistry.initialize(Blexmp.getInstance(), Btxmp.getInstance());

            mHost = new UpnpBleHost();
            mHost.initialize(context);

            mActionInvoker = new UpnpbtActionInvoker();
            mEventClient = new UpnpbtEventClient();

            mActionInvoker.initialize();
            mEventClient.initialize();
        }
    }

    @Override
    public synchronized void destroy() {
        if (initialized) {
            Log.d(TAG, "destroy");
            initialized = false;
            mRegistry.destroy();
            mHost.destroy();

            mActionInvoker.destroy();
            mEventClient.destroy();

            Blexmp.getInstance().destroy();
            Btxmp.getInstance().destroy();
        }
    }

    @Override
    public void start() {
        if (!started) {
            Log.d(TAG, "start");
            try {
                mHost.start();
            } catch (UpnpException e) {
                e.printStackTrace();
            }
            started = true;
        }
    }

    @Override
    public void stop() {
        if (started) {
            Log.d(TAG, "stop");
            try {
                mRegistry.stop();
                mHost.stop();
            } catch (UpnpException e) {
                e.printStackTrace();
            }
            started = false;
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void startScan(List<Urn> types, Listener listener) throws UpnpException {
        Logger.d(TAG, "startScan()");
        mRegistry.discover(types, listener);
    }

    @Override
    public void stopScan() throws UpnpException {
        Logger.d(TAG, "stopScan()");
        mRegistry.stopDiscovery();
    }

    @Override
    public void subscribe(SubscriptionInfo info, UpnpEventHandler handler) throws UpnpException {
        Logger.d(TAG, "subscribe() called with: info = [" + info + "], handler = [" + handler + "]");

        String deviceId = info.getHostAddress();
        if (!XmpClientManager.getInstance().deviceSupportUpnpBt(deviceId)
           && XmpClientManager.getInstance().deviceSupportUpnpBle(deviceId)) {
            Blexmp.getInstance().getClientManager().addManagedDevice(info.getHostAddress());
        }

        mEventClient.subscribe(info, handler);
    }

    @Override
    public void unsubscribe(SubscriptionInfo info) throws UpnpException {
        Logger.d(TAG, "unsubscribe() called with: info = [" + info + "]");

        String deviceId = info.getHostAddress();
        if (!XmpClientManager.getInstance().deviceSupportUpnpBt(deviceId)
           && XmpClientManager.getInstance().deviceSupportUpnpBle(deviceId)) {
            Blexmp.getInstance().getClientManager().removeManagedDevice(deviceId);
        }

        mEventClient.unsubscribe(info);
    }

    @Override
    public void invoke(ActionInfo action) throws UpnpException {
        Logger.d(TAG, "invoke() called with: action = [" + action + "]");
        mActionInvoker.invoke(action);
    }

    @Override
    public void register(Device device, UpnpActionHandler handler) throws UpnpException {
        Logger.d(TAG, "register() called with: device = [" + device + "], handler = [" + handler + "]");
        try {
            mRegistry.start();
            Logger.d(TAG, "start() OK");
        } catch (UpnpException e) {
            e.printStackTrace();
            Logger.e(TAG, "start() failed");
        }
        if (mHost.hasDevice(device)) {
            mHost.removeDevice(device);
        }
        mHost.addDevice(device, handler);
    }

    @Override
    public void unregister(Device device) throws UpnpException {
        Logger.d(TAG, "unregister() called with: device = [" + device + "]");
        mHost.removeDevice(device);
    }

    @Override
    public void sendEvents(EventInfo info) throws UpnpException {
        Logger.d(TAG, "sendEvents() called with: info = [" + info + "]");
        mHost.sendEvents(info);
    }

    @Override
    public void sendEvents(Service service) throws UpnpException {
        Logger.d(TAG, "sendEvents() called with: service = [" + service + "]");
        mHost.sendEvents(service);
    }
}
