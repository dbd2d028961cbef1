/*
 * Keeps the hosted devices and their action handlers in two maps keyed by device ID and answers
 * URL-based lookups by scanning every device's services. Description documents, control actions
 * and event subscriptions are all found this way. All device, service and subscription access,
 * including changes to the subscriber maps held by services, happens under the devices map's lock.
 * The handlers map has its own lock. Event values pushed through add(EventInfo) overwrite the
 * current values of the matching service properties.
 */
package miui.upnp.runtime.lan.host.provider;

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
import miui.upnp.typedef.device.urn.ServiceType;
import miui.upnp.typedef.property.Property;

public class UpnpLanDeviceProviderImpl implements UpnpLanDeviceProvider {
    private static final String TAG = "UpnpDeviceProvider";

    /**
     * Keyed by Device.getDeviceId(); a second add with the same ID replaces the earlier device.
     */
    private final Map<String, Device> devices;
    private final Map<String, UpnpActionHandler> handlers;

    public UpnpLanDeviceProviderImpl() {
        this.devices = new HashMap<>();
        this.handlers = new HashMap<>();
    }

    /**
     * Does nothing; registered devices and handlers remain after a call.
     */
    public void reset() {

    }

    public boolean hasDevice(Device device) {
        synchronized (this.devices) {
            return this.devices.containsKey(device.getDeviceId());
        }
    }

    /**
     * The two maps are updated under separate locks one after the other, so the pair is not
     * written as one step.
     */
    public void add(Device device, UpnpActionHandler handler) {
        synchronized (this.devices) {
            this.devices.put(device.getDeviceId(), device);
        }
        synchronized (this.handlers) {
            this.handlers.put(device.getDeviceId(), handler);
        }
    }

    public void remove(Device device) {
        synchronized (this.devices) {
            this.devices.remove(device.getDeviceId());
        }
        synchronized (this.handlers) {
            this.handlers.remove(device.getDeviceId());
        }
    }

    /**
     * Only properties already defined on the service are updated. Unknown names are logged and
     * skipped, and an unknown device or service drops the whole event.
     */
    public void add(EventInfo eventInfo) {
        Log.d(TAG, "addEventInfo: " + eventInfo.getDeviceId() + " service: " + eventInfo.getServiceId());
        synchronized (this.devices) {
            Device device = this.devices.get(eventInfo.getDeviceId());
            if(device == null) {
                Log.e(TAG, "device not found: " + eventInfo.getDeviceId());
                return;
            }
            Service service = device.getService(eventInfo.getServiceId());
            if(service == null) {
                Log.e(TAG, "service not found: " + eventInfo.getServiceId());
                return;
            }
            for(Property property : eventInfo.getProperties()) {
                Property serviceProperty = service.getProperty(property.getDefinition().getName());
                if(serviceProperty == null) {
                    Log.e(TAG, "property not found: " + property.getDefinition().getName());
                    continue;
                }
                serviceProperty.setDataValue(property.getCurrentValue());
            }
        }
    }

    /**
     * Each device's location URL is checked before its services' SCPD URLs, using exact string
     * equality; null means no hosted document has that URL.
     */
    public String getDocument(String url) {
        synchronized (this.devices) {
            for(Device device : this.devices.values()) {
                if(device.getLocation().equals(url)) {
                    return DeviceHelper.toXml(device);
                } else {
                    for(Service service : device.getServices().values()) {
                        if(service.getScpdUrl().equals(url)) {
                            return ServiceHelper.toXml(service);
                        }
                    }
                }
            }
        }
        return null;
    }

    public ActionInfo getActionInfo(String url, String action) {
        synchronized (this.devices) {
            for(Device device : this.devices.values()) {
                for(Service service : device.getServices().values()) {
                    if(service.getControlUrl().equals(url)) {
                        // The header value is expected to be quoted, so its first and last
                        // characters are cut before splitting. For example
                        // "\"urn:schemas-upnp-org:service:AVTransport:1#Play\"" gives the parts
                        // "urn:schemas-upnp-org:service:AVTransport:1" and "Play".
                        String[] parts = action.substring(1, action.length() - 1).split("#");
                        if(parts.length != 2) {
                            Log.d(TAG, "soapAction invalid: " + action);
                            return null;
                        }
                        ServiceType serviceType = ServiceType.create(parts[0]);
                        // The first service whose control URL matches decides the result, so a
                        // type mismatch returns null without trying other services.
                        if(!service.getType().equals(serviceType)) {
                            Log.d(TAG, "soapAction invalid, type is: " + serviceType + " but serviceType is: " + service.getType());
                            return null;
                        }
                        return ActionInfoCreator.create(service, parts[1]);
                    }
                }
            }
        }
        return null;
    }

    public UpnpActionHandler getActionHandler(String deviceId) {
        synchronized (this.handlers) {
            return this.handlers.get(deviceId);
        }
    }

    public Service getService(String deviceId, String serviceId) {
        synchronized (this.devices) {
            Device device = this.devices.get(deviceId);
            return device != null ? device.getService(serviceId) : null;
        }
    }

    /**
     * The break leaves only the inner loop. Scanning continues over the remaining devices, so if
     * several devices use the same event URL the last one visited wins.
     */
    public Subscription addSubscriber(String url, String callback, int timeout) {
        synchronized (this.devices) {
            Service service = null;
            for(Device device : this.devices.values()) {
                for(Service s : device.getServices().values()) {
                    if(s.getEventSubUrl().equals(url)) {
                        service = s;
                        break;
                    }
                }
            }
            if(service == null) {
                return null;
            } else {
                Subscription subscription = new Subscription();
                subscription.setCallbackUrl(callback);
                // Each new subscription gets a fresh SID of the form "uuid:" followed by a random
                // UUID.
                subscription.setSubscriptionId(String.format("uuid:%s", UUID.randomUUID().toString()));
                subscription.setTimeout(timeout);
                service.addSubscription(subscription);
                return subscription;
            }
        }
    }

    public boolean removeSubscriber(String url, String sid) {
        synchronized (this.devices) {
            Service service = null;
            for (Device device : this.devices.values()) {
                for (Service s : device.getServices().values()) {
                    if (s.getEventSubUrl().equals(url)) {
                        service = s;
                        break;
                    }
                }
            }
            if(service != null) {
                for(Subscription subscription : service.getSubscribers().values()) {
                    if(subscription.getSubscriptionId().equals(sid)) {
                        // The subscriber map is keyed by callback URL, so the entry is removed by
                        // that key after a match on the SID.
                        service.getSubscribers().remove(subscription.getCallbackUrl());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void removeSubscriber(Subscription subscription) {
        synchronized (this.devices) {
            Map<String, Subscription> subscribers = subscription.getService().getSubscribers();
            // Identity comparison means a newer subscription stored under the same callback URL is
            // left in place.
            if (subscribers.get(subscription.getCallbackUrl()) == subscription) {
                subscribers.remove(subscription.getCallbackUrl());
            }
        }
    }
}
