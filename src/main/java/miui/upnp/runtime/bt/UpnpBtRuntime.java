/*
 * A single shared runtime that connects the Bluetooth XMP transport, Btxmp, to four helpers: a
 * registry, a host, an action invoker and an event client. It offers them through the runtime,
 * scanner, subscriber, invoker, registrar and publisher interfaces. initialize builds each helper
 * and hands it the same Btxmp. start starts the host and then the registry, stop reverses that
 * order, and destroy stops the runtime before tearing everything down. Scanning goes to the
 * registry, subscriptions to the event client, action calls to the invoker, device registration to
 * both host and registry, and outgoing events to the host. The helper fields stay null until
 * initialize runs, so the non-lifecycle methods depend on it having been called.
 */
package miui.upnp.runtime.bt;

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
import miui.upnp.runtime.bt.constants.UpnpBtConstant;
import miui.upnp.runtime.bt.ctrlpoint.action.UpnpBtActionInvoker;
import miui.upnp.runtime.bt.ctrlpoint.event.UpnpBtEventClient;
import miui.upnp.runtime.bt.host.UpnpBtHost;
import miui.upnp.runtime.bt.registry.UpnpBtRegistry;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.exception.UpnpException;

public class UpnpBtRuntime
    implements UpnpRuntime, UpnpScanner, UpnpSubscriber, UpnpInvoker, UpnpRegistrar, UpnpPublisher
{
    private static final String TAG = "UpnpBtRuntime";

    /**
     * The Class object itself is the lock, and it guards only the lazy creation of instance.
     */
    private static final Object classLock = UpnpBtRuntime.class;
    private static UpnpBtRuntime instance = null;

    private Btxmp btxmp;

    private UpnpBtRegistry       registry;
    private UpnpBtHost           host;
    private UpnpBtActionInvoker  actionInvoker;
    private UpnpBtEventClient    eventClient;

    private boolean initialized;
    private boolean started;

    /**
     * The first call creates the runtime and every later call returns that same object. The lock
     * makes concurrent first calls agree on one instance.
     */
    public static UpnpBtRuntime getInstance()
    {
        synchronized (classLock) {
            if (instance == null)
                instance = new UpnpBtRuntime();
            return instance;
        }
    }

    /**
     * Only the Btxmp singleton is fetched here. The helpers do not exist until initialize runs.
     */
    private UpnpBtRuntime()
    {
        btxmp = Btxmp.getInstance();
    }

    @Override
    public void initialize(Context context)
    {
        // A second initialize does nothing, so the helpers and Btxmp are set up once until destroy
        // clears the flag.
        if (initialized)
            return;

        Log.d(TAG, "initialize");
        initialized = true;

        // Btxmp is initialized with the context before any helper receives it.
        btxmp.initialize(context);

        registry = new UpnpBtRegistry(context);
        host = new UpnpBtHost();
        actionInvoker = new UpnpBtActionInvoker();
        eventClient = new UpnpBtEventClient();

        // Every helper shares this one Btxmp instance.
        registry.initialize(btxmp);
        host.initialize(btxmp);
        actionInvoker.initialize(btxmp);
        eventClient.initialize(btxmp);
    }

    @Override
    public void destroy()
    {
        // destroy acts only after initialize. It stops the runtime first, so the registry and host
        // are stopped before they are destroyed.
        if (!initialized)
            return;

        Log.d(TAG, "destroy");
        initialized = false;

        stop();

        registry.destroy();
        host.destroy();
        actionInvoker.destroy();
        eventClient.destroy();

        // Btxmp is destroyed last, after the helpers that hold a reference to it.
        btxmp.destroy();
    }

    @Override
    public void start()
    {
        if (started)
            return;

        Log.d(TAG, "start");
        // The host starts before the registry and, in stop, stops after it. A failure is only
        // logged and leaves started unset, so calling start again retries.
        try {
            host.start();
            registry.start();
            started = true;
        } catch (UpnpException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop()
    {
        if (!started)
            return;

        Log.d(TAG, "stop");
        // The registry stops before the host. started is cleared even when stopping throws, so a
        // later stop call does nothing.
        try {
            registry.stop();
            host.stop();
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        started = false;
    }

    /**
     * pause and resume do no work in this runtime.
     */
    @Override
    public void pause()
    {
    }

    @Override
    public void resume()
    {
    }

    @Override
    public void startScan(List<Urn> serviceList, UpnpScanner.Listener listener)
        throws UpnpException
    {
        Log.d(TAG, "startScan");
        // The requested service URNs and the listener are passed unchanged to the registry's
        // discovery.
        registry.discover(serviceList, listener);
    }

    @Override
    public void stopScan()
        throws UpnpException
    {
        Log.d(TAG, "stopScan");
        registry.stopDiscovery();
    }

    @Override
    public void subscribe(SubscriptionInfo subscriptionInfo, UpnpEventHandler eventHandler)
        throws UpnpException
    {
        Log.d(TAG, "subscribe");
        eventClient.subscribe(subscriptionInfo, eventHandler);
    }

    @Override
    public void unsubscribe(SubscriptionInfo subscriptionInfo)
        throws UpnpException
    {
        Log.d(TAG, "unsubscribe");
        eventClient.unsubscribe(subscriptionInfo);
    }

    @Override
    public void invoke(ActionInfo actionInfo)
        throws UpnpException
    {
        Log.d(TAG, "invoke");
        actionInvoker.invoke(actionInfo);
    }

    @Override
    public void register(Device device, UpnpActionHandler actionHandler)
        throws UpnpException
    {
        Log.d(TAG, "register");
        // The device's location is set to the fixed description path before the host or registry
        // sees it.
        device.setLocation(UpnpBtConstant.DEVICE_DESCCRIPTION);
        // Registering a device again replaces it. The host drops its old entry before taking the
        // new action handler, and the registry unregisters it before registering it again. The
        // host gets the device before the registry registers it.
        if (host.hasDevice(device))
            host.removeDevice(device);
        host.addDevice(device, actionHandler);
        if (registry.isRegistered(device))
            registry.unregister(device);
        registry.register(device);
    }

    @Override
    public void unregister(Device device)
        throws UpnpException
    {
        Log.d(TAG, "unregister");
        // Unregistering runs in the reverse order of register: the registry first, then the host.
        registry.unregister(device);
        host.removeDevice(device);
    }

    @Override
    public void sendEvents(EventInfo eventInfo)
        throws UpnpException
    {
        Log.d(TAG, "sendEvents");
        host.sendEvents(eventInfo);
    }

    @Override
    public void sendEvents(Service service)
        throws UpnpException
    {
        Log.d(TAG, "sendEvents");
        // Both sendEvents overloads forward to the host, one with an EventInfo and one with a
        // whole Service.
        host.sendEvents(service);
    }
}
