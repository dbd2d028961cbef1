/*
 * Describes one job for RegistryWorker. The constructor chosen fixes whether the device is
 * registered or unregistered, and the completion handler receives the outcome through onSucceed or
 * onFailed.
 */
package miui.upnp.service.host.worker.job;

import miui.upnp.service.handler.IActionListener;
import miui.upnp.service.handler.ICompletionHandler;
import miui.upnp.typedef.device.Device;
import miui.upnp.utils.worker.Job;

public class JobRegistry extends Job {
    private Type type;
    private Device device;
    private ICompletionHandler handler;
    private IActionListener listener;

    /**
     * Register form: the listener is what RegistryWorker stores under the device id and calls for
     * actions aimed at this device.
     */
    public JobRegistry(Device device, ICompletionHandler handler, IActionListener listener) {
        this.setType(Type.REGISTER);
        this.setDevice(device);
        this.setHandler(handler);
        this.setListener(listener);
    }

    /**
     * Unregister form leaves the listener null, and doUnregister never reads it.
     */
    public JobRegistry(Device device, ICompletionHandler handler) {
        this.setType(Type.UNREGISTER);
        this.setDevice(device);
        this.setHandler(handler);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public ICompletionHandler getHandler() {
        return handler;
    }

    public void setHandler(ICompletionHandler handler) {
        this.handler = handler;
    }

    public IActionListener getListener() {
        return listener;
    }

    public void setListener(IActionListener listener) {
        this.listener = listener;
    }

    /**
     * RegistryWorker switches on this value to choose doRegister or doUnregister.
     */
    public enum Type {
        REGISTER,
        UNREGISTER
    }
}
