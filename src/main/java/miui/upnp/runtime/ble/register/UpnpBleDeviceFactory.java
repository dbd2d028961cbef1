/*
 * Builds UPnP device models for one remote peer over an XMP client. A search request with the URN
 * filters returns description locations, and each description is fetched and parsed. For devices
 * in the schemas-upnp-org domain, every service's SCPD is fetched and parsed too, and a device is
 * kept only if all of its service documents parse. Failures are logged and never thrown, so the
 * caller always gets a list, which is empty when nothing could be built.
 */
package miui.upnp.runtime.ble.register;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import miui.upnp.helper.DeviceHelper;
import miui.upnp.helper.ServiceHelper;
import miui.upnp.runtime.ble.Logger;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.exception.InvalidDataTypeException;
import miui.upnp.xmp.IXmpClient;
import miui.upnp.xmp.extension.iq.Get;
import miui.upnp.xmp.extension.iq.Search;
import miui.upnp.xmp.packet.iq.IQ;

public class UpnpBleDeviceFactory {
    private static final String TAG = "ble.DeviceFactory";

    /**
     * The address is stored on each built device. The client is used as given and is not
     * disconnected here; that is left to the caller.
     */
    public static List<Device> create(IXmpClient client, String address, List<Urn> fliters) {
        List<Device> devices = new ArrayList<>();
        List<String> locations = search(client, fliters);
        if (locations != null) {
            for (String location : locations) {
                String body = getDocument(client, location);
                if (body == null) {
                    Logger.d(TAG, "getDocument failed: " + location);
                    // A failed description fetch ends the whole loop, so later locations are not
                    // tried, and devices built so far are still returned.
                    break;
                }

                // getBytes uses the platform default charset to turn the fetched text back into
                // bytes for the parser.
                InputStream is = new ByteArrayInputStream(body.getBytes());
                Device device = new Device();
                device.setAddress(address);
                device.addDiscoveryType(DiscoveryType.BLE);
                device.setLocation(location);
                if (!DeviceHelper.parse(device, is)) {
                    Logger.d(TAG, "parseDdd failed");
                } else {
                    // Devices whose type domain is not schemas-upnp-org are parsed but never added
                    // to the result.
                    if (device.getDeviceType().getDomain().equals("schemas-upnp-org")) {
                        for (Service service : device.getServices().values()) {
                            if (service.getScpdUrl() == null) {
                                Logger.d(TAG, "SCPD url is null: " + service.getServiceId());
                                device = null;
                                break;
                            }

                            // Plain concatenation with no separator added: a URL base of base/ and
                            // an SCPD URL of svc.xml fetch base/svc.xml.
                            String url = service.getDevice().getUrlBase() + service.getScpdUrl();
                            body = getDocument(client, url);
                            if (body == null) {
                                Logger.d(TAG, "getDocument failed: " + url);
                                device = null;
                                break;
                            }

                            InputStream scpd = new ByteArrayInputStream(body.getBytes());
                            if (scpd == null) {
                                Logger.d(TAG, "get failed");
                                break;
                            }

                            try {
                                // A parse failure marks the device as dropped, but the loop still
                                // goes on to fetch the remaining services.
                                if (!ServiceHelper.parse(service, scpd)) {
                                    Logger.d(TAG, "ServiceLoader parse failed: " + service.getScpdUrl());
                                    device = null;
                                }
                            } catch (InvalidDataTypeException ex) {
                                ex.printStackTrace();
                                device = null;
                            } finally {
                                try {
                                    scpd.close();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        if (device != null) {
                            devices.add(device);
                        }
                    } else {
                        Logger.d(TAG, "deviceType domain is: " + device.getDeviceType().getDomain());
                    }
                }

                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            Logger.e(TAG, "search locations error");
        }

        Logger.d(TAG, String.format("create %s", devices.size() > 0 ? "ok" : "failed"));
        return devices;
    }

    /**
     * Sends each filter in its string form and returns the locations from the reply, or null when
     * no reply arrives or the reply has the error type.
     */
    private static List<String> search(IXmpClient client, List<Urn> fliters) {
        Logger.d(TAG, "search");
        Search request = new Search();
        request.setType(IQ.Type.get);
        request.setId(client.getNextRequestId());

        for (Urn filter : fliters) {
            request.addFilter(filter.toString());
        }

        Search response = (Search)client.syncSendIQ(request);
        if (response == null) {
            return null;
        }
        if (response.getType() == IQ.Type.error) {
            Logger.d(TAG, String.format("search failed: %d, %s", response.getErrorCode(), response.getErrorDescription()));
            return null;
        }
        return response.getLocations();
    }

    /**
     * Sends a get for one URI and waits for the reply, returning its content, or null when there
     * is no reply or the reply is an error.
     */
    private static String getDocument(IXmpClient client, String uri) {
        Logger.d(TAG, "getDocument: " + uri);
        Get request = new Get();
        request.setType(IQ.Type.get);
        request.setId(client.getNextRequestId());
        request.setUri(uri);
        Get response = (Get)client.syncSendIQ(request);
        if (response == null) {
            return null;
        }
        if (response.getType() == IQ.Type.error) {
            Logger.d(TAG, String.format("getDocument failed: %d, %s", response.getErrorCode(), response.getErrorDescription()));
            return null;
        }
        return response.getContent();
    }
}
