/*
 * Maps a discovery type to the publishing runtime for that transport, taken from that runtime's
 * getInstance, so callers can send events without knowing which runtime handles LAN, local, BLE or
 * AP.
 */
package miui.upnp.service.host.factory;

import android.util.Log;

import miui.upnp.runtime.UpnpPublisher;
import miui.upnp.runtime.ap.UpnpApRuntime;
import miui.upnp.runtime.ble.UpnpBleRuntime;
import miui.upnp.runtime.lan.UpnpLanRuntime;
import miui.upnp.runtime.local.UpnpLocalRuntime;
import miui.upnp.typedef.device.DiscoveryType;

public class UpnpPublisherFactory {
    private final static String TAG = UpnpPublisherFactory.class.getSimpleName();

    private UpnpPublisherFactory() {
    }

    /**
     * Any type without a case logs an error and returns null, so callers must check the result; a
     * null type throws NullPointerException from the enum switch.
     */
    public static UpnpPublisher getPublisher(DiscoveryType type) {
        UpnpPublisher publisher = null;
        switch (type) {
            case LAN:
                publisher = UpnpLanRuntime.getInstance();
                break;
            case LOCAL:
                publisher = UpnpLocalRuntime.getInstance();
                break;
            case BLE:
                publisher = UpnpBleRuntime.getInstance();
                break;
            case AP:
                publisher = UpnpApRuntime.getInstance();
                break;
            default:
                Log.e(TAG, "unknown type: " + type);
                break;
        }
        return publisher;
    }
}
