/*
 * Handles event subscriptions for hosted services and pushes property changes to subscribers over
 * their XMP connections. It creates the subscribe and unsubscribe IQ handlers and listens to both.
 * Subscriptions are stored in the provider, keyed by a callback string whose part before '#' names
 * a host connection. onSubscribe replies with the subscription id, then sends every evented
 * property once. The two sendEvents methods walk a service's subscribers and send Notify messages,
 * all numbered from one shared counter.
 */
package miui.upnp.runtime.ble.host.notification;

import java.util.Map;

import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.host.UpnpBleHost;
import miui.upnp.runtime.ble.host.provider.UpnpBleDeviceProvider;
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

public class UpnpBtNotificationManager implements UpnpBtSubscribeHandler.Listener, UpnpBtUnsubscribeHandler.Listener {
    private static final String TAG = "UpnpBtNTManager";

    private UpnpBleHost host;
    private UpnpBleDeviceProvider provider;
    /**
     * Counter shared by all Notify messages. Each message takes the current value as its id and
     * then increments it, so ids go 0, 1, 2 in send order.
     */
    private int notifyId;

    private UpnpBtSubscribeHandler subscribeHandler;
    private UpnpBtUnsubscribeHandler unsubscribeHandler;

    public UpnpBtNotificationManager(UpnpBleHost host, UpnpBleDeviceProvider provider) {
        this.host = host;
        this.provider = provider;
        this.subscribeHandler = new UpnpBtSubscribeHandler(this);
        this.unsubscribeHandler = new UpnpBtUnsubscribeHandler(this);
    }

    public UpnpBtSubscribeHandler getSubscribeHandler() {
        return subscribeHandler;
    }

    public UpnpBtUnsubscribeHandler getUnsubscribeHandler() {
        return unsubscribeHandler;
    }

    /**
     * Sends each subscriber the full set of evented properties. Null connections are skipped
     * inside sendNotify rather than here.
     */
    public void sendEvents(Service service) {
        Map<String, Subscription> subscribers = service.getSubscribers();
        for (Map.Entry<String, Subscription> entry : subscribers.entrySet()) {
            // the part before '#' is the connection address
            String callbackUrl = entry.getKey();
            Subscription subscription = entry.getValue();

            // The key must split into exactly two parts. "AA:BB#3" gives ["AA:BB", "3"]. Both
            // "AA:BB" and "AA:BB#" give a single part, because trailing empty strings are dropped,
            // and are skipped.
            String[] split = callbackUrl.split("#");
            if (split.length != 2) {
                Logger.d(TAG, "invalid callbackUrl: " + callbackUrl);
                continue;
            }

            IXmpConnection connection = host.getConnection(split[0]);
            sendNotify(connection, service, subscription.getSubscriptionId());
        }
    }

    /**
     * Records the event in the provider first, so the stored values are updated even when the
     * service is missing or has no subscribers.
     */
    public synchronized void sendEvents(EventInfo info) {
        Logger.d(TAG, "sendEvents");
        provider.add(info);
        Service service = provider.getService(info.getDeviceId(), info.getServiceId());
        if (service == null) {
            Logger.d(TAG, "service is null");
            return;
        }

        Map<String, Subscription> subscribers = service.getSubscribers();
        for (Map.Entry<String, Subscription> entry : subscribers.entrySet()) {
            // the part before '#' is the connection address
            String callbackUrl = entry.getKey();
            Subscription subscription = entry.getValue();

            String[] split = callbackUrl.split("#");
            if (split.length != 2) {
                Logger.d(TAG, "invalid callbackUrl: " + callbackUrl);
                continue;
            }

            IXmpConnection connection = host.getConnection(split[0]);
            if (connection == null) {
                Logger.d(TAG, "connection not found: " + split[0]);
                continue;
            }
            Notify notify = new Notify();
            notify.setSubscriptionId(subscription.getSubscriptionId());
            notify.setDeviceId(service.getDevice().getDeviceId());
            notify.setServiceId(service.getServiceId());
            notify.setId(String.valueOf(notifyId++));
            JSONObject property = new JSONObject();
            // Only the properties carried by this EventInfo are sent, unlike sendNotify, which
            // sends every evented property of the service.
            for (Property p : info.getProperties()) {
                try {
                    property.put(p.getDefinition().getName(), p.getCurrentStringValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            notify.setPropertyset(property);
            connection.sendMessage(notify);
        }
    }

    /**
     * Returns without sending when the connection, service or subscription id is null. It is
     * synchronized with sendEvents(EventInfo), so notifyId is not incremented by two callers at
     * once.
     */
    private synchronized void sendNotify(IXmpConnection connection, Service service, String subscriptionId) {
        if (connection == null) {
            Logger.d(TAG, "connection is null");
            return;
        }
        if (service == null) {
            Logger.d(TAG, "service is null");
            return;
        }
        if (subscriptionId == null) {
            Logger.d(TAG, "subscriptionId is null");
            return;
        }
        Notify notify = new Notify();
        notify.setSubscriptionId(subscriptionId);
        notify.setDeviceId(service.getDevice().getDeviceId());
        notify.setServiceId(service.getServiceId());
        notify.setId(String.valueOf(notifyId++));
        JSONObject property = new JSONObject();
        for (Property p : service.getProperties()) {
            // Only properties whose definition has sendEvents set are included.
            if (p.getDefinition().isSendEvents()) {
                try {
                    property.put(p.getDefinition().getName(), p.getCurrentStringValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        notify.setPropertyset(property);
        connection.sendMessage(notify);
    }

    @Override
    public void onSubscribe(IXmpConnection connection, Subscribe request) {
        // The subscriber is keyed by the connection's remote address, which sendEvents later maps
        // back to a connection through the host.
        Subscription subscription = provider.addSubscriber(
                request.getDeviceId(), request.getServiceId(),
                connection.getRemoteAddress(), request.getTimeout()
        );

        // addSubscriber failed
        if (subscription == null) {
            Logger.d(TAG, "addSubscriber failed.");
            request.setType(IQ.Type.error);
            request.setErrorCode(UpnpError.UPNP_NOT_FOUND.getCode());
            request.setErrorDescription("add subscriber failed");
            connection.sendIQ(request);
            return;
        }

        // return subscribe_id to client
        request.setType(IQ.Type.result);
        request.setSubscriptionId(subscription.getSubscriptionId());
        // The reply carries a timeout of 0 whatever the client asked for.
        request.setTimeout(0);
        connection.sendIQ(request);

        // notify evented properties immediately
        sendNotify(connection, provider.getService(request.getDeviceId(), request.getServiceId()), request.getSubscriptionId());
    }

    @Override
    public void onUnsubscribe(IXmpConnection connection, Unsubscribe request) {
        // Removal needs the device, service, remote address and subscription id to match a stored
        // subscriber. Otherwise the reply is UPNP_NOT_FOUND.
        boolean ret = provider.removeSubscriber(
                request.getDeviceId(), request.getServiceId(),
                connection.getRemoteAddress(), request.getSubscriptionId()
        );

        // removeSubscriber failed
        if (!ret) {
            Logger.d(TAG, "removeSubscriber failed.");
            request.setType(IQ.Type.error);
            request.setErrorCode(UpnpError.UPNP_NOT_FOUND.getCode());
            request.setErrorDescription("remove subscriber failed");
            connection.sendIQ(request);
            return;
        }

        request.setType(IQ.Type.result);
        connection.sendIQ(request);
    }
}
