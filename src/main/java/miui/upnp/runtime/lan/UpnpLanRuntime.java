/*
 * Keeps one shared runtime that plugs a Jetty-backed HTTP layer into a device host, an event
 * subscriber, an action invoker and a registry, and passes every scan, subscribe, invoke, register
 * and publish call on to one of them. initialize() must run before anything else, because the
 * components are created there. start() only records the request and registers a connectivity
 * receiver. The HTTP server, host and registry are started when that receiver reports a Wi-Fi or
 * Ethernet connection, and stopped on disconnect, stop() or destroy(). The flags start and running
 * together decide whether a network callback brings the stack up or takes it down.
 */
package miui.upnp.runtime.lan;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.List;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.runtime.UpnpInvoker;
import miui.upnp.runtime.UpnpPublisher;
import miui.upnp.runtime.UpnpRegistrar;
import miui.upnp.runtime.UpnpRuntime;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.runtime.UpnpSubscriber;
import miui.upnp.runtime.lan.core.UpnpHttp;
import miui.upnp.runtime.lan.core.UpnpHttpFactory;
import miui.upnp.runtime.lan.core.UpnpHttpImplType;
import miui.upnp.runtime.lan.ctrlpoint.UpnpLanActionInvoker;
import miui.upnp.runtime.lan.ctrlpoint.UpnpLanSubscriber;
import miui.upnp.runtime.lan.host.UpnpLanHost;
import miui.upnp.runtime.lan.registry.UpnpLanRegistry;
import miui.upnp.runtime.lan.utils.NetworkChangeListener;
import miui.upnp.runtime.lan.utils.NetworkChangeReceiver;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.exception.UpnpException;

public class UpnpLanRuntime implements UpnpRuntime, UpnpScanner, UpnpSubscriber, UpnpInvoker, UpnpRegistrar, UpnpPublisher, NetworkChangeListener {
    private static final String TAG = UpnpLanRuntime.class.getSimpleName();
    /**
     * Locking on the class object makes getInstance create at most one instance, even when first
     * called from several threads at once.
     */
    private static final Object classLock = UpnpLanRuntime.class;
    private static UpnpLanRuntime instance = null;

    private Context context;
    private NetworkChangeReceiver receiver;
    /**
     * Guards initialize() and destroy(), so a repeated call to either does nothing.
     */
    private boolean initialized;
    /**
     * Set by start() and cleared by stop(); while it is false, a connectivity callback cannot
     * bring the stack up.
     */
    private boolean start;
    /**
     * Becomes true only after the server, host and registry have all started without an exception.
     */
    private boolean running;

    private UpnpHttp http;
    private UpnpLanHost host;
    private UpnpLanRegistry registry;
    private UpnpLanSubscriber subscriber;
    private UpnpLanActionInvoker actionInvoker;

    public static UpnpLanRuntime getInstance() {
        synchronized (classLock) {
            if (instance == null) {
                instance = new UpnpLanRuntime();
            }
            return instance;
        }
    }

    private UpnpLanRuntime() {
    }

    @Override
    public synchronized void initialize(Context context) {
        if (!initialized) {
            Log.d(TAG, "initialize");

            this.initialized = true;
            this.context = context;
            this.http = UpnpHttpFactory.create(UpnpHttpImplType.JETTY);
            this.http.initialize(context);
            this.host = new UpnpLanHost();
            this.registry = new UpnpLanRegistry();
            this.subscriber = new UpnpLanSubscriber();
            this.actionInvoker = new UpnpLanActionInvoker();

            host.initialize(http);
            subscriber.initialize(http);
            actionInvoker.initialize(http);
            registry.initialize();
        }
    }

    @Override
    public synchronized void destroy() {
        if (initialized) {
            Log.d(TAG, "destroy");

            this.initialized = false;
            // Stopping comes before the component destroy calls, so the server, host and registry
            // are shut down and the receiver removed while those objects still exist.
            this.stop();

            host.destroy();
            subscriber.destroy();
            actionInvoker.destroy();
            registry.destroy();
            http.destroy();
        }
    }

    @Override
    public synchronized void start() {
        Log.d(TAG, "start");

        start = true;

        registerWifiReceiver();
    }

    @Override
    public synchronized void stop() {
        Log.d(TAG, "stop");

        stopIfNecessary();
        unregisterWifiReceiver();

        start = false;
    }

    @Override
    public synchronized void pause() {

    }

    @Override
    public synchronized void resume() {

    }

    @Override
    public void startScan(List<Urn> types, UpnpScanner.Listener listener) throws UpnpException {
        Log.d(TAG, "startScan");

        registry.discover(types, listener);
    }

    @Override
    public void stopScan() throws UpnpException {
        Log.d(TAG, "stopScan");

        registry.stopDiscovery();
    }

    @Override
    public void subscribe(SubscriptionInfo info, UpnpEventHandler handler) throws UpnpException {
        Log.d(TAG, "subscribe");

        subscriber.subscribe(info, handler);
    }

    @Override
    public void unsubscribe(SubscriptionInfo info) throws UpnpException {
        Log.d(TAG, "unsubscribe");

        subscriber.unsubscribe(info);
    }

    @Override
    public void invoke(ActionInfo action) throws UpnpException {
        Log.d(TAG, "invoke");

        actionInvoker.invoke(action);
    }

    @Override
    public void register(Device device, UpnpActionHandler handler) throws UpnpException {
        Log.d(TAG, "register");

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
        // Teardown runs in the reverse order of register: the registry first, then the host.
        Log.d(TAG, "unregister");

        registry.unregister(device);
        host.removeDevice(device);
    }

    @Override
    public void sendEvents(EventInfo eventInfo) throws UpnpException {
        Log.d(TAG, "sendEvents");

        host.sendEvents(eventInfo);
    }

    @Override
    public void sendEvents(Service data) throws UpnpException {
        Log.d(TAG, "sendEvents");

        host.sendEvents(data);
    }

    private void registerWifiReceiver() {
        // The null check means repeated start() calls register only one receiver.
        if (receiver == null) {
            receiver = new NetworkChangeReceiver(this);

            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, filter);
        }
    }

    private void unregisterWifiReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Cleared so that a later start() registers a fresh receiver.
            receiver = null;
        }
    }

    @Override
    public void onWifiConnected() {
        // The callback itself is not synchronized, but startIfNecessary is, so it is serialized
        // with start() and stop().
        Log.e(TAG, "onWifiConnected");

        startIfNecessary();
    }

    @Override
    public void onWifiDisconnected() {
        Log.e(TAG, "onWifiDisconnected");

        stopIfNecessary();
    }

    @Override
    public void onEthernetConnected() {
        Log.e(TAG, "onEthernetConnected");

        startIfNecessary();
    }

    @Override
    public void onEthernetDisconnected() {
        Log.e(TAG, "onEthernetDisconnected");

        stopIfNecessary();
    }

    /**
     * Returns early unless start() was requested and the stack is not yet running. The server
     * starts first because the registry needs its listening port. running is set only if all three
     * steps succeed; after an UpnpException it stays false, so the next connect event tries again.
     */
    private synchronized void startIfNecessary() {
        Log.d(TAG, "startIfNecessary");

        if (!start) {
            Log.d(TAG, "not start");

            return;
        }

        if (running) {
            Log.d(TAG, "already running");

            return;
        }

        Log.d(TAG, "start HttpServer & UpnpHost & UpnpRegistry");

        try {
            http.getServer().start();
            host.start();
            registry.start(http.getServer().getListeningPort());
            running = true;
        } catch (UpnpException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shuts down in the reverse order of startIfNecessary: registry, host, then server. If an
     * UpnpException is thrown, running stays true.
     */
    private synchronized void stopIfNecessary() {
        Log.d(TAG, "stopIfNecessary");

        if (!running) {
            Log.d(TAG, "not running");

            return;
        }

        Log.e(TAG, "stop HttpServer & UpnpHost & UpnpRegistry");

        try {
            registry.stop();
            host.stop();
            http.getServer().stop();
            running = false;
        } catch (UpnpException e) {
            e.printStackTrace();
        }
    }
}
