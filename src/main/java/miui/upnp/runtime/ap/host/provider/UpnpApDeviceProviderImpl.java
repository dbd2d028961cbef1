/*
 * Keeps hosted devices and their action handlers in two maps keyed by device id, each guarded by
 * its own monitor. Event updates, document lookup, action and service lookup and subscription
 * changes all run while holding the devices monitor, so they do not overlap with each other or
 * with device add and remove. add and remove take the two monitors one after the other, not
 * nested, so for a moment one map can hold an entry the other lacks. reset does nothing.
 */
package miui.upnp.runtime.ap.host.provider;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import miui.upnp.helper.DeviceHelper;
import miui.upnp.helper.ServiceHelper;
import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.ActionInfoCreator;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.property.Property;

public class UpnpApDeviceProviderImpl implements UpnpApDeviceProvider {
    private static final String TAG = "UpnpApDeviceProvider";

    /**
     * Keyed by Device.getDeviceId(). Its monitor also serializes every change to a hosted
     * service's properties and subscribers.
     */
    private final Map<String, Device> devices = new HashMap<>();
    /**
     * Same keys as devices, under a separate monitor. getActionHandler only ever takes this
     * monitor.
     */
    private final Map<String, UpnpActionHandler> handlers = new HashMap<>();

    @Override
    public void reset() {
    }

    @Override
    public boolean hasDevice(Device device) {
        synchronized (devices) {
            return devices.containsKey(device.getDeviceId());
        }
    }

    @Override
    public void add(Device device, UpnpActionHandler actionHandler) {
        synchronized (devices) {
            devices.put(device.getDeviceId(), device);
        }
        synchronized (handlers) {
            handlers.put(device.getDeviceId(), actionHandler);
        }
    }

    @Override
    public void remove(Device device) {
        synchronized (devices) {
            devices.remove(device.getDeviceId());
        }
        synchronized (handlers) {
            handlers.remove(device.getDeviceId());
        }
    }

    @Override
    public void add(EventInfo eventInfo) {
        Log.d(TAG, "addEventInfo: " + eventInfo.getDeviceId() + " service: " + eventInfo.getServiceId());
        synchronized (devices) {
            Device device = devices.get(eventInfo.getDeviceId());
            if (device == null) {
                Log.e(TAG, "device not found: " + eventInfo.getDeviceId());
                return;
            }
            Service service = device.getService(eventInfo.getServiceId());
            if (service == null) {
                Log.e(TAG, "service not found: " + eventInfo.getServiceId());
                return;
            }
            for (Property property : eventInfo.getProperties()) {
                Property target = service.getProperty(property.getDefinition().getName());
                if (target == null) {
                    Log.e(TAG, "property not found: " + property.getDefinition().getName());
                    continue;
                }
                target.setDataValue(property.getCurrentValue());
            }
        }
    }

    @Override
    public String getDocument(String uri) {
        synchronized (devices) {
            for (Device device : devices.values()) {
                if (device.getLocation().equals(uri)) {
                    return DeviceHelper.toXml(device);
                }
                for (Service service : device.getServices().values()) {
                    if (service.getScpdUrl().equals(uri)) {
                        return ServiceHelper.toXml(service);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public ActionInfo getActionInfo(String deviceId, String serviceId, String actionName) {
        synchronized (devices) {
            Device device = devices.get(deviceId);
            if (device == null) {
                return null;
            }
            // Returns null only for an unknown device. Resolving the service and the action is
            // left to ActionInfoCreator.
            return ActionInfoCreator.create(device, serviceId, actionName);
        }
    }

    @Override
    public UpnpActionHandler getActionHandler(String deviceId) {
        synchronized (handlers) {
            return handlers.get(deviceId);
        }
    }

    @Override
    public Service getService(String deviceId, String serviceId) {
        synchronized (devices) {
            Device device = devices.get(deviceId);
            if (device != null) {
                return device.getService(serviceId);
            }
            return null;
        }
    }

    @Override
    public Subscription addSubscriber(String deviceId, String serviceId, String address, int timeout) {
        synchronized (devices) {
            Device device = devices.get(deviceId);
            if (device != null) {
                Service service = device.getService(serviceId);
                if (service != null) {
                    String subscriptionId = String.format("uuid:%s", UUID.randomUUID().toString());
                    String callback = String.format("%s#%s", address, subscriptionId);
                    Subscription subscription = new Subscription();
                    subscription.setCallbackUrl(callback);
                    subscription.setSubscriptionId(subscriptionId);
                    subscription.setTimeout(timeout);
                    service.addSubscription(subscription);
                    return subscription;
                }
            }
            return null;
        }
    }

    @Override
    public boolean removeSubscriber(String deviceId, String serviceId, String address, String subscriptionId) {
        synchronized (devices) {
            Device device = devices.get(deviceId);
            if (device != null) {
                Service service = device.getService(serviceId);
                if (service != null) {
                    String callback = String.format("%s#%s", address, subscriptionId);
                    service.removeSubscription(callback);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void removeSubscriber(Subscription subscription) {
        synchronized (devices) {
            // Goes straight through the subscription's own service to its subscriber map, keyed by
            // callback URL. It does not check whether the device is still registered.
            subscription.getService().getSubscribers().remove(subscription.getCallbackUrl());
        }
    }
}
