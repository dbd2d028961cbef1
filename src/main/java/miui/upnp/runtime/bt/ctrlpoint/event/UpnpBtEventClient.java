/*
 * Manages event subscriptions over Bluetooth XMP and passes incoming notifications to the handler
 * registered for each subscription id. subscribe registers this object as the message handler on
 * the host's connected client and sends a Subscribe IQ. On success it maps the returned
 * subscription id to the event handler and stores that id in the SubscriptionInfo. unsubscribe
 * sends an Unsubscribe with that id, removes the mapping, and unregisters message handling once no
 * subscriptions remain. handleMessage parses each packet as a Notify, turns its property set into
 * PropertyChanged entries and calls the matching handler.
 */
package miui.upnp.runtime.bt.ctrlpoint.event;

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

public class UpnpBtEventClient
    implements MessageHandler
{

    private final static String TAG = "UpnpbtEventClient";

    /**
     * Keyed by the subscription id from a successful subscribe reply. It is one map for every
     * client this object is registered on, and putting the same id again replaces the earlier
     * handler.
     */
    private Map<String, UpnpEventHandler> handlers = new HashMap<String, UpnpEventHandler>();

    private Btxmp btxmp;

    public void initialize(Btxmp btxmp)
    {
        this.btxmp = btxmp;
    }

    public void destroy()
    {
        btxmp = null;
    }

    public void subscribe(SubscriptionInfo subscriptionInfo, UpnpEventHandler eventHandler)
        throws UpnpException
    {
        BtxmpClient client = btxmp.getClientManager().getConnectedClient(subscriptionInfo.getHostAddress());

        // This object is registered as the client's message handler before the Subscribe is sent,
        // and it stays registered if the subscribe then fails.
        client.registerMessageHandler(this);

        Subscribe subscribe = new Subscribe();
        subscribe.setType(IQ.Type.set);
        subscribe.setTimeout(0);
        subscribe.setDeviceId(subscriptionInfo.getDeviceId());
        subscribe.setServiceId(subscriptionInfo.getServiceId());
        subscribe.setId(client.getNextRequestId());

        Subscribe result = (Subscribe) client.syncSendIQ(subscribe);
        if (result == null)
            throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, "subscribe ack failed");

        if (result.getType() == IQ.Type.error) {
            throw new UpnpException(
                UpnpError.SERVICE_SUBSCRIBE,
                String.format("subscribe failed: %d, %s", result.getErrorCode(), result.getErrorDescription()));
        }

        // The id from the reply is both the map key and the value written back into the
        // SubscriptionInfo that unsubscribe later reads.
        handlers.put(result.getSubscriptionId(), eventHandler);
        subscriptionInfo.setSubscriptionId(result.getSubscriptionId());
    }

    public void unsubscribe(SubscriptionInfo subscriptionInfo)
        throws UpnpException
    {
        BtxmpClient client = btxmp.getClientManager().getConnectedClient(subscriptionInfo.getHostAddress());

        Unsubscribe unsub = new Unsubscribe();
        unsub.setType(IQ.Type.set);
        unsub.setDeviceId(subscriptionInfo.getDeviceId());
        unsub.setServiceId(subscriptionInfo.getServiceId());
        unsub.setId(client.getNextRequestId());
        // The SubscriptionInfo must carry the id that subscribe stored in it, otherwise the peer
        // and the handler map see a different id.
        unsub.setSubscriptionId(subscriptionInfo.getSubscriptionId());

        Unsubscribe result = (Unsubscribe) client.syncSendIQ(unsub);
        if (result == null)
            throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, "unsubscribe ack failed");

        if (result.getType() == IQ.Type.error) {
            throw new UpnpException(
                UpnpError.SERVICE_SUBSCRIBE,
                String.format("unsubscribe failed: %d, %s", result.getErrorCode(), result.getErrorDescription()));
        }

        // The mapping is removed only after a successful reply. If the unsubscribe throws, the
        // handler stays in the map.
        handlers.remove(subscriptionInfo.getSubscriptionId());
        // The map counts subscriptions on every host. While any subscription remains, even on
        // another host, this client keeps its message handler.
        if (handlers.isEmpty())
            client.unregisterMessageHandler();
    }

    @Override
    public void handleMessage(IXmpConnection conn, String id, String packetXml)
    {
        Notify notify = new Notify();
        // Packets that do not parse as a Notify are ignored without a log entry.
        if (notify.parse(id, packetXml)) {
            Log.d(TAG, "deviceId: " + notify.getDeviceId());
            Log.d(TAG, "serviceId: " + notify.getServiceId());
            Log.d(TAG, "sid: " + notify.getSubscriptionId());
            // A notification with no property set is dropped, and so is one whose subscription id
            // has no handler.
            if (notify.getPropertyset() == null)
                return;
            UpnpEventHandler handler = handlers.get(notify.getSubscriptionId());
            if (handler == null) {
                Log.d(TAG, "handler nout found: " + notify.getSubscriptionId());
                return;
            }
            List<PropertyChanged> changedPropertyList = new ArrayList<PropertyChanged>();
            // Every key in the property set becomes one PropertyChanged. optString turns
            // non-string JSON values into their string form, so {"Volume":30} gives
            // PropertyChanged("Volume","30").
            Iterator<String> iter = notify.getPropertyset().keys();
            while (iter.hasNext()) {
                String name = iter.next();
                String value = notify.getPropertyset().optString(name);
                PropertyChanged changedProperty = new PropertyChanged(name, value);
                changedPropertyList.add(changedProperty);
            }
            // The service id passed to the handler comes from the notification, not from the
            // stored SubscriptionInfo.
            handler.onEvent(notify.getServiceId(), changedPropertyList);
        }
    }
}
