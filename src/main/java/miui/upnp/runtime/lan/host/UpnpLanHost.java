/*
 * Hosts local devices on a LAN HTTP server. initialize creates one shared device provider and a
 * notifier, then registers four handlers on the server: document GET, action POST, subscribe and
 * unsubscribe. Devices added later become reachable through those handlers, and event sends are
 * passed to the notifier. initialize must run before any other method, because provider and
 * notifier stay null until it does.
 */
package miui.upnp.runtime.lan.host;

import android.util.Log;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.lan.core.UpnpHttp;
import miui.upnp.runtime.lan.host.provider.UpnpLanDeviceProvider;
import miui.upnp.runtime.lan.host.provider.UpnpLanDeviceProviderImpl;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.EventInfo;

public class UpnpLanHost {

    private static final String TAG = UpnpLanHost.class.getSimpleName();

    private UpnpLanDeviceProvider provider;

    private UpnpLanHostNotifier notifier;

    public void initialize(UpnpHttp http) {
        provider = new UpnpLanDeviceProviderImpl();
        notifier = new UpnpLanHostNotifier(http, provider);

        http.getServer().registerHandler(new UpnpLanHostDocumentGetter(provider));
        http.getServer().registerHandler(new UpnpLanHostActionExecutor(provider));
        http.getServer().registerHandler(notifier.getSubscribeHandler());
        http.getServer().registerHandler(notifier.getUnsubscribeHandler());
    }

    public void destroy() {
    }

    public void start() {
    }

    /**
     * Clears every hosted device from the provider, then stops all subscription timers. The
     * registered HTTP handlers are left in place.
     */
    public void stop() {
        provider.reset();
        notifier.close();
    }

    public boolean hasDevice(Device device) {
        return provider.hasDevice(device);
    }

    public void addDevice(Device device, UpnpActionHandler handler) {
        Log.d(TAG, "addDevice");
        provider.add(device, handler);
    }

    public void removeDevice(Device device) {
        provider.remove(device);
    }

    public void sendEvents(EventInfo eventInfo) {
        Log.d(TAG, "sendEvents");
        notifier.sendEvents(eventInfo);
    }

    public void sendEvents(Service service) {
        Log.d(TAG, "sendEvents");
        notifier.sendEvents(service);
    }

}
