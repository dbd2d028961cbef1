/*
 * Binder service for the device side. It is a process-wide singleton that brings up the local, LAN
 * and BLE runtimes and a SERIAL work executor. Calls go in the order initialize, then start and
 * stop as often as needed, then destroy. register, unregister and sendEvents only wrap their
 * arguments in JobRegistry or JobPublish jobs and put them on the executor, whose workers carry
 * them out. The initialized and started flags turn repeated initialize, destroy, start and stop
 * calls into no-ops.
 */
package miui.upnp.service.host;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import miui.upnp.runtime.ble.UpnpBleRuntime;
import miui.upnp.runtime.lan.UpnpLanRuntime;
import miui.upnp.runtime.local.UpnpLocalRuntime;
import miui.upnp.service.handler.IActionListener;
import miui.upnp.service.handler.ICompletionHandler;
import miui.upnp.service.host.worker.PublishWorker;
import miui.upnp.service.host.worker.RegistryWorker;
import miui.upnp.service.host.worker.job.JobPublish;
import miui.upnp.service.host.worker.job.JobRegistry;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.utils.worker.WorkExecutor;
import miui.upnp.utils.worker.WorkExecutorFactory;

/**
 * Upnp 设备端 Service 实现
 */
public class UpnpHostServiceImpl extends IUpnpHostService.Stub {

    private static final String TAG = UpnpHostServiceImpl.class.getSimpleName();

    private static final Object classLock = UpnpHostServiceImpl.class;
    private static UpnpHostServiceImpl instance = null;

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls get the
     * same object. The instance has no context or executor until initialize is called.
     */
    public static UpnpHostServiceImpl getInstance() {
        synchronized (classLock) {
            if (instance == null) {
                instance = new UpnpHostServiceImpl();
            }
            return instance;
        }
    }
    private UpnpHostServiceImpl() { }

    private Context context;
    private WorkExecutor executor;
    private boolean initialized = false;
    private boolean started = false;

    /** 初始化 */
    public synchronized void initialize(Context context) {
        Log.e(TAG, "initialize");

        // Only the first call after construction or after destroy does anything; a later call with
        // another context is ignored.
        if (!initialized) {
            initialized = true;

            this.context = context;

            UpnpLocalRuntime.getInstance().initialize(context);
            UpnpLanRuntime.getInstance().initialize(context);
            UpnpBleRuntime.getInstance().initialize(context);

            // Jobs are sent to workers by their class: JobRegistry to RegistryWorker and
            // JobPublish to PublishWorker.
            executor = WorkExecutorFactory.create(WorkExecutor.Type.SERIAL);
            executor.addWorker(JobRegistry.class, new RegistryWorker(context));
            executor.addWorker(JobPublish.class, new PublishWorker(context));
            executor.start();
        }
    }

    /** 销毁 */
    public synchronized void destroy() {
        Log.e(TAG, "destroy");

        if (initialized) {
            initialized = false;

            // The executor stops before the runtimes are stopped and destroyed. stopIfNecessary
            // then runs under the same monitor, which is reentrant.
            executor.stop();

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
    public void register(Device device, ICompletionHandler handler, IActionListener listener) throws RemoteException {
        Log.e(TAG, "register");

        // Only queues the job; this call reports nothing back itself. The three-argument
        // JobRegistry here and the two-argument one in unregister are the only difference between
        // the two requests.
        executor.put(new JobRegistry(device, handler, listener));
    }

    @Override
    public void unregister(Device device, ICompletionHandler handler) throws RemoteException {
        Log.e(TAG, "unregister");

        executor.put(new JobRegistry(device, handler));
    }

    @Override
    public void sendEvents(EventInfo eventInfo) throws RemoteException {
        Log.d(TAG, "sendEvents");

        executor.put(new JobPublish(eventInfo));
    }

    private synchronized void startIfNecessary() {
        // The started flag turns a second start into a no-op. It is independent of initialized, so
        // start and stop act only on the runtimes, in the order local, LAN, BLE, and never on the
        // executor.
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
