/*
 * Acts as a single shared runtime that implements scanning, subscribing, invoking, registering and
 * publishing by handing each call to one of four components, all of which use one Btxmp instance.
 * initialize must run before anything else: it builds the registry, host, action invoker and event
 * client and gives each the shared Btxmp. start and stop then bring the host and registry up and
 * down. Scan calls go to the registry, subscriptions to the event client and invocations to the
 * action invoker. Registration goes to both host and registry, while event publishing goes to the
 * host alone.
 */
package miui.upnp.runtime.ap;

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
import miui.upnp.runtime.ap.constants.UpnpApConstant;
import miui.upnp.runtime.ap.ctrlpoint.action.UpnpApActionInvoker;
import miui.upnp.runtime.ap.ctrlpoint.event.UpnpApEventClient;
import miui.upnp.runtime.ap.host.UpnpApHost;
import miui.upnp.runtime.ap.registry.UpnpApRegistry;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.exception.UpnpException;

public class UpnpApRuntime implements UpnpRuntime, UpnpScanner, UpnpSubscriber, UpnpInvoker,
        UpnpRegistrar, UpnpPublisher {
    private static final String TAG = "UpnpApRuntime";
    /**
     * The class object serves as the lock, so getInstance creates at most one instance even when
     * several threads call it at once.
     */
    private static final Object classLock = UpnpApRuntime.class;
    private static UpnpApRuntime instance = null;

    /**
     * initialized and started make repeated initialize, destroy, start and stop calls in the same
     * state do nothing.
     */
    private boolean initialized;
    private boolean started;
    private UpnpApRegistry registry;
    private UpnpApHost host;
    private UpnpApActionInvoker actionInvoker;
    private UpnpApEventClient eventClient;
    private Btxmp btxmp;


    public static UpnpApRuntime getInstance() {
        synchronized (classLock) {
            if (instance == null) {
                instance = new UpnpApRuntime();
            }
            return instance;
        }
    }

    /**
     * Only Btxmp is fetched here; the other components are created in initialize, so the
     * delegating methods below need initialize to have run first.
     */
    private UpnpApRuntime() {
        btxmp = Btxmp.getInstance();
    }

    @Override
    public void initialize(Context context) {
        if (!initialized) {
            Log.d(TAG, "initialize");
            // Btxmp is initialized with the context before the components receive it, and all four
            // components are constructed before any of them is initialized.
            initialized = true;
            btxmp.initialize(context);
            registry = new UpnpApRegistry(context);
            host = new UpnpApHost();
            actionInvoker = new UpnpApActionInvoker();
            eventClient = new UpnpApEventClient();
            registry.initialize(btxmp);
            host.initialize(btxmp);
            actionInvoker.initialize(btxmp);
            eventClient.initialize(btxmp);
        }
    }

    @Override
    public void destroy() {
        if (initialized) {
            Log.d(TAG, "destroy");
            initialized = false;
            // stop runs before the destroy calls so the registry and host are stopped while they
            // are still set up.
            stop();
            registry.destroy();
            host.destroy();
            actionInvoker.destroy();
            eventClient.destroy();
            btxmp.destroy();
        }
    }

    @Override
    public void start() {
        if (!started) {
            Log.d(TAG, "start");
            // The host starts before the registry, and started becomes true only if both succeed;
            // a thrown UpnpException is printed and leaves started false, so a later start call
            // tries again.
            try {
                host.start();
                registry.start();
                started = true;
            } catch (UpnpException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        if (started) {
            Log.d(TAG, "stop");
            // Stopping runs in the reverse order, registry first and then host, and started is
            // cleared even when one of them throws.
            try {
                registry.stop();
                host.stop();
            } catch (UpnpException e) {
                e.printStackTrace();
            }
            started = false;
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "startScan");
    }

    @Override
    public void resume() {

    }

    ////////////////////////////////////////////////////////////////
    // UpnpScanner
    ////////////////////////////////////////////////////////////////
    @Override
    public void startScan(List<Urn> types, UpnpScanner.Listener listener) throws UpnpException {
        Log.d(TAG, "startScan");
        registry.startScan(types, listener);
    }

    @Override
    public void stopScan() throws UpnpException {
        Log.d(TAG, "stopScan");
        registry.stopScan();
    }

    ////////////////////////////////////////////////////////////////
    // UpnpSubscriber
    ////////////////////////////////////////////////////////////////
    @Override
    public void subscribe(SubscriptionInfo info, UpnpEventHandler handler) throws UpnpException {
        Log.d(TAG, "subscribe");
        eventClient.subscribe(info, handler);
    }

    @Override
    public void unsubscribe(SubscriptionInfo info) throws UpnpException {
        Log.d(TAG, "unsubscribe");
        eventClient.unsubscribe(info);
    }

    ////////////////////////////////////////////////////////////////
    // UpnpInvoker
    ////////////////////////////////////////////////////////////////
    @Override
    public void invoke(ActionInfo info) throws UpnpException {
        Log.d(TAG, "invoke");
        // The action is sent to the address carried inside the ActionInfo itself.
        actionInvoker.invoke(info.getAddress(), info);
    }

    ////////////////////////////////////////////////////////////////
    // UpnpRegistrar
    ////////////////////////////////////////////////////////////////

    @Override
    public void register(Device device, UpnpActionHandler handler) throws UpnpException {
        Log.d(TAG, "register");
        // Each registered device gets the fixed description path as its location before it is
        // handed to the host.
        device.setLocation(UpnpApConstant.DEVICE_DESCCRIPTION);
        // Registering a device that is already known replaces it: the old host entry and the old
        // registry entry are removed first, so the new handler and description take effect.
        if (host.hasDevice(device)) {
            host.removeDevice(device);
        }
        host.addDevice(device, handler);

        if (registry.isRegistered(device)) {
            registry.unregister(device);
        }
        registry.register(device);
    }

    @Override
    public void unregister(Device device) throws UpnpException {
        Log.d(TAG, "unregister");
        // Unregistering undoes register in the reverse order, registry before host.
        registry.unregister(device);
        host.removeDevice(device);
    }


    ////////////////////////////////////////////////////////////////
    // UpnpPublisher
    ////////////////////////////////////////////////////////////////
    @Override
    public void sendEvents(EventInfo info) throws UpnpException {
        Log.d(TAG, "sendEvents");
        host.sendEvents(info);
    }

    @Override
    public void sendEvents(Service service) throws UpnpException {
        Log.d(TAG, "sendEvents");
        host.sendEvents(service);
    }


}
