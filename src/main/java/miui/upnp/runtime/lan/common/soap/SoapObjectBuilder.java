/*
 * Converts between SOAP envelope XML and SoapObject models using dom4j. create parses bytes and
 * accepts them only if the root is an Envelope in the SOAP envelope namespace and contains a Body.
 * The Body's first child becomes the action and that child's direct child elements become its
 * arguments. Any failure makes create return null. toXml does the reverse, writing Envelope, Body,
 * action and argument elements from the object's namespaces and action.
 */
package miui.upnp.runtime.lan.common.soap;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SoapObjectBuilder {
    private static final String TAG = "SoapObjectCreator";

    /**
     * A null array returns null without parsing. An empty array makes parseXml return false, so it
     * also yields null.
     */
    public static SoapObject create(byte[] xmlData) {
        SoapObject object = null;

        if (xmlData != null) {
            object = new SoapObject();

            if (!parseXml(xmlData, object)) {
                object = null;
            }
        }

        return object;
    }

    private static boolean parseXml(byte[] xmlData, SoapObject object) {
        boolean ret = false;

        if (xmlData != null && xmlData.length != 0) {
            InputStream is = new ByteArrayInputStream(xmlData);
            SAXReader reader = new SAXReader();
            // 不解析外部实体
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity or DTD reference resolves to an empty input, so the
                    // parser never fetches anything from outside the given bytes.
                    return new InputSource(new StringReader(""));
                }
            });
            Document xmlDoc;

            try {
                xmlDoc = reader.read(is);
            } catch (DocumentException e) {
                e.printStackTrace();
                xmlDoc = null;
            }

            // Each failed check breaks out of this labeled block, skipping ret = true while still
            // reaching the stream close below.
            parse:
            {
                if (xmlDoc == null) {
                    break parse;
                }

                Element root = xmlDoc.getRootElement();
                if (root == null) {
                    // 根节点不存在
                    Log.d(TAG, "getRootElement failed");
                    break parse;
                }

                if (!root.getName().equals(SoapDefinition.ENVELOPE)) {
                    // 不是SOAP格式的XML
                    Log.d(TAG, "<envelope> not found: " + root.getName());
                    break parse;
                }

                // The comparison is exact, so an Envelope with no namespace or with any other
                // namespace URI is rejected.
                if (!root.getNamespaceURI().equals(SoapDefinition.XMLNS_ENVELOPE)) {
                    // 命名空间不对
                    Log.d(TAG, "namespace invalid: " + root.getNamespaceURI());
                    break parse;
                }

                // The envelope namespace stored here is what toXml later writes on both Envelope
                // and Body.
                object.setNamespaceURI(root.getNamespaceURI());
                object.setNamespacePrefix(root.getNamespacePrefix());

                Element body = root.element(SoapDefinition.BODY);
                if (body == null) {
                    // 不存在<body>
                    Log.d(TAG, "<body> not found!");
                    break parse;
                }

                // If the Body has no child elements, the loop below never runs and parsing still
                // succeeds, leaving the object with no action.
                List<Element> elements = body.elements();
                if (elements == null) {
                    // <body>下面不存在<action>
                    Log.d(TAG, "<body> has no action");
                    break parse;
                }

                for (Element element : elements) {
                    SoapAction action = new SoapAction();
                    action.setName(element.getName());
                    action.setNamespaceURI(element.getNamespaceURI());
                    action.setNamespacePrefix(element.getNamespacePrefix());

                    List<Element> arguments = element.elements();
                    // Only direct children become arguments, each holding its text content;
                    // elements nested deeper are not kept.
                    for (Element argument : arguments) {
                        SoapArgument soapArgument = new SoapArgument();
                        soapArgument.setName(argument.getName());
                        soapArgument.setValue(argument.getText());

                        // When present, the type attribute's value and its namespace prefix are
                        // stored as the argument's type.
                        Attribute attribute = argument.attribute("type");
                        if (attribute != null) {
                            SoapArgumentType type = new SoapArgumentType();
                            type.setValue(attribute.getValue());
                            type.setNamespacePrefix(attribute.getNamespacePrefix());
                            soapArgument.setType(type);
                        }

                        action.add(soapArgument);
                    }

                    object.setAction(action);
                    // Any later siblings in the Body are ignored.
                    break; // 只取第一个action
                }

                ret = true;
            }

            // Reached on every path once parsing has been attempted, whether or not it succeeded.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public static String toXml(SoapObject object) {
        // Without an action there is no element to put in the Body, so no XML is produced.
        if (object.getAction() == null) {
            Log.e(TAG, "object is null");
            return null;
        }

        // The Envelope declares the object's namespace as its default namespace, and the Body is
        // created in that same namespace. The action element redeclares the default namespace as
        // the action's own URI, and each argument is placed in it. Namespace prefixes and argument
        // types held on the object are not written.
        Document document = DocumentHelper.createDocument();
        // 添加根节点<Envelope>
        Element envelopeNode = document.addElement(SoapDefinition.ENVELOPE).addNamespace("", object.getNamespaceURI());
        // 添加<Body>节点
        Element bodyNode = envelopeNode.addElement(SoapDefinition.BODY, object.getNamespaceURI());
        // 添加<action>节点
        Element actionNode = bodyNode.addElement(object.getAction().getName());
        // 设置<action>命名空间
        actionNode.addNamespace("", object.getAction().getNamespaceURI());

        for (SoapArgument argument : object.getAction().getArguments()) {
            Element node = actionNode.addElement(argument.getName(), object.getAction().getNamespaceURI());
            node.setText(argument.getValue());
        }

        return document.asXML();
    }
}
