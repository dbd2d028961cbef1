/*
 * Performs one remote action for each JobInvocation. It picks a UpnpInvoker from the factory by
 * the action's discovery types, invokes it with the ActionInfo and reports through the job's
 * handler. The handler receives the same ActionInfo object that was passed to invoke, so it sees
 * any change invoke made to it.
 */
package miui.upnp.service.controlpoint.worker;

import android.content.Context;
import android.os.RemoteException;

import miui.upnp.runtime.UpnpInvoker;
import miui.upnp.service.controlpoint.factory.UpnpInvokerFactory;
import miui.upnp.service.controlpoint.worker.job.JobInvocation;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.utils.worker.Job;
import miui.upnp.utils.worker.Worker;

/**
 * 方法调用 Worker
 */
public class InvocationWorker extends Worker {

    public InvocationWorker(Context context) {
        super(context);
    }

    /** 执行 */
    @Override
    public synchronized void execute(Job job) {
        JobInvocation invocation = (JobInvocation) job;
        try {
            UpnpInvoker invoker = UpnpInvokerFactory.getInvoker(invocation.getActionInfo().getDiscoveryTypes());
            // When no invoker exists for these discovery types, the handler is told INTERNAL
            // rather than an exception being thrown.
            if (invoker == null) {
                invocation.getHandler().onFailed(UpnpError.INTERNAL);
            } else {
                try {
                    invoker.invoke(invocation.getActionInfo());
                    invocation.getHandler().onSucceed(invocation.getActionInfo());
                } catch (UpnpException e) {
                    invocation.getHandler().onFailed(e.toUpnpError());
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
