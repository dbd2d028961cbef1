/*
 * Carries one discovery request for DiscoveryWorker. Its two constructors fix the kind. The
 * four-argument one builds a START_SCAN job with caller, device types, handler and scan listener;
 * the two-argument one builds a STOP_SCAN job with only caller and handler. The worker switches on
 * getType and reads only the fields that its case needs.
 */
package miui.upnp.service.controlpoint.worker.job;

import java.util.List;

import miui.upnp.service.handler.ICompletionHandler;
import miui.upnp.service.handler.IScanListener;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.utils.worker.Job;

/**
 * 设备发现 Job
 */
public class JobDiscovery extends Job {

    private String caller;
    private List<Urn> types;
    private ICompletionHandler handler;
    private IScanListener listener;
    /**
     * Set by the chosen constructor; setType can change it afterwards, which changes the path
     * DiscoveryWorker takes.
     */
    private Type type;

    public JobDiscovery(String caller, List<Urn> types, ICompletionHandler handler, IScanListener listener) {
        setType(Type.START_SCAN);
        setCaller(caller);
        setTypes(types);
        setHandler(handler);
        setListener(listener);
    }

    /**
     * Types and listener stay null here; the stop path of DiscoveryWorker reads neither.
     */
    public JobDiscovery(String caller, ICompletionHandler handler) {
        setType(Type.STOP_SCAN);
        setCaller(caller);
        setHandler(handler);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public ICompletionHandler getHandler() {
        return handler;
    }

    public void setHandler(ICompletionHandler handler) {
        this.handler = handler;
    }

    public IScanListener getListener() {
        return listener;
    }

    public void setListener(IScanListener listener) {
        this.listener = listener;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public List<Urn> getDeviceTypes() {
        return types;
    }

    public void setTypes(List<Urn> types) {
        this.types = types;
    }

    public enum Type {
        START_SCAN, STOP_SCAN
    }
}
