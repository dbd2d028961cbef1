/*
 * Keeps hosted devices and their action handlers in two maps keyed by device id, each guarded by
 * locking on that map. Lookups, event updates, document serving and subscription changes all run
 * under the devices lock, so they see one consistent set of devices and services. Adding or
 * removing a device updates the two maps one after the other under separate locks, so a reader may
 * briefly find a device without its handler or the reverse. Subscriptions are stored on a service
 * and removed by a callback URL built as address#sid.
 */
package miui.upnp.runtime.bt.host.provider;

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

public class UpnpBtDeviceProviderImpl implements UpnpBtDeviceProvider {
    private static final String TAG = "UpnpBtDeviceProvider";

    /**
     * Device id to device; also the lock taken for every device, service and subscription access
     * in this class.
     */
    private final Map<String, Device> devices = new HashMap<>();
    /**
     * Device id to the handler that was passed along with that device in add.
     */
    private final Map<String, UpnpActionHandler> handlers = new HashMap<>();

    @Override
    public void reset() {

    }

    @Override
    public boolean hasDevice(Device d) {
        synchronized (devices) {
            return devices.containsKey(d.getDeviceId());
        }
    }

    @Override
    public void add(Device device, UpnpActionHandler actionHandler) {
        synchronized (devices) {
            // A second add with an already known device id replaces both the stored device and its
            // handler.
            devices.put(device.getDeviceId(), device);
        }
        synchronized (handlers) {
            handlers.put(device.getDeviceId(), actionHandler);
        }
    }

    @Override
    public void remove(Device d) {
        synchronized (devices) {
            devices.remove(d.getDeviceId());
        }
        synchronized (handlers) {
            handlers.remove(d.getDeviceId());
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
            // Each incoming property is matched by definition name against the stored service;
            // unknown names are logged and skipped so the remaining properties still update.
            for (Property property : eventInfo.getProperties()) {
                Property p = service.getProperty(property.getDefinition().getName());
                if (p == null) {
                    Log.e(TAG, "property not found: " + property.getDefinition().getName());
                    continue;
                }
                // Only the value moves across; the stored Property object and its definition stay
                // in place.
                p.setDataValue(property.getCurrentValue());
            }
        }
    }

    @Override
    public String getDocument(String serviceKey) {
        // The key is compared first with the device's location, which yields the device
        // description XML, then with each service's SCPD URL, which yields that service's XML. The
        // first hit in HashMap iteration order wins, and null means nothing matched.
        synchronized (devices) {
            for (Device device : devices.values()) {
                if (device.getLocation().equals(serviceKey)) {
                    return DeviceHelper.toXml(device);
                }
                for (Service service : device.getServices().values()) {
                    if (service.getScpdUrl().equals(serviceKey)) {
                        return ServiceHelper.toXml(service);
                    }
                }
            }
            return null;
        }
    }

    @Override
    public ActionInfo getActionInfo(String deviceId, String serviceId, String actionName) {
        synchronized (devices) {
            Device device = devices.get(deviceId);
            // An unknown device id gives null; otherwise ActionInfoCreator builds the info from
            // the stored device, service id and action name.
            return device == null ? null
                    : ActionInfoCreator.create(device, serviceId, actionName);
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
            return device == null ? null : device.getService(serviceId);
        }
    }

    @Override
    public Subscription addSubscriber(String deviceId, String serviceId, String addr, int timeout) {
        synchronized (devices) {
            Device device = devices.get(deviceId);
            if (device == null) {
                return null;
            }
            Service service = device.getService(serviceId);
            if (service == null) {
                return null;
            }
            // The sid has the form uuid:<random UUID>, and the callback URL appends it after a
            // hash, so address A gives A#uuid:<random UUID>.
            String sid = String.format("uuid:%s", UUID.randomUUID().toString());
            String callbackUrl = String.format("%s#%s", addr, sid);
            Subscription subscription = new Subscription();
            subscription.setCallbackUrl(callbackUrl);
            subscription.setSubscriptionId(sid);
            subscription.setTimeout(timeout);
            service.addSubscription(subscription);
            return subscription;
        }
    }

    @Override
    public void removeSubscriber(Subscription subscription) {
        synchronized (devices) {
            // Removes by callback URL from the service the subscription itself refers to, without
            // looking the device up in this provider.
            subscription.getService().getSubscribers().remove(subscription.getCallbackUrl());
        }
    }

    @Override
    public boolean removeSubscriber(String deviceId, String serviceId, String addr, String sid) {
        synchronized (devices) {
            Device device = devices.get(deviceId);
            if (device == null) {
                return false;
            }
            Service service = device.getService(serviceId);
            if (service == null) {
                return false;
            }
            // Rebuilds the same address#sid key that addSubscriber produced. True only means the
            // device and service exist, not that a subscription with this key was there.
            String callbackUrl = String.format("%s#%s", addr, sid);
            service.removeSubscription(callbackUrl);
            return true;
        }
    }
}
