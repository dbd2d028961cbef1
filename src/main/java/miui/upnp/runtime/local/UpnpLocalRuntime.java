/*
 * Provides an in-process UPnP runtime: devices registered here are found, invoked and subscribed
 * to by callers in the same process, with no network traffic. register stores a device and its
 * action handler by device id and tells the current scan listener. invoke routes an action to that
 * handler. subscribe records an event handler under a generated id, attaches a subscription to the
 * device's service and pushes the current evented values. sendEvents updates stored property
 * values and passes the change to every subscribed handler. The devices map's lock also guards the
 * scan filters and listener, while action and event handlers each have their own lock.
 */
package miui.upnp.runtime.local;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.runtime.UpnpInvoker;
import miui.upnp.runtime.UpnpPublisher;
import miui.upnp.runtime.UpnpRegistrar;
import miui.upnp.runtime.UpnpRuntime;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.runtime.UpnpSubscriber;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.PropertyChanged;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.device.match.DeviceMatcher;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.typedef.property.Property;

/**
 *
 * All devices connect to itself inside one process.
 *
 */
public class UpnpLocalRuntime implements
        UpnpRuntime,
        UpnpScanner,
        UpnpSubscriber,
        UpnpInvoker,
        UpnpRegistrar,
        UpnpPublisher
{
    private static final String TAG = "UpnpLocalRuntime";

    private static final Object classLock = UpnpLocalRuntime.class;
    private static UpnpLocalRuntime instance = null;

    /**
     * Lifecycle flags set by initialize/destroy and start/stop; each call only logs when it
     * actually changes its flag, so repeated calls have no further effect.
     */
    private boolean initialized;
    private boolean started;

    /**
     * Filters and listener of the active scan, set by startScan and cleared by stopScan; they are
     * read and written only while holding the devices lock, and a null listener means no scan is
     * running.
     */
    private List<Urn> filters;
    private Listener listener;

    /**
     * Registered devices keyed by device id; this map is also the lock for the scan state.
     */
    private final Map<String, Device> devices;
    /**
     * Action handler for each registered device, keyed by the same device id as devices.
     */
    private final Map<String, UpnpActionHandler> actionHandlers;
    /**
     * Event handler for each subscription, keyed by the generated subscription id that is also
     * stored in the service's Subscription entry; sendEvents joins the two through that id.
     */
    private final Map<String, UpnpEventHandler> eventHandlers;

    //---------------------------------------------------------------------------------------------

    public static UpnpLocalRuntime getInstance()
    {
        // Lazy creation under the class lock makes concurrent first callers share one instance.
        synchronized (classLock)
        {
            if (instance == null)
                instance = new UpnpLocalRuntime();

            return instance;
        }
    }

    private UpnpLocalRuntime()
    {
        this.initialized = false;
        this.started = false;

        this.filters = null;
        this.listener = null;

        this.devices = new HashMap<String, Device>();
        this.actionHandlers = new HashMap<String, UpnpActionHandler>();
        this.eventHandlers = new HashMap<String, UpnpEventHandler>();
    }

    //--- management methods ----------------------------------------------------------------------

    @Override
    public void initialize(Context context)
    {
        if (!initialized)
        {
            Log.d(TAG, "initialize");
            initialized = true;
        }
    }

    @Override
    public void destroy()
    {
        if (initialized)
        {
            Log.d(TAG, "destroy");
            initialized = false;
        }
    }

    @Override
    public void start()
    {
        if (!started)
        {
            Log.d(TAG, "start");
            started = true;
        }
    }

    @Override
    public void stop()
    {
        if (started)
        {
            Log.d(TAG, "stop");
            started = false;
        }
    }

    @Override
    public void pause()
    {
    }

    @Override
    public void resume()
    {
    }

    //--- scanner methods -------------------------------------------------------------------------

    @Override
    public void startScan(List<Urn> filters, Listener listener)
            throws UpnpException
    {
        Log.d(TAG, "startScan");

        // Setting filters and listener under the devices lock keeps a concurrent register from
        // seeing half-replaced scan state. Devices registered before the scan are reported at
        // once, and a new call replaces the previous listener rather than adding a second one.
        synchronized (devices)
        {
            this.filters = filters;
            this.listener = listener;

            for (Device device : devices.values())
            {
                // The listener must be non-null here, since each matched device is passed to it
                // directly.
                if (DeviceMatcher.deviceIsMatched(device, filters))
                    listener.onDeviceFound(device);
            }
        }
    }

    @Override
    public void stopScan()
            throws UpnpException
    {
        Log.d(TAG, "stopScan");

        synchronized (devices)
        {
            this.filters = null;
            this.listener = null;
        }
    }

    //--- subscriber methods ----------------------------------------------------------------------

    @Override
    public void subscribe(SubscriptionInfo subscription, UpnpEventHandler handler)
            throws UpnpException
    {
        Log.d(TAG, "subscribe");

        Device device;

        synchronized (devices)
        {
            // Only the map lookup is locked; the service lookup and the subscription work run
            // outside it.
            device = devices.get(subscription.getDeviceId());
        }

        // An unknown device or service returns without throwing and without setting a subscription
        // id on the caller's SubscriptionInfo.
        if (device == null)
        {
            Log.d(TAG, "device not found");
            return;
        }

        Service service = device.getService(subscription.getServiceId());

        if (service == null)
        {
            Log.d(TAG, "service not found");
            return;
        }

        // 记录
        String id = String.format("uuid:%s", UUID.randomUUID().toString());

        // The id, of the form uuid: followed by a random UUID, serves as subscription id, callback
        // URL and eventHandlers key; the handler is stored before the subscription is attached to
        // the service.
        synchronized (eventHandlers)
        {
            eventHandlers.put(id, handler);
        }

        subscription.setSubscriptionId(id);

        Subscription info = new Subscription();

        info.setCallbackUrl(id);
        info.setSubscriptionId(id);
        // A timeout of 0 is used for all subscriptions made here.
        info.setTimeout(0);

        service.addSubscription(info);

        // 初始化
        List<PropertyChanged> properties = new ArrayList<PropertyChanged>();

        // The initial event carries the current value of each property marked isSendEvents,
        // delivered synchronously on the caller's thread before subscribe returns.
        for (Property property : service.getProperties())
        {
            if (property.getDefinition().isSendEvents())
            {
                String name = property.getDefinition().getName();
                String value = property.getCurrentStringValue();

                PropertyChanged p = new PropertyChanged(name, value);

                properties.add(p);
            }
        }

        handler.onEvent(subscription.getServiceId(), properties);
    }

    @Override
    public void unsubscribe(SubscriptionInfo subscription)
            throws UpnpException
    {
        Log.d(TAG, "unsubscribe");

        // 清理
        synchronized (eventHandlers)
        {
            // The handler is removed first and unconditionally, so events stop reaching it even
            // when the device or service can no longer be found.
            eventHandlers.remove(subscription.getSubscriptionId());
        }

        Device device;

        synchronized (devices)
        {
            device = devices.get(subscription.getDeviceId());
        }

        if (device == null)
        {
            Log.d(TAG, "device not found");
            return;
        }

        Service service = device.getService(subscription.getServiceId());

        if (service == null)
        {
            Log.d(TAG, "service not found");
            return;
        }

        service.removeSubscription(subscription.getSubscriptionId());
    }

    //--- invoker methods -------------------------------------------------------------------------

    @Override
    public void invoke(ActionInfo actionInfo)
            throws UpnpException
    {
        Log.d(TAG, "invoke: " + actionInfo.getAction().getName());

        synchronized (actionHandlers)
        {
            // The handler runs while the actionHandlers lock is held, so actions on all devices
            // execute one at a time, and register or unregister wait for a running action.
            UpnpActionHandler handler = actionHandlers.get(actionInfo.getDeviceId());
            if (handler == null)
                throw new UpnpException(UpnpError.OBJECT_NOT_REGISTERED);

            UpnpError error = handler.onAction(actionInfo);
            // Any result other than OK becomes an exception carrying that error.
            if (!error.equals(UpnpError.OK))
                throw new UpnpException(error, "execute action failed");
        }
    }

    //--- registrar methods -----------------------------------------------------------------------

    @Override
    public void register(Device device, UpnpActionHandler handler)
            throws UpnpException
    {
        Log.d(TAG, "register");

        // register action handler
        synchronized (actionHandlers)
        {
            // Registering again with the same device id replaces the earlier handler.
            if (actionHandlers.containsKey(device.getDeviceId()))
                actionHandlers.remove(device.getDeviceId());

            actionHandlers.put(device.getDeviceId(), handler);
        }

        // register device
        synchronized (devices)
        {
            if (devices.containsKey(device.getDeviceId()))
                devices.remove(device.getDeviceId());

            // 通知设备下线
            if (listener != null)
            {
                // With a scan active and a matching device, onDeviceLost is reported before
                // onDeviceFound on every register, whether or not the id was present, so listeners
                // see a re-registration as the device leaving and returning with its new
                // description; both callbacks run under the devices lock.
                if (DeviceMatcher.deviceIsMatched(device, filters))
                    listener.onDeviceLost(device);
            }

            // 上线并通知设备上线
            devices.put(device.getDeviceId(), device);

            if (listener != null)
            {
                if (DeviceMatcher.deviceIsMatched(device, filters))
                    listener.onDeviceFound(device);
            }
        }
    }

    @Override
    public void unregister(Device device)
            throws UpnpException
    {
        Log.d(TAG, "unregister");

        // 下线
        synchronized (devices)
        {
            // An unknown id throws before anything changes, including the action handler entry.
            if (!devices.containsKey(device.getDeviceId()))
                throw new UpnpException(UpnpError.OBJECT_NOT_REGISTERED);

            devices.remove(device.getDeviceId());

            if (listener != null)
            {
                // Lost is reported only when a scan is active and the device matches its filters.
                if (DeviceMatcher.deviceIsMatched(device, filters))
                    listener.onDeviceLost(device);
            }
        }

        // 清理
        synchronized (actionHandlers)
        {
            actionHandlers.remove(device.getDeviceId());
        }
    }

    //--- publisher methods -----------------------------------------------------------------------

    @Override
    public void sendEvents(EventInfo eventInfo)
            throws UpnpException
    {
        Log.d(TAG, "sendEvents");

        // The event list holds every property in eventInfo, without the isSendEvents filter, and
        // is built before the device is looked up.
        List<PropertyChanged> events = new ArrayList<PropertyChanged>();

        for (Property p : eventInfo.getProperties())
        {
            String name = p.getDefinition().getName();
            String value = p.getCurrentStringValue();

            PropertyChanged e = new PropertyChanged(name, value);

            events.add(e);
        }

        Device device;

        synchronized (devices)
        {
            device = devices.get(eventInfo.getDeviceId());
        }

        if (device == null)
        {
            Log.d(TAG, "device not found");
            return;
        }

        Service service = device.getService(eventInfo.getServiceId());

        if (service == null)
        {
            Log.d(TAG, "service not found");
            return;
        }

        // 更新属性
        for (Property p : eventInfo.getProperties())
        {
            // Stored values are matched by property name; a name missing from the service is
            // logged and skipped, yet it stays in the event list built above and is still sent to
            // subscribers.
            Property property = service.getProperty(p.getDefinition().getName());
            if (property == null)
            {
                Log.e(TAG, "property not found: " + p.getDefinition().getName());
                continue;
            }

            property.setDataValue(p.getCurrentValue());
        }

        // 发布事件
        for (Subscription subscription : service.getSubscribers().values())
        {
            // Only subscriptions whose id still has a handler receive the event; the lock is taken
            // for each subscriber, so handler callbacks run while holding it.
            synchronized (eventHandlers)
            {
                UpnpEventHandler eventHandler = eventHandlers.get(subscription.getSubscriptionId());
                if (eventHandler != null)
                    eventHandler.onEvent(eventInfo.getServiceId(), events);
            }
        }
    }

    @Override
    public void sendEvents(Service service)
            throws UpnpException
    {
        Log.d(TAG, "sendEvents");

        List<PropertyChanged> events = new ArrayList<PropertyChanged>();

        // Unlike the EventInfo overload, this reads the given Service object directly. It neither
        // looks the service up among registered devices nor changes any values, and it sends only
        // evented properties.
        for (Property p : service.getProperties())
        {
            if (p.getDefinition().isSendEvents())
            {
                String name = p.getDefinition().getName();
                String value = p.getCurrentStringValue();

                PropertyChanged e = new PropertyChanged(name, value);

                events.add(e);
            }
        }

        for (Subscription subscription : service.getSubscribers().values())
        {
            synchronized (eventHandlers)
            {
                UpnpEventHandler eventHandler = eventHandlers.get(subscription.getSubscriptionId());
                if (eventHandler != null)
                    eventHandler.onEvent(service.getServiceId(), events);
            }
        }
    }
}
