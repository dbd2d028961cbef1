/*
 * Checks that when a superseded subscription's timeout fires, UpnpLanHostNotifier leaves the
 * renewed subscription registered under the same callback. Two addSubscriber calls with one
 * callback URL make the renewal. onTimeout is then called directly with the older one instead of
 * waiting for a timer.
 */
package miui.upnp.runtime.lan.host;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import miui.upnp.SampleDevice;
import miui.upnp.runtime.lan.host.provider.UpnpLanDeviceProviderImpl;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.Subscription;

/**
 * The host's subscriptions as their timers expire.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpLanHostNotifierTest {
    /**
     * The callback string is the key of the service's subscriber map that the assertion reads.
     */
    private static final String CALLBACK = "<http://127.0.0.1:1/event>";

    @Test
    public void expiryOfARenewedSubscriptionKeepsTheRenewal() {
        UpnpLanDeviceProviderImpl provider = new UpnpLanDeviceProviderImpl();
        Device device = SampleDevice.create("uuid:notifier-1", DiscoveryType.LAN);
        provider.add(device, SampleDevice.HANDLER);
        Service service = device.getService(SampleDevice.SERVICE_ID);
        Subscription old = provider.addSubscriber(service.getEventSubUrl(), CALLBACK, 1);
        // Same event URL and callback as the first call, so this replaces the entry under
        // CALLBACK, and old is no longer the registered subscription.
        Subscription renewed = provider.addSubscriber(service.getEventSubUrl(), CALLBACK, 1);

        new UpnpLanHostNotifier(null, provider).onTimeout(old);
        // assertSame checks identity: the map must still hold the renewed object, not merely an
        // equal one.
        assertSame(renewed, service.getSubscribers().get(CALLBACK));
    }
}
