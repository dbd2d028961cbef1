/*
 * Manages client-side event subscriptions to remote devices over XMP clients. subscribe registers
 * this object as the client's message handler and sends a Subscribe IQ. It stores the caller's
 * handler under the subscription id from the reply and also writes that id into the
 * SubscriptionInfo. unsubscribe sends the matching Unsubscribe for that id and drops the map
 * entry. When no entry remains, it unregisters the message handler. handleMessage parses incoming
 * Notify messages and finds the handler by subscription id. It passes that handler the notified
 * property set as a list of name/value pairs.
 */
package miui.upnp.runtime.ble.ctrlpoint.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.manager.XmpClientManager;
import miui.upnp.typedef.device.PropertyChanged;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.xmp.IXmpClient;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.extension.iq.Subscribe;
import miui.upnp.xmp.extension.iq.Unsubscribe;
import miui.upnp.xmp.extension.message.Notify;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.message.MessageHandler;

public class UpnpbtEventClient implements MessageHandler {
    private static final String TAG = "UpnpbtEventClient";
    /**
     * Keyed by the subscription id the device returns. There is one map for subscriptions on every
     * client, so it is not per device.
     */
    private Map<String, UpnpEventHandler> handlers = new HashMap<String, UpnpEventHandler>();

    public void initialize() {

    }

    public void destroy() {

    }

    public void subscribe(SubscriptionInfo info, UpnpEventHandler handler) throws UpnpException {
        String device = info.getHostAddress();
        IXmpClient client = XmpClientManager.getInstance().getClient(device);
        if (client == null) {
            throw new UpnpException(UpnpError.INVALID_ARGUMENT, "BluetoothDevice not found");
        }

        // The same object is registered on each client it subscribes through, and the registration
        // happens before the request is sent.
        client.registerMessageHandler(this);

        Subscribe subscribe = new Subscribe();
        subscribe.setType(IQ.Type.set);
        subscribe.setTimeout(0);
        subscribe.setDeviceId(info.getDeviceId());
        subscribe.setServiceId(info.getServiceId());
        subscribe.setId(client.getNextRequestId());
        // The reply replaces the request in this variable, so the checks and the subscription id
        // below come from the device's answer.
        subscribe = (Subscribe) client.syncSendIQ(subscribe);

        if (subscribe == null) {
            throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, "subscribe ack failed");
        }

        if (subscribe.getType() == IQ.Type.error) {
            throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, String.format("subscribe failed: %d, %s", subscribe.getErrorCode(), subscribe.getErrorDescription()));
        }

        // A repeated subscription id replaces the earlier handler in the map.
        handlers.put(subscribe.getSubscriptionId(), handler);
        info.setSubscriptionId(subscribe.getSubscriptionId());

    }

    public void unsubscribe(SubscriptionInfo info) throws UpnpException {
        String device = info.getHostAddress();
        IXmpClient client = XmpClientManager.getInstance().getClient(device);
        if (client == null) {
            throw new UpnpException(UpnpError.INVALID_ARGUMENT, "BluetoothDevice not found");
        }

        Unsubscribe unsubscribe = new Unsubscribe();
        unsubscribe.setType(IQ.Type.set);
        unsubscribe.setDeviceId(info.getDeviceId());
        unsubscribe.setServiceId(info.getServiceId());
        unsubscribe.setId(client.getNextRequestId());
        unsubscribe.setSubscriptionId(info.getSubscriptionId());
        unsubscribe = (Unsubscribe) client.syncSendIQ(unsubscribe);

        if (unsubscribe == null) {
            throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, "unsubscribe ack failed");
        }

        if (unsubscribe.getType() == IQ.Type.error) {
            throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, String.format("unsubscribe failed: %d, %s", unsubscribe.getErrorCode(), unsubscribe.getErrorDescription()));
        }

        // Only the entry for this id is removed, and handlers for other subscriptions stay in
        // place.
        handlers.remove(info.getSubscriptionId());

        // The message handler serves every subscription, so it goes with the last one.
        if (handlers.isEmpty()) {
            client.unregisterMessageHandler();
        }

    }

    @Override
    public void handleMessage(IXmpConnection connection, String type, String extensionData) {
        Notify notify = new Notify();
        // Messages that do not parse as a Notify are ignored silently.
        if (notify.parse(type, extensionData)) {
            Logger.d(TAG, "deviceId: " + notify.getDeviceId());
            Logger.d(TAG, "serviceId: " + notify.getServiceId());
            Logger.d(TAG, "sid: " + notify.getSubscriptionId());

            // A notification without a property set is dropped, even when its subscription id is
            // known.
            if (notify.getPropertyset() != null) {
                UpnpEventHandler subscriptionHandler = handlers.get(notify.getSubscriptionId());
                if (subscriptionHandler == null) {
                    Logger.d(TAG, "handler nout found: " + notify.getSubscriptionId());
                } else {
                    List<PropertyChanged> propertyChangedList = new ArrayList<PropertyChanged>();
                    // Each key of the property set becomes one PropertyChanged holding its value
                    // read as a string. For example, {"Power":"on"} yields a single
                    // PropertyChanged("Power", "on").
                    Iterator<String> iterator = notify.getPropertyset().keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = notify.getPropertyset().optString(key);
                        PropertyChanged propertyChanged = new PropertyChanged(key, value);
                        propertyChangedList.add(propertyChanged);
                    }

                    // The handler receives the service id from the notification itself, not from
                    // the stored subscription.
                    subscriptionHandler.onEvent(notify.getServiceId(), propertyChangedList);
                }
            }
        }
    }
}
