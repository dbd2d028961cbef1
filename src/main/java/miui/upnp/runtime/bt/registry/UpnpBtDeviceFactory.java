/*
 * Builds a Device for a remote Bluetooth peer by fetching its UPnP description documents over the
 * Btxmp connection. getDocument sends an IQ get for a URI to the connected client for the address
 * and returns the reply content, or null when there is no client, no reply or an error reply.
 * create fetches and parses the device description into a new Device marked as found over
 * Bluetooth, then fetches and parses the SCPD of each of its services in turn.
 */
package miui.upnp.runtime.bt.registry;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.external.btxmp.BtxmpClient;
import miui.upnp.helper.DeviceHelper;
import miui.upnp.helper.ServiceHelper;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.exception.InvalidDataTypeException;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.xmp.extension.iq.Get;
import miui.upnp.xmp.packet.iq.IQ;

public class UpnpBtDeviceFactory {
    private static final String TAG = "UpnpBtDeviceFactory";

    /**
     * Fetches the device description, then each service's SCPD from urlBase + scpdUrl. Returns
     * null if the description fetch or parse fails, a service has no SCPD URL, an SCPD fetch
     * fails, or an SCPD parse fails.
     */
    public static Device create(Btxmp btxmp, String address) {
        Log.d(TAG, "create");
        // Declared outside the do block so the description stream can be closed after any break.
        InputStream ddd = null;
        InputStream scpd = null;
        Device d = null;
        // Fixed description path; the device's location becomes the address followed by this path.
        String reqkey = "/upnp/device/description.xml";
        // The do/while(false) lets every failure break out to the single cleanup step after it.
        do {
            String xml = getDocument(btxmp, address, reqkey);
            if (xml == null) {
                Log.d(TAG, "getDocument failed: " + reqkey);
                break;
            }
            ddd = new ByteArrayInputStream(xml.getBytes());
            d = new Device();
            d.setAddress(address);
            d.addDiscoveryType(DiscoveryType.BLUETOOTH);
            d.setLocation(address + reqkey);
            if (!DeviceHelper.parse(d, ddd)) {
                Log.d(TAG, "parseDdd failed");
                d = null;
                break;
            }
            // A device whose type domain isn't schemas-upnp-org stops here, before any SCPD is
            // fetched, but d stays set and is returned with its services unparsed.
            if (!d.getDeviceType().getDomain().equals("schemas-upnp-org")) {
                Log.d(TAG, "deviceType domain is: " + d.getDeviceType().getDomain());
                break;
            }
            for (Service s : d.getServices().values()) {
                if (s.getScpdUrl() == null) {
                    Log.d(TAG, "SCPD url is null: " + s.getServiceId());
                    d = null;
                    // Leaving the service loop also ends create, since nothing follows the loop
                    // inside the do block.
                    break;
                }
                // The SCPD request key is plain concatenation, so a URL base of /upnp and an SCPD
                // URL of /svc.xml give /upnp/svc.xml.
                reqkey = s.getDevice().getUrlBase() + s.getScpdUrl();
                xml = getDocument(btxmp, address, reqkey);
                if (xml == null) {
                    Log.d(TAG, "getDocument failed: " + reqkey);
                    d = null;
                    break;
                }
                scpd = new ByteArrayInputStream(xml.getBytes());
                if (scpd == null) {
                    Log.d(TAG, "get failed");
                    break;
                }
                try {
                    // A failed parse sets d to null but the loop keeps fetching the remaining
                    // services; the result is still null.
                    if (!ServiceHelper.parse(s, scpd)) {
                        Log.d(TAG, "ServiceLoader parse failed: " + s.getScpdUrl());
                        d = null;
                    }
                } catch (InvalidDataTypeException e) {
                    e.printStackTrace();
                    d = null;
                } finally {
                    try {
                        // Each SCPD stream is closed whether parsing succeeded, returned false or
                        // threw.
                        scpd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } while (false);
        // Closes the description stream on every exit path, including success.
        if (ddd != null) {
            try {
                ddd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, String.format("create %s", d != null ? "ok" : "failed"));
        return d;
    }

    private static String getDocument(Btxmp btxmp, String address, String reqkey) {
        Log.d(TAG, "getDocument: " + reqkey);
        BtxmpClient client;
        try {
            // A UpnpException from the client lookup is printed and turned into a null document.
            client = btxmp.getClientManager().getConnectedClient(address);
        } catch (UpnpException e) {
            e.printStackTrace();
            return null;
        }
        Get get = new Get();
        get.setType(IQ.Type.get);
        get.setId(client.getNextRequestId());
        get.setUri(reqkey);
        // The reply object replaces the request; a null reply means no document.
        get = (Get) client.syncSendIQ(get);
        if (get == null) {
            return null;
        }
        // An error-type reply is logged with its code and description and also gives null.
        if (get.getType() == IQ.Type.error) {
            Log.d(TAG, String.format("getDocument failed: %d, %s",
                    get.getErrorCode(), get.getErrorDescription()));
            return null;
        }
        return get.getContent();
    }
}
