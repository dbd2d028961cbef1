/*
 * Exposes the UPnP control point as a binder service backed by one process-wide instance.
 * initialize must run first: it sets up the local, LAN and BLE runtimes and builds a serial work
 * executor with one worker per job class, and destroy undoes both. start and stop only toggle the
 * three runtimes, and the started flag makes repeated calls harmless. No scan, invocation or
 * subscription request runs on the calling thread; each is wrapped in a job and put on the
 * executor, which hands it to the worker registered for that job's class.
 */
package miui.upnp.service.controlpoint;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

import miui.upnp.runtime.ble.UpnpBleRuntime;
import miui.upnp.runtime.lan.UpnpLanRuntime;
import miui.upnp.runtime.local.UpnpLocalRuntime;
import miui.upnp.service.controlpoint.worker.DiscoveryWorker;
import miui.upnp.service.controlpoint.worker.InvocationWorker;
import miui.upnp.service.controlpoint.worker.SubscriptionWorker;
import miui.upnp.service.controlpoint.worker.job.JobDiscovery;
import miui.upnp.service.controlpoint.worker.job.JobInvocation;
import miui.upnp.service.controlpoint.worker.job.JobSubscription;
import miui.upnp.service.handler.ICompletionHandler;
import miui.upnp.service.handler.IEventListener;
import miui.upnp.service.handler.IInvokeCompletionHandler;
import miui.upnp.service.handler.IScanListener;
import miui.upnp.service.handler.ISubscribeCompletionHandler;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.utils.CallerUtil;
import miui.upnp.utils.worker.WorkExecutor;
import miui.upnp.utils.worker.WorkExecutorFactory;

public class UpnpControlPointServiceImpl extends IUpnpControlPointService.Stub {
    private static final String TAG = UpnpControlPointServiceImpl.class.getSimpleName();

    /**
     * The class object serves as the lock, so getInstance creates at most one instance even when
     * several threads call it at once.
     */
    private static final Object classLock = UpnpControlPointServiceImpl.class;
    private static UpnpControlPointServiceImpl instance = null;
    public static UpnpControlPointServiceImpl getInstance() {
        synchronized (classLock) {
            if (instance == null) {
                instance = new UpnpControlPointServiceImpl();
            }
            return instance;
        }
    }

    //==============================================================================

    private boolean initialized;
    /**
     * Set by startIfNecessary and cleared by stopIfNecessary, so the runtimes are started or
     * stopped once per transition.
     */
    private boolean started;
    /**
     * Null until initialize runs; every request method below puts its job here.
     */
    private WorkExecutor executor;

    /**
     * Kept so CallerUtil can derive the caller name that keys each scan session.
     */
    private Context context;

    private UpnpControlPointServiceImpl() {}

    /**
     * The body runs only on the first call after construction or after destroy; later calls just
     * log.
     */
    public synchronized void initialize(Context context) {
        Log.e(TAG, "initialize");

        if (!initialized) {
            initialized = true;

            this.context = context;

            //case 0: init upnp runtime
            UpnpLocalRuntime.getInstance().initialize(context);
            UpnpLanRuntime.getInstance().initialize(context);
            UpnpBleRuntime.getInstance().initialize(context);

            //case 1: init work executor
            executor = WorkExecutorFactory.create(WorkExecutor.Type.SERIAL);
            // Workers are registered by job class, so each job put below reaches the matching
            // worker, for example JobDiscovery reaches DiscoveryWorker.
            executor.addWorker(JobDiscovery.class, new DiscoveryWorker(context));
            executor.addWorker(JobInvocation.class, new InvocationWorker(context));
            executor.addWorker(JobSubscription.class, new SubscriptionWorker(context));
            executor.start();
        }
    }

    public synchronized void destroy() {
        Log.e(TAG, "destroy");

        // Stops the executor first, then stops the runtimes if they were started, then destroys
        // them; clearing started here lets a later initialize and start bring them up again.
        if (initialized) {
            initialized = false;

            //case 0: destroy work executor
            executor.stop();

            //case 1: destroy upnp runtime
            stopIfNecessary();

            UpnpLocalRuntime.getInstance().destroy();
            UpnpLanRuntime.getInstance().destroy();
            UpnpBleRuntime.getInstance().destroy();
        }
    }

    @Override
    public void start() throws RemoteException {
        startIfNecessary();
    }

    @Override
    public void stop() throws RemoteException {
        stopIfNecessary();
    }

    @Override
    public void startScan(List<Urn> targets, ICompletionHandler handler, IScanListener listener) throws RemoteException {
        // Both scan calls derive the caller name the same way, so stopScan ends the session that
        // the same caller's startScan opened.
        String name = CallerUtil.getCallerName(context);
        Log.d(TAG, "startScan: " + name);
        executor.put(new JobDiscovery(name, targets, handler, listener));
    }

    @Override
    public void stopScan(ICompletionHandler handler) throws RemoteException {
        String name = CallerUtil.getCallerName(context);
        Log.d(TAG, "stopScan: " + name);
        // Built from only the name and handler, unlike the start request, which also carries
        // targets and a listener.
        executor.put(new JobDiscovery(name, handler));
    }

    @Override
    public void invoke(ActionInfo actionInfo, IInvokeCompletionHandler handler) throws RemoteException {
        Log.d(TAG, "invoke: " + actionInfo.getAction().getName());
        executor.put(new JobInvocation(actionInfo, handler));
    }

    @Override
    public void subscribe(SubscriptionInfo subscriptionInfo, ISubscribeCompletionHandler handler, IEventListener listener) throws RemoteException {
        Log.d(TAG, "subscribe: " + subscriptionInfo.getServiceId());
        executor.put(new JobSubscription(subscriptionInfo, handler, listener));
    }

    @Override
    public void unsubscribe(SubscriptionInfo subscriptionInfo, ICompletionHandler handler) throws RemoteException {
        Log.d(TAG, "unsubscribe: " + subscriptionInfo.getServiceId());
        // Uses the same job class as subscribe, built without an event listener.
        executor.put(new JobSubscription(subscriptionInfo, handler));
    }

    //==============================================================================

    private synchronized void startIfNecessary() {
        if (!started) {
            started = true;

            UpnpLocalRuntime.getInstance().start();
            UpnpLanRuntime.getInstance().start();
            UpnpBleRuntime.getInstance().start();
        }
    }

    private synchronized void stopIfNecessary() {
        if (started) {
            started = false;

            UpnpLocalRuntime.getInstance().stop();
            UpnpLanRuntime.getInstance().stop();
            UpnpBleRuntime.getInstance().stop();
        }
    }
}
