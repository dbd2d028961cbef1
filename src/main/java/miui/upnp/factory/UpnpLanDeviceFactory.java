/*
 * Fetches and parses a device description, then, for standard devices, each service's SCPD. Every
 * fetch goes through the private parse helper, which picks DeviceHelper or ServiceHelper depending
 * on whether a service is given. Any failed fetch, failed parse or missing SCPDURL discards the
 * whole device. The calls block on the network, so create must run off Android's main thread.
 */
package miui.upnp.factory;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import miui.upnp.helper.DeviceHelper;
import miui.upnp.helper.ServiceHelper;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.exception.InvalidDataTypeException;

/**
 * Builds a device found on the LAN from the description at its SSDP LOCATION and, for devices of
 * the schemas-upnp-org domain, every SCPD, fetched over plain HTTP.
 */
public class UpnpLanDeviceFactory {
    private static final String TAG = UpnpLanDeviceFactory.class.getSimpleName();
    private static final int TIMEOUT = 20000;   // ms, as the Jetty client's

    private UpnpLanDeviceFactory() {
    }

    /**
     * The device, marked LAN, with the location and the location's host and port; null when a
     * fetch or a parse fails. SCPD URLs resolve against URLBase, else against the location.
     */
    public static Device create(String location) {
        Log.d(TAG, "create: " + location);
        try {
            URL url = new URL(location);
            Device device = new Device();
            device.setLocation(location);
            device.setAddress(url.getHost());
            device.setPort(url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
            device.addDiscoveryType(DiscoveryType.LAN);

            if (!parse(url, device, null)) {
                Log.d(TAG, "description invalid: " + location);
                return null;
            }

            // For other domains the services keep only what the description gives, and no SCPD is
            // fetched.
            if (device.getDeviceType().getDomain().equals("schemas-upnp-org")) {
                for (Service service : device.getServices().values()) {
                    if (service.getScpdUrl() == null
                            || !parse(new URL(url, device.getUrlBase() + service.getScpdUrl()), device, service)) {
                        Log.d(TAG, "SCPD invalid: " + service.getServiceId());
                        return null;
                    }
                }
            }

            return device;
        } catch (IOException | InvalidDataTypeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * GETs the document and parses it into the service, or into the device when service is null.
     */
    private static boolean parse(URL url, Device device, Service service) throws IOException, InvalidDataTypeException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The 20 s limits apply to connecting and to each read, for the description and for every
        // SCPD alike.
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // getInputStream throws IOException for an HTTP error status, which create turns into
        // null. The stream is closed before the finally block disconnects.
        try (InputStream in = connection.getInputStream()) {
            return service == null ? DeviceHelper.parse(device, in) : ServiceHelper.parse(service, in);
        } finally {
            connection.disconnect();
        }
    }
}
