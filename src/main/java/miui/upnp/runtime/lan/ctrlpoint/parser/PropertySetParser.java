/*
 * Parses the XML body of a UPnP event NOTIFY into a flat list of name/value changes. The public
 * parse turns the string into bytes and returns null on any failure. The private parse reads the
 * bytes with dom4j with DOCTYPE declarations refused, and checks that the root is a propertyset in
 * the UPnP event namespace. It then collects every child element of each property element.
 */
package miui.upnp.runtime.lan.ctrlpoint.parser;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import miui.upnp.typedef.device.PropertyChanged;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PropertySetParser {
    private static final String TAG = "PropertySetParser";

    public static List<PropertyChanged> parse(String xml) {
        List<PropertyChanged> list = new ArrayList<PropertyChanged>();
        // getBytes uses the platform default charset, so how non-ASCII values decode depends on
        // it.
        if (!parse(xml.getBytes(), list)) {
            // A partly filled list is discarded, so callers get either every change or null.
            list = null;
        }
        return list;
    }

    private static boolean parse(byte[] xml, List<PropertyChanged> list) {
        if (xml == null || xml.length == 0) {
            return false;
        }
        InputStream is = new ByteArrayInputStream(xml);
        SAXReader reader = new SAXReader();
        // event bodies come from the network, so no DTDs or external entities
        try {
            // This Xerces feature makes any DOCTYPE a parse error, which keeps DTDs and external
            // entities out of the read.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            // A parser without this feature fails the read at the doctype, before the DTD is read.
            Log.d(TAG, "disallow-doctype-decl not supported");
            // The replacement reader throws from startDTD, so read() fails with a
            // DocumentException and the method returns false.
            reader = new SAXReader() {
                @Override
                protected SAXContentHandler createContentHandler(XMLReader xmlReader) {
                    return new SAXContentHandler(getDocumentFactory()) {
                        @Override
                        public void startDTD(String name, String publicId, String systemId) throws SAXException {
                            throw new SAXException("DOCTYPE is disallowed");
                        }
                    };
                }
            };
        }
        Document document;
        try {
            document = reader.read(is);
        } catch (DocumentException e) {
            e.printStackTrace();
            return false;
        }
        Element root = document.getRootElement();
        if (root == null) {
            Log.d(TAG, "getRootElement failed");
            return false;
        }
        // Name and namespace are both compared ignoring case. A root named PropertySet in the
        // right namespace passes, and a root with no namespace fails.
        if (!"propertyset".equalsIgnoreCase(root.getName())) {
            Log.d(TAG, String.format("root name invalid: <%s>", root.getName()));
            return false;
        }
        if (!"urn:schemas-upnp-org:event-1-0".equalsIgnoreCase(root.getNamespaceURI())) {
            Log.d(TAG, String.format("root xmlns invalid: <%s>", root.getNamespaceURI()));
            return false;
        }
        // Only direct property children of the root are read. Each child of a property becomes one
        // change carrying its full text content, so <property><Volume>12</Volume></property> gives
        // (Volume, 12). Several variables inside one property give several entries, in document
        // order.
        List<Element> pros = root.elements("property");
        for (Element e : pros) {
            List<Element> es = e.elements();
            for (Element p : es) {
                PropertyChanged changed = new PropertyChanged(p.getName(), p.getStringValue());
                list.add(changed);
            }
        }
        return true;
    }
}
