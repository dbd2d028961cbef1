/*
 * Keeps hosted devices and their action handlers in two maps keyed by device ID, and guards each
 * map by locking the map itself. Devices are registered with add and dropped with remove or reset.
 * Every lookup, document request, event update and subscription change goes through the device
 * map, so these operations run one at a time against the device objects. Subscriptions live on the
 * services of stored devices, and the subscribe and unsubscribe paths rebuild the same
 * callback#sid key.
 */
package miui.upnp.runtime.ble.host.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import miui.upnp.helper.DeviceHelper;
import miui.upnp.helper.ServiceHelper;
import miui.upnp.runtime.UpnpActionHandler;
import miui.upnp.runtime.ble.Logger;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.ActionInfoCreator;
import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.typedef.property.Property;

public class UpnpBleDeviceProviderImpl implements UpnpBleDeviceProvider {
    private static final String TAG = "ble.deviceProviderImpl";
    /**
     * Keyed by the value of getDeviceId(), so adding a second device with the same ID replaces the
     * first.
     */
    private final Map<String, Device> mDevices = new HashMap<>();
    private final Map<String, UpnpActionHandler> mHandlers = new HashMap<>();

    public UpnpBleDeviceProviderImpl() {
    }

    public void reset() {
        synchronized(this.mDevices) {
            this.mDevices.clear();
        }

        synchronized(this.mHandlers) {
            this.mHandlers.clear();
        }
    }

    public boolean hasDevice(Device device) {
        synchronized(this.mDevices) {
            return this.mDevices.containsKey(device.getDeviceId());
        }
    }

    /**
     * The device and its handler are stored under separate locks, so between the two steps another
     * thread can see the device before its handler is present.
     */
    public void add(Device device, UpnpActionHandler actionHandler) {
        synchronized(this.mDevices) {
            this.mDevices.put(device.getDeviceId(), device);
        }

        synchronized(this.mHandlers) {
            this.mHandlers.put(device.getDeviceId(), actionHandler);
        }
    }

    public void remove(Device device) {
        synchronized(this.mDevices) {
            this.mDevices.remove(device.getDeviceId());
        }

        synchronized(this.mHandlers) {
            this.mHandlers.remove(device.getDeviceId());
        }
    }

    /**
     * Copies each incoming property's current value onto the hosted service's property with the
     * same definition name. An unknown device or service drops the whole event, while an unknown
     * property only skips that one value.
     */
    public void add(EventInfo eventInfo) {
        Logger.d(TAG, "addEventInfo: " + eventInfo.getDeviceId() + " service: " + eventInfo.getServiceId());
        synchronized(this.mDevices) {
            Device device = this.mDevices.get(eventInfo.getDeviceId());
            if (device == null) {
                Logger.e(TAG, "device not found: " + eventInfo.getDeviceId());
            } else {
                Service service = device.getService(eventInfo.getServiceId());
                if (service == null) {
                    Logger.e(TAG, "service not found: " + eventInfo.getServiceId());
                } else {
                    Iterator<Property> iterator = eventInfo.getProperties().iterator();

                    while(iterator.hasNext()) {
                        Property property = iterator.next();
                        Property localProperty = service.getProperty(property.getDefinition().getName());
                        if (localProperty == null) {
                            Logger.e(TAG, "property not found: " + property.getDefinition().getName());
                        } else {
                            localProperty.setDataValue(property.getCurrentValue());
                        }
                    }
                }
            }

        }
    }

    public Collection<Device> getDevices() {
        synchronized(this.mDevices) {
            // A copy, so a caller can iterate it while devices are added or removed.
            return new ArrayList<>(this.mDevices.values());
        }
    }

    /**
     * Scans devices in map order and returns the first match, testing a device's location before
     * the SCPD URLs of its services. Null means no hosted device or service has that URI.
     */
    public String getDocument(String uri) {
        synchronized(this.mDevices) {
            for (Device device : this.mDevices.values()) {
                if (device.getLocation().equals(uri)) {
                    return DeviceHelper.toXml(device);
                }

                for (Service service : device.getServices().values()) {
                    if (service.getScpdUrl().equals(uri)) {
                        return ServiceHelper.toXml(service);
                    }
                }
            }

            return null;
        }
    }

    public ActionInfo getActionInfo(String deviceId, String serviceId, String action) {
        Logger.d(TAG, "getActionInfo() called with: deviceId = [" + deviceId + "], serviceId = [" + serviceId + "], action = [" + action + "]");
        synchronized(this.mDevices) {
            Device device = this.mDevices.get(deviceId);
            // A missing device yields null without calling the creator; the result for an unknown
            // service or action is up to ActionInfoCreator.
            return device == null ? null : ActionInfoCreator.create(device, serviceId, action);
        }
    }

    public UpnpActionHandler getActionHandler(String deviceId) {
        synchronized(this.mHandlers) {
            return this.mHandlers.get(deviceId);
        }
    }

    public Service getService(String deviceId, String serviceId) {
        synchronized(this.mDevices) {
            Device device = this.mDevices.get(deviceId);
            return device != null ? device.getService(serviceId) : null;
        }
    }

    public Subscription addSubscriber(String deviceId, String serviceId, String callbackUrl, int timeout) {
        synchronized(this.mDevices) {
            Device device = this.mDevices.get(deviceId);
            if (device == null) {
                return null;
            } else {
                Service service = device.getService(serviceId);
                if (service == null) {
                    return null;
                } else {
                    // The sid is a fresh random UUID with a uuid: prefix, so repeated
                    // subscriptions from the same callback get distinct keys.
                    String sid = String.format("uuid:%s", UUID.randomUUID().toString());
                    // subscribers are keyed by "<callback>#<sid>"
                    String id = String.format("%s#%s", callbackUrl, sid);
                    // The callback URL field holds the combined key, not the raw callback: for
                    // callback cb and sid uuid:X it stores cb#uuid:X, and both removeSubscriber
                    // methods rely on this.
                    Subscription subscription = new Subscription();
                    subscription.setCallbackUrl(id);
                    subscription.setSubscriptionId(sid);
                    subscription.setTimeout(timeout);
                    service.addSubscription(subscription);
                    return subscription;
                }
            }
        }
    }

    public boolean removeSubscriber(String deviceId, String serviceId, String callbackUrl, String sid) {
        synchronized(this.mDevices) {
            Device device = this.mDevices.get(deviceId);
            if (device == null) {
                return false;
            } else {
                Service service = device.getService(serviceId);
                if (service == null) {
                    return false;
                } else {
                    // Rebuilds the key from addSubscriber, so callbackUrl and sid must be passed
                    // exactly as they were then. The result is true once the device and service
                    // are found, whether or not a subscription with that key existed.
                    String id = String.format("%s#%s", callbackUrl, sid);
                    service.removeSubscription(id);
                    return true;
                }
            }
        }
    }

    public void removeSubscriber(Subscription subscription) {
        synchronized(this.mDevices) {
            // Removes by the combined key stored as the callback URL, going through the
            // subscription's own service, so the device map is not consulted; the device lock is
            // held only to serialize this with the other subscription changes.
            subscription.getService().getSubscribers().remove(subscription.getCallbackUrl());
        }
    }
}
