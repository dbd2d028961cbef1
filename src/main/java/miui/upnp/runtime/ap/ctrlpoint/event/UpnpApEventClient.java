/*
 * Manages event subscriptions made over Btxmp clients and passes incoming notify messages to the
 * matching handler. subscribe registers this object as the connected client's message handler,
 * asks the remote host for a subscription, and maps the returned subscription id to the caller's
 * handler. unsubscribe reverses that and drops the message handler once no subscriptions remain.
 * handleMessage parses each incoming message as a Notify and turns its property set into
 * PropertyChanged entries for the handler keyed by the notify's subscription id.
 */
package miui.upnp.runtime.ap.ctrlpoint.event;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.external.btxmp.BtxmpClient;
import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.typedef.device.PropertyChanged;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Subscribe;
import miui.upnp.xmp.extension.iq.Unsubscribe;
import miui.upnp.xmp.extension.message.Notify;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.message.MessageHandler;

public class UpnpApEventClient implements MessageHandler {
    private static final String TAG = UpnpApEventClient.class.getSimpleName();
    private Btxmp btxmp;
    /**
     * Handlers are keyed by the subscription id returned from the remote side, and this one map
     * serves every client that this object subscribes through.
     */
    private Map<String, UpnpEventHandler> handlers = new HashMap<String, UpnpEventHandler>();

    public UpnpApEventClient() {

    }

    public void initialize(Btxmp btxmp) {
        this.btxmp = btxmp;
    }

    public void destroy() {
        btxmp = null;
    }

    public void subscribe(SubscriptionInfo info, UpnpEventHandler handler) throws UpnpException {

        BtxmpClient client = btxmp.getClientManager().getConnectedClient(info.getHostAddress());
        // The message handler is registered before the request is sent, so it is in place for
        // notifications that arrive right after subscribing; it stays registered even if the
        // subscription then fails.
        client.registerMessageHandler(this);

        Subscribe request = new Subscribe();
        request.setType(IQ.Type.set);
        request.setTimeout(0);
        request.setDeviceId(info.getDeviceId());
        request.setServiceId(info.getServiceId());
        request.setId(client.getNextRequestId());

        Subscribe result = (Subscribe)client.syncSendIQ(request);
        if (result == null) {
            throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, "result is null");
        }

        if (result.getType() == IQ.Type.error) {
            throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE,
                    String.format("%d: %s", result.getErrorCode(), result.getErrorDescription()));
        }

        // The id chosen by the remote side is written back into info, because unsubscribe later
        // sends it to address the same subscription.
        handlers.put(result.getSubscriptionId(), handler);
        info.setSubscriptionId(result.getSubscriptionId());
    }

    public void unsubscribe(SubscriptionInfo info) throws UpnpException {
        BtxmpClient client = btxmp.getClientManager().getConnectedClient(info.getHostAddress());

        Unsubscribe request = new Unsubscribe();
        request.setType(IQ.Type.set);
        request.setDeviceId(info.getDeviceId());
        request.setServiceId(info.getServiceId());
        request.setId(client.getNextRequestId());
        request.setSubscriptionId(info.getSubscriptionId());

        Unsubscribe result = (Unsubscribe)client.syncSendIQ(request);
        if (result == null) {
            throw new UpnpException(UpnpError.SERVICE_UNSUBSCRIBE, "result is null");
        }

        if (result.getType() == IQ.Type.error) {
            throw new UpnpException(UpnpError.SERVICE_UNSUBSCRIBE,
                    String.format("%d: %s", result.getErrorCode(), result.getErrorDescription()));
        }

        // The handler is removed only after the remote side confirms. The message handler is
        // unregistered from this client only when the map becomes empty: with two subscriptions,
        // the first unsubscribe keeps it and the second drops it.
        handlers.remove(info.getSubscriptionId());
        if (handlers.isEmpty()) {
            client.unregisterMessageHandler();
        }
    }

    @Override
    public void handleMessage(IXmpConnection conn, String id, String body) {
        Notify notify = new Notify();

        // Messages that fail to parse as a Notify, or that carry no property set, are ignored.
        if (notify.parse(id, body)) {
            Log.d(TAG, "deviceId: " + notify.getDeviceId());
            Log.d(TAG, "serviceId: " + notify.getServiceId());
            Log.d(TAG, "sid: " + notify.getSubscriptionId());

            if (notify.getPropertyset() != null) {
                UpnpEventHandler handler = handlers.get(notify.getSubscriptionId());

                if (handler == null) {
                    Log.d(TAG, "handler nout found: " + notify.getSubscriptionId());
                } else {
                    List<PropertyChanged> list = new ArrayList<PropertyChanged>();
                    PropertyChanged changed;
                    // Each key of the JSON property set becomes one PropertyChanged, with its
                    // value read as a string. The whole batch goes to the handler in a single
                    // onEvent call along with the notify's service id.
                    Iterator<String> iter = notify.getPropertyset().keys();

                    while (iter.hasNext()) {
                        String name = iter.next();
                        String value = notify.getPropertyset().optString(name);
                        changed = new PropertyChanged(name, value);
                        list.add(changed);
                    }

                    handler.onEvent(notify.getServiceId(), list);
                }
            }
        }
    }
}
