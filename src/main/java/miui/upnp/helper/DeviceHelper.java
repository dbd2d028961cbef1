/*
 * parse fills a Device from the description's root and its first device child. toXml writes the
 * device type, UDN and services under a root with specVersion 1.0. read, createRoot and add are
 * package-level helpers that ServiceHelper reuses for the SCPD.
 */
package miui.upnp.helper;

import android.util.Log;

import java.io.InputStream;

import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.urn.ServiceType;
import miui.upnp.typedef.device.urn.Urn;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads a UPnP device description into a Device and writes one back. No URLBase is written, so a
 * reader joins "" with the service URLs, which stay the paths the host serves.
 */
public class DeviceHelper {
    private static final String TAG = DeviceHelper.class.getSimpleName();
    private static final String XMLNS = "urn:schemas-upnp-org:device-1-0";

    private DeviceHelper() {
    }

    /**
     * Sets the device type, UDN, URLBase ("" when absent) and the services with their URLs. False
     * when the document doesn't parse, or lacks the device type, the UDN or a service's id or type.
     */
    public static boolean parse(Device device, InputStream ddd) {
        // read returns null for input that doesn't parse, and d is then null too, so that case
        // logs the same message as a missing device element.
        Element root = read(ddd);
        // Only the top device element is read, so services of devices nested inside it are not
        // collected.
        Element d = root == null ? null : root.element("device");
        if (d == null) {
            Log.d(TAG, "<device> not found");
            return false;
        }

        Urn type = Urn.create(d.elementTextTrim("deviceType"));
        String udn = d.elementTextTrim("UDN");
        // elementTextTrim yields null for a missing element, so an absent UDN fails here.
        if (type == null || udn == null) {
            Log.d(TAG, "deviceType or UDN invalid");
            return false;
        }

        device.setDeviceType(type);
        device.setDeviceId(udn);
        // URLBase is read from the root element, not from the device element.
        device.setUrlBase(root.elementTextTrim("URLBase"));

        Element list = d.element("serviceList");
        if (list != null) {
            for (Element e : list.elements("service")) {
                Service service = new Service();
                service.setServiceId(e.elementTextTrim("serviceId"));
                service.setType(ServiceType.create(e.elementTextTrim("serviceType")));
                service.setScpdUrl(e.elementTextTrim("SCPDURL"));
                service.setControlUrl(e.elementTextTrim("controlURL"));
                service.setEventSubUrl(e.elementTextTrim("eventSubURL"));
                // The check comes after the setters, so the device already holds the type, the UDN
                // and earlier services when false is returned.
                if (service.getServiceId() == null || service.getType() == null) {
                    Log.d(TAG, "serviceId or serviceType invalid");
                    return false;
                }
                device.addService(service);
            }
        }

        return true;
    }

    public static String toXml(Device device) {
        Document document = DocumentHelper.createDocument();
        Element d = createRoot(document, "root", XMLNS).addElement("device");
        // add writes the Urn's toString, and a null type or UDN is left out.
        add(d, "deviceType", device.getDeviceType());
        add(d, "UDN", device.getDeviceId());

        // serviceList is written even when there are no services, as an empty element.
        Element list = d.addElement("serviceList");
        for (Service service : device.getServices().values()) {
            Element s = list.addElement("service");
            add(s, "serviceType", service.getType());
            add(s, "serviceId", service.getServiceId());
            add(s, "SCPDURL", service.getScpdUrl());
            add(s, "controlURL", service.getControlUrl());
            add(s, "eventSubURL", service.getEventSubUrl());
        }

        return document.asXML();
    }

    /**
     * The root element, or null when the input doesn't parse.
     */
    static Element read(InputStream in) {
        try {
            // The stream is not closed here; the caller owns it.
            return new SAXReader().read(in).getRootElement();
        } catch (DocumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The root element in its namespace, with specVersion 1.0.
     */
    static Element createRoot(Document document, String name, String xmlns) {
        Element root = document.addElement(name, xmlns);
        Element spec = root.addElement("specVersion");
        add(spec, "major", 1);
        add(spec, "minor", 0);
        return root;
    }

    /**
     * Adds a child element with the value's text; a null value adds nothing.
     */
    static void add(Element parent, String name, Object value) {
        if (value != null) {
            // Any object is written through toString, so an Integer 1 becomes the text 1 and a Urn
            // its string form.
            parent.addElement(name).addText(value.toString());
        }
    }
}
