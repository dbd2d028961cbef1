/*
 * Manages event subscriptions for a control point. It subscribes and unsubscribes through the
 * shared HTTP client, keeps one handler record and at most one expiry timer per subscription, and
 * turns incoming NOTIFY requests into property-change callbacks. Both maps are keyed by the
 * subscription's callback URL, which is also the URI a NOTIFY arrives on and the object a timer
 * hands back on timeout. initialize must run first, because it stores the HTTP facade and
 * registers this object with the HTTP server as its notify handler. Each map is locked on its own
 * around every access.
 */
package miui.upnp.runtime.lan.ctrlpoint;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.runtime.lan.common.timer.UpnpTimer;
import miui.upnp.runtime.lan.common.timer.UpnpTimerListener;
import miui.upnp.runtime.lan.core.UpnpHttp;
import miui.upnp.runtime.lan.core.UpnpHttpConnection;
import miui.upnp.runtime.lan.core.handler.UpnpNotifyHandler;
import miui.upnp.runtime.lan.ctrlpoint.parser.PropertySetParser;
import miui.upnp.typedef.device.PropertyChanged;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.utils.NetUtil;

public class UpnpLanSubscriber implements UpnpNotifyHandler, UpnpTimerListener{
    private final static String TAG = UpnpLanSubscriber.class.getSimpleName();
    private UpnpHttp http;
    /**
     * A key's presence here is exactly what isSubscribed tests.
     */
    private final Map<String, HandlerWrapper> handlers = new HashMap<String, HandlerWrapper>();
    /**
     * Holds a timer only for subscriptions with a positive timeout.
     */
    private final Map<String, UpnpTimer> timers = new HashMap<String, UpnpTimer>();

    public void initialize(UpnpHttp http) {
        this.http = http;
        this.http.getServer().registerHandler(this);
    }

    public void destroy() {

    }

    public void subscribe(SubscriptionInfo info, UpnpEventHandler handler) throws UpnpException {
        Log.d(TAG, "subscribing: " + info.getServiceId());
        if (isSubscribed(info)) {
            throw new UpnpException(UpnpError.SERVICE_SUBSCRIBED, "already subscribed");
        }
        // update callback ip here
        info.setCpAddress(NetUtil.getLocalIpAddress(info.getHostAddress()));
        info.setCpPort(http.getServer().getListeningPort());
        // may throws UpnpException
        http.getClient().subscribe(info);
        // The subscription is recorded only after the client call succeeds, so a failed SUBSCRIBE
        // leaves no handler or timer behind.
        add(info, handler);
    }

    public void unsubscribe(SubscriptionInfo info) throws UpnpException {
        Log.d(TAG, "unsubscribing: " + info.getSubscriptionId());
        if (!isSubscribed(info)) {
            throw new UpnpException(UpnpError.SERVICE_UNSUBSCRIBED, "not subscribed");
        }
        // Local state is dropped before the UNSUBSCRIBE request is sent, so the subscription is
        // already forgotten here even if the client call throws.
        UpnpTimer timer = remove(info.getCallbackUrl());
        if (timer != null) {
            timer.stop();
        }
        // may throws UpnpException
        http.getClient().unsubscribe(info);
    }

    private boolean isSubscribed(SubscriptionInfo info) {
        synchronized (handlers) {
            return handlers.containsKey(info.getCallbackUrl());
        }
    }

    private void add(SubscriptionInfo info, UpnpEventHandler handler) {
        Log.d(TAG, "add: " + info.getCallbackUrl());

        synchronized (handlers) {
            handlers.put(info.getCallbackUrl(), new HandlerWrapper(info, handler));
        }

        Log.d(TAG, "start timer: " + info.getTimeout());
        // A timeout of zero or less starts no timer, so that subscription never expires locally.
        if (info.getTimeout() > 0) {
            UpnpTimer timer = new UpnpTimer(this);
            // The callback URL is the timer's payload, and onTimeout casts its argument back to a
            // String to find the same entries.
            timer.start(info.getCallbackUrl(), info.getTimeout());
            synchronized (timers) {
                timers.put(info.getCallbackUrl(), timer);
            }
        }
    }

    /**
     * Removes both entries for the callback and returns the timer, or null when none was started,
     * for the caller to stop.
     */
    private UpnpTimer remove(String callback) {
        synchronized (handlers) {
            handlers.remove(callback);
        }
        synchronized (timers) {
            return timers.remove(callback);
        }
    }

    @Override
    public void onNotify(UpnpHttpConnection conn, String uri, String nt, String nts, String sid, String seq, String content) {
        Log.d(TAG, "onNotify: " + uri);
        // check invalid args
        if (nt == null) {
            conn.sendResponse(UpnpError.UPNP_INVALID_ARGS, "NT not found"); return;
        }
        if (nts == null) {
            conn.sendResponse(UpnpError.UPNP_INVALID_ARGS, "NTS not found"); return;
        }
        if (sid == null) {
            conn.sendResponse(UpnpError.UPNP_INVALID_ARGS, "SID not found"); return;
        }
        // check nt
        if (!nt.equalsIgnoreCase("upnp:event")) {
            conn.sendResponse(UpnpError.UPNP_INVALID_ARGS, nt); return;
        }
        // check nts
        if (!nts.equalsIgnoreCase("upnp:propchange")) {
            conn.sendResponse(UpnpError.UPNP_INVALID_ARGS, nts); return;
        }
        // handle property changed
        try {
            // OK is sent only after the handler's callback returns. Any UpnpException from parsing
            // or lookup is turned into its matching error response.
            handlePropertyChanged(sid, uri, content);
            conn.sendResponse(UpnpError.OK);
        } catch (UpnpException ex) {
            conn.sendResponse(ex.toUpnpError());
        }
    }

    /**
     * Lookup is by request URI, and then the SID header must equal the stored subscription id once
     * surrounding whitespace is trimmed; " uuid:abc " matches a stored "uuid:abc". A subscription
     * whose id is still null rejects every notify.
     */
    private void handlePropertyChanged(String sid, String uri, String xml) throws UpnpException {
        Log.d(TAG, "handlePropertyChanged");
        // parse property set
        List<PropertyChanged> list = PropertySetParser.parse(xml);
        // Null means the XML failed to parse or is not a UPnP property set. An empty list still
        // reaches the handler.
        if (list == null) {
            throw new UpnpException(UpnpError.UPNP_ARGUMENT_VALUE_INVALID, "xml invalid");
        }
        // callback
        HandlerWrapper handlerWrapper;
        synchronized (handlers) {
            // subscriptions are keyed by callback url, not by sid
            handlerWrapper = handlers.get(uri);
        }
        if (handlerWrapper == null) {
            throw new UpnpException(UpnpError.UPNP_NOT_FOUND, "subscription uri invalid");
        }
        String subscriptionId = handlerWrapper.getInfo().getSubscriptionId();
        if (subscriptionId == null || !subscriptionId.equals(sid.trim())) {
            throw new UpnpException(UpnpError.UPNP_NOT_FOUND, "subscription sid invalid");
        }
        handlerWrapper.getHandler().onEvent(handlerWrapper.getInfo().getServiceId(), list);
    }

    @Override
    public int onTimeout(Object object) {
        Log.e(TAG, "onTimeout");
        String callback = (String)object;
        HandlerWrapper handlerWrapper;
        synchronized (handlers) {
            handlerWrapper = handlers.get(callback);
        }
        if (handlerWrapper != null) {
            handlerWrapper.getHandler().onSubscriptionExpired(handlerWrapper.getInfo().getServiceId());
        }
        remove(callback);
        return 0;
    }

    /**
     * Pairs a subscription's info with the handler that receives its events and its expiry notice.
     */
    public class HandlerWrapper {
        private SubscriptionInfo info;
        private UpnpEventHandler handler;

        public HandlerWrapper(SubscriptionInfo info, UpnpEventHandler handler) {
            this.info = info;
            this.handler = handler;
        }

        public SubscriptionInfo getInfo() {
            return info;
        }

        public UpnpEventHandler getHandler() {
            return handler;
        }
    }
}
