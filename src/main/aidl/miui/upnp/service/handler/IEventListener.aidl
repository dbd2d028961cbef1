package miui.upnp.service.handler;

import miui.upnp.typedef.device.PropertyChanged;

oneway interface IEventListener {
    void onEvent(String serviceId, in List<PropertyChanged> properties);
    void onSubscriptionExpired(String serviceId);
}
