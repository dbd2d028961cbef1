/*
 * Carries out device register and unregister jobs on every transport a device lists, and is also
 * the action handler those transports call back into. Registration passes this worker to each
 * registrar and records the job's listener under the device id, and incoming actions are routed by
 * device id to that listener. The listener map is shared between job execution and action
 * callbacks, so every access locks it.
 */
package miui.upnp.service.host.worker;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.UpnpRegistrar;
import miui.upnp.service.handler.IActionListener;
import miui.upnp.service.host.factory.UpnpRegistrarFactory;
import miui.upnp.service.host.worker.job.JobRegistry;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.utils.worker.Job;
import miui.upnp.utils.worker.Worker;

public class RegistryWorker extends Worker implements UpnpActionHandler {
    private final static String TAG = RegistryWorker.class.getSimpleName();
    /**
     * Maps device id to remote listener, one per device; registering the same id again replaces
     * the earlier listener.
     */
    private Map<String, IActionListener> listeners = new HashMap<>();

    public RegistryWorker(Context context) {
        super(context);
    }

    /**
     * onSucceed runs only after the whole register or unregister step returns, and any
     * UpnpException goes to onFailed instead. The outer catch absorbs a RemoteException thrown by
     * either handler callback, so it does not propagate out of execute.
     */
    @Override
    public synchronized void execute(Job job) {
        JobRegistry actual = (JobRegistry) job;
        try {
            try {
                switch (actual.getType()) {
                    case REGISTER:
                        doRegister(actual);
                        break;
                    case UNREGISTER:
                        doUnregister(actual);
                        break;
                    default:
                        break;
                }
                actual.getHandler().onSucceed();
            } catch (UpnpException e) {
                e.printStackTrace();
                actual.getHandler().onFailed(e.toUpnpError());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Transports are registered in list order. If a later type has no registrar, the exception
     * leaves the earlier transports registered and no listener recorded.
     */
    public void doRegister(JobRegistry job) throws UpnpException {
        for (DiscoveryType each : job.getDevice().getDiscoveryTypes()) {
            UpnpRegistrar candidate = UpnpRegistrarFactory.getRegistrar(each);
            if (candidate != null) {
                candidate.register(job.getDevice(), this);
            } else {
                throw new UpnpException(UpnpError.INTERNAL, "registrar not found: " + each);
            }
        }
        // The listener is stored only after every transport accepted the device, so an action that
        // arrives before this point gets UPNP_ACTION_NOT_IMPLEMENTED.
        synchronized (listeners) {
            if (listeners.containsKey(job.getDevice().getDeviceId())) {
                listeners.remove(job.getDevice().getDeviceId());
            }
            listeners.put(job.getDevice().getDeviceId(), job.getListener());
        }
    }

    /**
     * Unregisters the device on each transport and then drops its listener; a missing registrar
     * throws before the removal, so the listener stays in the map.
     */
    public void doUnregister(JobRegistry job) throws UpnpException {
        for (DiscoveryType each : job.getDevice().getDiscoveryTypes()) {
            UpnpRegistrar candidate = UpnpRegistrarFactory.getRegistrar(each);
            if (candidate != null) {
                candidate.unregister(job.getDevice());
            } else {
                throw new UpnpException(UpnpError.INTERNAL, "registrar not found: " + each);
            }
        }
        synchronized (listeners) {
            listeners.remove(job.getDevice().getDeviceId());
        }
    }

    /**
     * Calls the remote listener while holding the map lock. If that call throws RemoteException,
     * the action fails with UPNP_ACTION_FAILED.
     */
    @Override
    public UpnpError onAction(ActionInfo action) {
        synchronized (listeners) {
            UpnpError ret = UpnpError.OK;
            IActionListener candidate = listeners.get(action.getDeviceId());
            if (candidate != null) {
                try {
                    ret = candidate.onAction(action);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    ret = UpnpError.UPNP_ACTION_FAILED;
                }
            } else {
                Log.e(TAG, "listener not found, deviceId: " + action.getDeviceId());
                ret = UpnpError.UPNP_ACTION_NOT_IMPLEMENTED;
            }
            return ret;
        }
    }
}
