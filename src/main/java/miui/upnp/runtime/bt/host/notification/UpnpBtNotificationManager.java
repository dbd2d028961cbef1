/*
 * Keeps event subscriptions on hosted services and pushes Notify messages to subscribed peers over
 * the Bluetooth XMP server. It owns the subscribe and unsubscribe IQ handlers and receives their
 * requests through the two Listener callbacks. Those callbacks add or drop subscribers in the
 * shared provider, keyed by the peer's remote address. Events go out in two ways: a snapshot of a
 * service's evented properties, or only the properties of one EventInfo after it is passed to the
 * provider. Each outgoing message takes the next value of a single counter as its id.
 */
package miui.upnp.runtime.bt.host.notification;

import android.util.Log;

import java.util.Map;

import miui.upnp.external.btxmp.BtxmpServer;
import miui.upnp.runtime.bt.host.provider.UpnpBtDeviceProvider;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.property.Property;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Subscribe;
import miui.upnp.xmp.extension.iq.Unsubscribe;
import miui.upnp.xmp.extension.message.Notify;
import miui.upnp.xmp.packet.iq.IQ;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages subscribers and takes care of sending notifications
 */
public class UpnpBtNotificationManager
        implements UpnpBtSubscribeHandler.Listener, UpnpBtUnsubscribeHandler.Listener {

    /**
     * Shared message id counter, increased once per Notify sent. It changes only inside
     * synchronized methods of this object, so concurrent senders do not reuse an id.
     */
    private int notifyId;
    private static final String TAG = "UpnpBtNTManager";

    private BtxmpServer server;
    private UpnpBtDeviceProvider provider;
    private UpnpBtSubscribeHandler subscribeHandler;
    private UpnpBtUnsubscribeHandler unsubscribeHandler;

    public UpnpBtNotificationManager(BtxmpServer server, UpnpBtDeviceProvider provider) {
        this.server = server;
        this.provider = provider;
        subscribeHandler = new UpnpBtSubscribeHandler(this);
        unsubscribeHandler = new UpnpBtUnsubscribeHandler(this);
    }

    public UpnpBtSubscribeHandler getSubscribeHandler() {
        return subscribeHandler;
    }

    public UpnpBtUnsubscribeHandler getUnsubscribeHandler() {
        return unsubscribeHandler;
    }

    /**
     * Sends the evented properties of the given service to all of its subscribers
     * @param service the {@link Service}
     */
    public void sendEvents(Service service) {
        // Each subscriber key is split on '#' and must give exactly two parts; the first part is
        // used as the connection address.
        for (Map.Entry<String, Subscription> m : service.getSubscribers().entrySet()) {
            String callbackUrl = m.getKey();
            Subscription s = m.getValue();
            // String.split drops trailing empty parts, so "peer#" gives one part and is skipped,
            // while "peer#1" gives "peer" and "1".
            String[] parts = callbackUrl.split("#");
            if (parts.length != 2) {
                Log.d(TAG, "invalid callbackUrl: " + callbackUrl);
                continue;
            }

            // A missing connection is passed on as null and dropped inside sendNotify.
            sendNotify(server.getConnection(parts[0]), service, s.getSubscriptionId());
        }
    }

    /**
     * Hands the {@link EventInfo} to the provider and sends notifications to all
     * subscribers of its service
     * @param eventInfo the {@link EventInfo}
     */
    public synchronized void sendEvents(EventInfo eventInfo) {
        Log.d(TAG, "sendEvents");

        // The event goes to the provider before any checks, so the provider receives it even when
        // the service is missing or has no subscribers.
        provider.add(eventInfo);
        Service service = provider.getService(eventInfo.getDeviceId(),
                eventInfo.getServiceId());
        if (service == null) {
            Log.d(TAG, "service is null");
            return;
        }

        // Same '#' filtering as the snapshot path, except that a missing connection is skipped
        // here directly.
        for (Map.Entry<String, Subscription> m : service.getSubscribers().entrySet()) {
            String callbackUrl = m.getKey();
            Subscription s = m.getValue();
            String[] parts = callbackUrl.split("#");
            if (parts.length != 2) {
                Log.d(TAG, "invalid callbackUrl: " + callbackUrl);
                continue;
            }

            IXmpConnection connection = server.getConnection(parts[0]);
            if (connection == null) {
                Log.d(TAG, "connection not found: " + parts[0]);
                continue;
            }

            Notify n = new Notify();
            n.setSubscriptionId(s.getSubscriptionId());
            n.setDeviceId(service.getDevice().getDeviceId());
            n.setServiceId(service.getServiceId());
            // Ids are taken per recipient, so one event sent to three subscribers uses three
            // consecutive ids, for example 7, 8 and 9.
            n.setId(String.valueOf(notifyId++));

            JSONObject properties = new JSONObject();
            // Only the properties carried by the event are sent, not the service's full evented
            // set. A property whose put fails is left out, and the rest are still sent.
            for (Property p : eventInfo.getProperties()) {
                try {
                    properties.put(p.getDefinition().getName(), p.getCurrentStringValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            n.setPropertyset(properties);
            connection.sendMessage(n);
        }
    }

    /**
     * Sends one snapshot Notify holding every service property whose definition is marked to send
     * events. A null argument ends the call with only a log line.
     */
    private synchronized void sendNotify(IXmpConnection connection, Service service, String subscriptionId) {
        if (connection == null) {
            Log.d(TAG, "connection is null");
            return;
        }

        if (service == null) {
            Log.d(TAG, "service is null");
            return;
        }

        if (subscriptionId == null) {
            Log.d(TAG, "subscriptionId is null");
            return;
        }

        Notify n = new Notify();
        n.setSubscriptionId(subscriptionId);
        n.setDeviceId(service.getDevice().getDeviceId());
        n.setServiceId(service.getServiceId());
        n.setId(String.valueOf(notifyId++));

        JSONObject properties = new JSONObject();
        for (Property p : service.getProperties()) {
            if (p.getDefinition().isSendEvents()) {
                try {
                    properties.put(p.getDefinition().getName(), p.getCurrentStringValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        n.setPropertyset(properties);
        connection.sendMessage(n);
    }

    @Override
    public void onSubscribe(IXmpConnection connection, Subscribe s) {
        // The subscriber is stored under the requesting connection's remote address. A null
        // subscription is reported to the peer as UPNP_NOT_FOUND.
        Subscription subscription = provider.addSubscriber(s.getDeviceId(),
                s.getServiceId(), connection.getRemoteAddress(), s.getTimeout());
        if (subscription == null) {
            Log.d(TAG, "addSubscriber failed.");
            s.setType(IQ.Type.error);
            s.setErrorCode(UpnpError.UPNP_NOT_FOUND.getCode());
            s.setErrorDescription("add subscriber failed");
            connection.sendIQ(s);
        } else {
            s.setType(IQ.Type.result);
            s.setSubscriptionId(subscription.getSubscriptionId());
            // The subscription id must be set on s before sendNotify, which reads it back from s.
            s.setTimeout(0);
            connection.sendIQ(s);
            // Right after the confirmation, the new subscriber gets an initial snapshot of the
            // evented properties. The service is looked up again, and a null there skips the
            // snapshot.
            sendNotify(connection, provider.getService(s.getDeviceId(), s.getServiceId()),
                    s.getSubscriptionId());
        }
    }

    @Override
    public void onUnsubscribe(IXmpConnection connection, Unsubscribe u) {
        // Removal is keyed by device, service, the requesting peer's remote address and
        // subscription id. A false result from the provider becomes a not-found error.
        if (!provider.removeSubscriber(u.getDeviceId(), u.getServiceId(),
                connection.getRemoteAddress(), u.getSubscriptionId())) {
            Log.d(TAG, "removeSubscriber failed.");
            u.setType(IQ.Type.error);
            u.setErrorCode(UpnpError.UPNP_NOT_FOUND.getCode());
            u.setErrorDescription("remove subscriber failed");
            connection.sendIQ(u);
        } else {
            u.setType(IQ.Type.result);
            connection.sendIQ(u);
        }
    }
}
