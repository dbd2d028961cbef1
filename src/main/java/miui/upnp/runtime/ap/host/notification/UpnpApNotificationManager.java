/*
 * Keeps subscriptions and event delivery for hosted services. Subscribe and unsubscribe requests
 * arrive through the two handlers it creates and come back to onSubscribe and onUnsubscribe. Those
 * record or drop the subscriber in the provider under the connection's remote address. Events go
 * out as Notify messages to each subscriber whose connection the server returns, found by the part
 * of the subscriber key before '#'. A new subscriber gets the service's evented state right after
 * its reply.
 */
package miui.upnp.runtime.ap.host.notification;

import android.util.Log;

import java.util.Map;

import miui.upnp.external.btxmp.BtxmpServer;
import miui.upnp.runtime.ap.host.provider.UpnpApDeviceProvider;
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

public class UpnpApNotificationManager implements UpnpApSubscribeHandler.Listener, UpnpApUnsubscribeHandler.Listener {

    private static final String TAG = "UpnpApNTManager";

    /**
     * Running message id shared by all notifications. It is incremented only inside the
     * synchronized sendEvents(EventInfo) and sendNotify, and past Integer.MAX_VALUE it wraps to
     * negative values.
     */
    private int notifyId;

    private BtxmpServer server;
    private UpnpApDeviceProvider provider;

    private UpnpApSubscribeHandler subscribeHandler;
    private UpnpApUnsubscribeHandler unsubscribeHandler;

    public UpnpApNotificationManager(BtxmpServer server, UpnpApDeviceProvider provider) {
        this.server = server;
        this.provider = provider;
        this.subscribeHandler = new UpnpApSubscribeHandler(this);
        this.unsubscribeHandler = new UpnpApUnsubscribeHandler(this);
    }

    public UpnpApSubscribeHandler getSubscribeHandler() {
        return subscribeHandler;
    }

    public UpnpApUnsubscribeHandler getUnsubscribeHandler() {
        return unsubscribeHandler;
    }

    /**
     * Sends every subscriber of the service a Notify with all its evented properties through
     * sendNotify. sendNotify skips a null connection, so subscribers whose connection is not found
     * are passed over silently.
     */
    public void sendEvents(Service service) {
        for (Map.Entry<String, Subscription> s : service.getSubscribers().entrySet()) {
            String callbackUrl = s.getKey();
            Subscription subscription = s.getValue();

            // A key must split into exactly two parts. "addr#1" gives ["addr","1"], while "addr"
            // or "addr#" give one part (split drops the trailing empty part) and "a#b#c" gives
            // three; all of these are skipped.
            String[] strings = callbackUrl.split("#");
            if (strings.length != 2) {
                Log.d(TAG, "invalid callbackUrl: " + callbackUrl);
                continue;
            }

            sendNotify(server.getConnection(strings[0]), service, subscription.getSubscriptionId());
        }
    }

    /**
     * Hands the event to the provider before looking up its service. It then notifies each
     * subscriber with only the properties the event carries, not the whole service state.
     */
    public synchronized void sendEvents(EventInfo event) {
        Log.d(TAG, "sendEvents");
        this.provider.add(event);
        Service service = provider.getService(event.getDeviceId(), event.getServiceId());
        if (service == null) {
            Log.d(TAG, "service is null");
            return;
        }
        for (Map.Entry<String, Subscription> s : service.getSubscribers().entrySet()) {
            String callbackUrl = s.getKey();
            Subscription subscription = s.getValue();

            String[] strings = callbackUrl.split("#");
            if (strings.length != 2) {
                Log.d(TAG, "invalid callbackUrl: " + callbackUrl);
                continue;
            }
            IXmpConnection conn = server.getConnection(strings[0]);
            if (conn == null) {
                Log.d(TAG, "connection not found: " + strings[0]);
                continue;
            }

            Notify notify = new Notify();
            notify.setSubscriptionId(subscription.getSubscriptionId());
            notify.setDeviceId(service.getDevice().getDeviceId());
            notify.setServiceId(service.getServiceId());
            notify.setId(String.valueOf(notifyId++));

            JSONObject propertyset = new JSONObject();
            for (Property p : event.getProperties()) {
                try {
                    // A property that fails to go into the JSON object is left out, and the rest
                    // are still sent.
                    propertyset.put(p.getDefinition().getName(), p.getCurrentStringValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            notify.setPropertyset(propertyset);

            conn.sendMessage(notify);
        }
    }

    /**
     * Builds one Notify holding every service property flagged for eventing and sends it on conn.
     * A null connection, service or subscription id sends nothing.
     */
    private synchronized void sendNotify(IXmpConnection conn, Service service, String subscriptionId) {
        if (conn == null) {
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

        Notify notify = new Notify();
        notify.setSubscriptionId(subscriptionId);
        notify.setDeviceId(service.getDevice().getDeviceId());
        notify.setServiceId(service.getServiceId());
        notify.setId(String.valueOf(notifyId++));

        JSONObject propertyset = new JSONObject();

        for (Property p : service.getProperties()) {
            if (p.getDefinition().isSendEvents()) {
                try {
                    propertyset.put(p.getDefinition().getName(), p.getCurrentStringValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        notify.setPropertyset(propertyset);

        conn.sendMessage(notify);
    }

    /**
     * Registers the requester under its remote address and replies with the new subscription id
     * and a timeout of 0. Only after that reply does it send the initial state, so the client has
     * the id before the first Notify. A null subscription is answered with UPNP_NOT_FOUND.
     */
    public void onSubscribe(IXmpConnection conn, Subscribe subscribe) {
        Subscription subscription = provider.addSubscriber(
                subscribe.getDeviceId(),
                subscribe.getServiceId(),
                conn.getRemoteAddress(),
                subscribe.getTimeout());
        if (subscription == null) {
            Log.d(TAG, "addSubscriber failed.");
            subscribe.setType(IQ.Type.error);
            subscribe.setErrorCode(UpnpError.UPNP_NOT_FOUND.getCode());
            subscribe.setErrorDescription("add subscriber failed");
            conn.sendIQ(subscribe);
            return;
        }
        subscribe.setType(IQ.Type.result);
        subscribe.setSubscriptionId(subscription.getSubscriptionId());
        subscribe.setTimeout(0);
        conn.sendIQ(subscribe);

        Service service = provider.getService(
                subscribe.getDeviceId(),
                subscribe.getServiceId()
        );
        // subscribe now holds the id set above, so the Notify carries the new subscription's id.
        sendNotify(conn, service, subscribe.getSubscriptionId());
    }

    /**
     * Removal matches on device, service, the caller's remote address and subscription id, and a
     * false result is answered with UPNP_NOT_FOUND.
     */
    public void onUnsubscribe(IXmpConnection conn, Unsubscribe unsubscribe) {
        boolean result = provider.removeSubscriber(
                unsubscribe.getDeviceId(),
                unsubscribe.getServiceId(),
                conn.getRemoteAddress(),
                unsubscribe.getSubscriptionId()
        );
        if (!result) {
            Log.d(TAG, "removeSubscriber failed.");
            unsubscribe.setType(IQ.Type.error);
            unsubscribe.setErrorCode(UpnpError.UPNP_NOT_FOUND.getCode());
            unsubscribe.setErrorDescription("remove subscriber failed");
            conn.sendIQ(unsubscribe);
            return;
        }

        unsubscribe.setType(IQ.Type.result);
        conn.sendIQ(unsubscribe);
    }
}
