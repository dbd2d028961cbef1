/*
 * Builds a Device for a remote peer reached over Btxmp. It fetches the peer's description document
 * with a blocking IQ get and parses it into a new Device. When the device type's domain is
 * schemas-upnp-org, it also fetches and parses each service's SCPD the same way. Any failed fetch
 * or failed parse yields null instead of a partial device.
 */
package miui.upnp.runtime.ap.registry;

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

public class UpnpApDeviceFactory {
    private static final String TAG = UpnpApDeviceFactory.class.getSimpleName();

    /**
     * The address serves both as the key for the connected Btxmp client and as the prefix of the
     * device location, giving address + "/upnp/device/description.xml".
     */
    public static Device create(Btxmp btxmp, String address) {
        Log.d(TAG, "create");
        Device device = null;
        String uri = "/upnp/device/description.xml";
        String xml = getDocument(btxmp, address, uri);
        if (xml == null) {
            Log.d(TAG, "getDocument failed: " + uri);
        } else {
            InputStream stream = new ByteArrayInputStream(xml.getBytes());
            device = new Device();
            device.setAddress(address);
            device.addDiscoveryType(DiscoveryType.AP);
            device.setLocation(address + uri);
            boolean result = DeviceHelper.parse(device, stream);
            if (!result) {
                Log.d(TAG, "parseDdd failed");
                device = null;
            } else {
                // Devices from any other domain are returned without their services' SCPDs being
                // fetched.
                if (device.getDeviceType().getDomain().equals("schemas-upnp-org")) {
                    // fetch and parse the SCPD of every service
                    for (Service service : device.getServices().values()) {
                        // A service without an SCPD URL cannot be fetched, so the whole device is
                        // rejected.
                        if (service.getScpdUrl() == null) {
                            Log.d(TAG, "SCPD url is null: " + service.getServiceId());
                            device = null;
                            break;
                        }
                        // The fetch path is the device's URL base followed by the SCPD URL. For
                        // example, "/base" and "/svc.xml" give "/base/svc.xml".
                        String scpdUri = service.getDevice().getUrlBase() + service.getScpdUrl();
                        xml = getDocument(btxmp, address, scpdUri);
                        if (xml == null) {
                            Log.d(TAG, "getDocument failed: " + uri);
                            device = null;
                            break;
                        }
                        InputStream scpdStream = new ByteArrayInputStream(xml.getBytes());
                        if (scpdStream == null) {
                            Log.d(TAG, "get failed");
                            break;
                        }
                        try {
                            if (!ServiceHelper.parse(service, scpdStream)) {
                                Log.d(TAG, "ServiceLoader parse failed: " + service.getScpdUrl());
                                // No break here, so the remaining services are still fetched and
                                // parsed, but the result stays null.
                                device = null;
                            }
                        } catch (InvalidDataTypeException e) {
                            e.printStackTrace();
                            device = null;
                        } finally {
                            try {
                                scpdStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "deviceType domain is: " + device.getDeviceType().getDomain());
                }
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, String.format("create %s", device != null ? "ok" : "failed"));
        return device;
    }

    /**
     * Looks up the already connected client for the address and returns null if that lookup
     * throws. It then sends a Get IQ tagged with the client's next request id and blocks for the
     * reply. It returns the reply content only when a reply arrives and is not of error type.
     */
    private static String getDocument(Btxmp btxmp, String address, String uri) {
        Log.d(TAG, "getDocument: " + uri);
        BtxmpClient client;
        try {
            client = btxmp.getClientManager().getConnectedClient(address);
        } catch (UpnpException e) {
            e.printStackTrace();
            return null;
        }
        Get get = new Get();
        get.setType(IQ.Type.get);
        get.setId(client.getNextRequestId());
        get.setUri(uri);
        Get reply = (Get) client.syncSendIQ(get);
        if (reply != null) {
            if (reply.getType() == IQ.Type.error) {
                Log.d(TAG, String.format("getDocument failed: %d, %s", reply.getErrorCode(), reply.getErrorDescription()));
            } else {
                return reply.getContent();
            }
        }
        return null;
    }
}
