/*
 * Manages event subscriptions for hosted services. The subscribe handler checks NT and the
 * timeout, registers the subscriber with the provider and replies with its ID and timeout. A
 * NotifyThread then sends the initial event and arms an expiry timer. Timers are kept per
 * subscription ID in one shared map. Expiry, unsubscribe, failed delivery and close all remove
 * entries from it. sendEvents builds one property-set message per service and pushes it to every
 * subscriber, dropping those whose delivery throws.
 */
package miui.upnp.runtime.lan.host;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.upnp.runtime.lan.common.timeout.TimeoutHelper;
import miui.upnp.runtime.lan.common.timer.UpnpTimer;
import miui.upnp.runtime.lan.common.timer.UpnpTimerListener;
import miui.upnp.runtime.lan.core.UpnpHttp;
import miui.upnp.runtime.lan.core.UpnpHttpConnection;
import miui.upnp.runtime.lan.core.handler.UpnpSubscribeHandler;
import miui.upnp.runtime.lan.core.handler.UpnpUnsubscribeHandler;
import miui.upnp.runtime.lan.host.provider.UpnpLanDeviceProvider;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.typedef.property.Property;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class UpnpLanHostNotifier implements UpnpTimerListener {

    private static final String TAG = UpnpLanHostNotifier.class.getSimpleName();

    private UpnpHttp http;

    private UpnpLanDeviceProvider provider;

    /**
     * Maps subscription ID to its expiry timer. The map is used from HTTP handlers, NotifyThreads
     * and timer callbacks, so every access locks the map itself.
     */
    private Map<String, UpnpTimer> timers = new HashMap<>();

    private UpnpSubscribeHandler subscribeHandler = new UpnpSubscribeHandler() {
        @Override
        public void onSubscribe(UpnpHttpConnection conn, String uri, String callback, String nt, String requestTimeout) {
            if (!nt.equals("upnp:event")) {
                Log.d(TAG, "nt invalid: " + nt);
                conn.sendResponse(UpnpError.UPNP_INVALID_ARGS);
                return;
            }

            Log.e(TAG, "subscribe: " + uri);
            Log.e(TAG, "callback: " + callback);
            Log.e(TAG, "timeout: " + requestTimeout);

            int timeout = 0;
            try {
                // A timeout string that cannot be parsed is answered with invalid-args, and no
                // subscriber is created.
                timeout = TimeoutHelper.getSecond(requestTimeout);
            } catch (UpnpException e) {
                e.printStackTrace();
                conn.sendResponse(UpnpError.UPNP_INVALID_ARGS);
                return;
            }

            final Subscription subscription = provider.addSubscriber(uri, callback, timeout);
            if (subscription == null) {
                Log.e(TAG, "addSubscriber failed.");
                conn.sendResponse(UpnpError.UPNP_ACTION_FAILED);
                return;
            }

            // The reply reports the timeout stored on the returned subscription, not the requested
            // string. The initial event is sent on a separate thread, so this response is written
            // first.
            conn.sendResponse(subscription.getSubscriptionId(), TimeoutHelper.getTimeout(subscription.getTimeout()));
            new NotifyThread(subscription).start();
        }
    };

    private UpnpUnsubscribeHandler unsubscribeHandler = new UpnpUnsubscribeHandler() {
        @Override
        public void onUnsubscribe(UpnpHttpConnection conn, String uri, String sid) {
            Log.e(TAG, "unsubscribe: " + uri);
            Log.e(TAG, "uri: " + uri);
            Log.e(TAG, "sid: " + sid);

            // False from the provider, meaning no matching uri and sid, gives invalid-args. The
            // timer is stopped only after a successful removal.
            if (!provider.removeSubscriber(uri, sid)) {
                conn.sendResponse(UpnpError.UPNP_INVALID_ARGS);
                return;
            }

            conn.sendResponse(UpnpError.OK);
            removeTimer(sid);
        }
    };

    public UpnpLanHostNotifier(UpnpHttp http, UpnpLanDeviceProvider provider) {
        this.http = http;
        this.provider = provider;
    }

    public UpnpSubscribeHandler getSubscribeHandler() {
        return subscribeHandler;
    }

    public UpnpUnsubscribeHandler getUnsubscribeHandler() {
        return unsubscribeHandler;
    }

    /**
     * Copies and clears the map under the lock, then calls stop() outside it. This way stop()
     * never runs while holding the monitor that removeTimer also takes.
     */
    public void close() {
        List<UpnpTimer> stopped;
        synchronized (timers) {
            stopped = new ArrayList<>(timers.values());
            timers.clear();
        }
        for (UpnpTimer timer : stopped) {
            timer.stop();
        }
    }

    public void sendEvents(Service service) {
        Log.d(TAG, "sendEvents: " + service.getType().getName());

        // The message is built once and reused for every subscriber. Subscriptions whose send
        // throws are collected, and they are removed only after the loop over
        // service.getSubscribers() finishes.
        String eventMsg = toEventMessage(service);
        List<Subscription> invalidSubscriptions = new ArrayList<>();
        for (Subscription subscription : service.getSubscribers().values()) {
            try {
                http.getClient().send(subscription, eventMsg);
            } catch (UpnpException e) {
                invalidSubscriptions.add(subscription);
            }
        }

        for (Subscription subscription : invalidSubscriptions) {
            Log.d(TAG, "remove invalid callback: " + subscription.getCallbackUrl());
            provider.removeSubscriber(subscription);
            // A dropped subscriber also loses its expiry timer, looked up by its ID.
            removeTimer(subscription.getSubscriptionId());
        }

        Log.d(TAG, "sendEvents finished");
    }

    public void sendEvents(EventInfo eventInfo) {
        Log.d(TAG, "sendEvents");
        // The event goes to the provider before the service is looked up and serialized. Nothing
        // is sent when the device and service IDs match no service.
        provider.add(eventInfo);
        Service service = provider.getService(eventInfo.getDeviceId(), eventInfo.getServiceId());
        if (service == null) {
            Log.d(TAG, "service is null");
            return;
        }
        sendEvents(service);
    }

    @Override
    public int onTimeout(Object object) {
        // The object is the Subscription passed to start() in addTimer. Expiry drops its map entry
        // and then its provider registration.
        Subscription subscription = (Subscription) object;
        removeTimer(subscription);
        provider.removeSubscriber(subscription);
        return 0;
    }

    private void addTimer(Subscription subscription) {
        Log.d(TAG, String.format("addTimer: %s, timeout = %d", subscription.getSubscriptionId(), subscription.getTimeout()));
        // A timeout of 0 arms no timer, so such a subscription is removed only by unsubscribe,
        // failed delivery or stop.
        if (subscription.getTimeout() != 0) {
            synchronized (timers) {
                UpnpTimer timeoutTimer = new UpnpTimer(this);
                timeoutTimer.start(subscription, subscription.getTimeout());
                timers.put(subscription.getSubscriptionId(), timeoutTimer);
            }
        }
    }

    /**
     * Only removes the map entry and does not call stop(). It is used from onTimeout, after the
     * timer has already fired.
     */
    private void removeTimer(Subscription subscription) {
        Log.d(TAG, String.format("removeTimer: %s, timeout = %d", subscription.getSubscriptionId(), subscription.getTimeout()));
        if (subscription.getTimeout() != 0) {
            synchronized (timers) {
                if (timers.containsKey(subscription.getSubscriptionId())) {
                    timers.remove(subscription.getSubscriptionId());
                }
            }
        }
    }

    /**
     * Takes the timer out under the lock and stops it after releasing the lock. An unknown sid
     * does nothing.
     */
    private void removeTimer(String sid) {
        Log.e(TAG, String.format("removeTimer: %s", sid));
        UpnpTimer timer = null;
        synchronized (timers) {
            if (timers.containsKey(sid)) {
                timer = timers.remove(sid);
            }
        }
        if (timer != null) {
            timer.stop();
        }
    }

    private String toEventMessage(Service service) {
        Document document = DocumentHelper.createDocument();

        // Builds one e:propertyset with a single e:property element holding every evented
        // variable. Each variable is tagged dt:dt="string". If no property has sendEvents set, the
        // e:property element is left empty.
        Namespace ns = new Namespace("e", "urn:schemas-upnp-org:event-1-0");
        QName qv = new QName(null, ns, "e:propertyset");
        Element propertyset = document.addElement(qv);

        qv = new QName(null, ns, "e:property");
        Element property = propertyset.addElement(qv);

        Element variable;
        for (Property p : service.getProperties()) {
            if (!p.getDefinition().isSendEvents()) {
                continue;
            }

            variable = property.addElement(p.getDefinition().getName());
            variable.addNamespace("dt", "urn:schemas-microsoft-com:datatypes");
            variable.addAttribute("dt:dt", "string");
            variable.setText(p.getCurrentStringValue());
        }

        return document.asXML();
    }

    private class NotifyThread extends Thread {

        private Subscription subscription;

        public NotifyThread(Subscription subscription) {
            this.subscription = subscription;
        }

        @Override
        public void run() {
            // Wait briefly before sending the initial event to the new subscriber.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The timer is armed only after the initial event is delivered. If delivery fails, the
            // subscriber is removed and no timer starts, even though the client has already
            // received its subscription ID.
            try {
                http.getClient().send(subscription, toEventMessage(subscription.getService()));
                addTimer(subscription);
            } catch (UpnpException e) {
                Log.d(TAG, "remove invalid callback: " + subscription.getCallbackUrl());
                provider.removeSubscriber(subscription);
            }
        }

    }

}
