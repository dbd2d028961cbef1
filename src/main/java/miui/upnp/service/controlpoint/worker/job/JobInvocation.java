/*
 * Pairs an ActionInfo to invoke with the handler that InvocationWorker reports to; the worker
 * passes this same ActionInfo to both invoke and the handler's onSucceed.
 */
package miui.upnp.service.controlpoint.worker.job;

import miui.upnp.service.handler.IInvokeCompletionHandler;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.utils.worker.Job;

/**
 * 方法调用
 */
public class JobInvocation extends Job {

    /**
     * Exposed as getActionInfo and setActionInfo, despite the field name.
     */
    private ActionInfo invocation;
    private IInvokeCompletionHandler handler;

    public JobInvocation(ActionInfo invocation, IInvokeCompletionHandler handler) {
        setActionInfo(invocation);
        setHandler(handler);
    }

    public ActionInfo getActionInfo() {
        return invocation;
    }

    public void setActionInfo(ActionInfo invocation) {
        this.invocation = invocation;
    }

    public IInvokeCompletionHandler getHandler() {
        return handler;
    }

    public void setHandler(IInvokeCompletionHandler handler) {
        this.handler = handler;
    }
}
