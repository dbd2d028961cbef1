/*
 * parse walks serviceStateTable and then actionList, adding one Property per stateVariable and one
 * Action per action to the given Service. toXml writes them back, actions first, under an scpd
 * root built by DeviceHelper.createRoot. Elements are looked up by name, so the order of the two
 * lists in the input does not matter.
 */
package miui.upnp.helper;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import miui.upnp.typedef.device.Action;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.exception.InvalidDataTypeException;
import miui.upnp.typedef.property.DataType;
import miui.upnp.typedef.property.Property;
import miui.upnp.typedef.property.PropertyDefinition;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads a service description (SCPD) into a Service and writes one back.
 */
public class ServiceHelper {
    private static final String TAG = ServiceHelper.class.getSimpleName();
    private static final String XMLNS = "urn:schemas-upnp-org:service-1-0";

    private ServiceHelper() {
    }

    /**
     * Adds the state variables as properties and the actions with their arguments. A variable
     * sends events unless it says sendEvents="no". False when the document is no SCPD or an
     * argument's direction is neither in nor out.
     */
    public static boolean parse(Service service, InputStream scpd) throws InvalidDataTypeException {
        Element root = DeviceHelper.read(scpd);
        // The root element itself must be named scpd, and a document with any other root is
        // rejected.
        if (root == null || !root.getName().equals("scpd")) {
            Log.d(TAG, "<scpd> not found");
            return false;
        }

        Element table = root.element("serviceStateTable");
        if (table != null) {
            for (Element v : table.elements("stateVariable")) {
                // Always a list, empty when no allowedValueList exists, so toXml can test isEmpty
                // on it.
                List<String> allowed = new ArrayList<>();
                Element list = v.element("allowedValueList");
                if (list != null) {
                    for (Element value : list.elements("allowedValue")) {
                        allowed.add(value.getTextTrim());
                    }
                }
                Element range = v.element("allowedValueRange");
                // An absent sendEvents attribute gives null, which is not no, so the variable
                // sends events; no in any case turns them off. minimum and maximum are null
                // without an allowedValueRange. An InvalidDataTypeException raised here is not
                // caught and leaves parse with earlier properties already added.
                service.addProperty(new Property(new PropertyDefinition(
                        v.elementTextTrim("name"),
                        DataType.create(v.elementTextTrim("dataType")),
                        !"no".equalsIgnoreCase(v.attributeValue("sendEvents")),
                        v.elementTextTrim("defaultValue"),
                        allowed,
                        range == null ? null : range.elementTextTrim("minimum"),
                        range == null ? null : range.elementTextTrim("maximum"))));
            }
        }

        Element actions = root.element("actionList");
        if (actions != null) {
            for (Element a : actions.elements("action")) {
                Action action = new Action(a.elementTextTrim("name"));
                Element arguments = a.element("argumentList");
                if (arguments != null) {
                    for (Element g : arguments.elements("argument")) {
                        String direction = g.elementTextTrim("direction");
                        // The comparison is case-sensitive and a missing direction is null, so
                        // both IN and an absent element fail.
                        if (!"in".equals(direction) && !"out".equals(direction)) {
                            Log.d(TAG, "direction invalid: " + direction);
                            // Properties and earlier actions stay in the service when false is
                            // returned, but the current action is not added.
                            return false;
                        }
                        action.addArgument(new Argument(g.elementTextTrim("name"),
                                direction.equals("in") ? Argument.Direction.IN : Argument.Direction.OUT,
                                g.elementTextTrim("relatedStateVariable")));
                    }
                }
                // An action without an argumentList is added with no arguments.
                service.addAction(action);
            }
        }

        return true;
    }

    public static String toXml(Service service) {
        Document document = DocumentHelper.createDocument();
        Element root = DeviceHelper.createRoot(document, "scpd", XMLNS);

        Element actions = root.addElement("actionList");
        for (Action action : service.getActions()) {
            Element a = actions.addElement("action");
            DeviceHelper.add(a, "name", action.getName());
            // argumentList is written even for an action with no arguments.
            Element arguments = a.addElement("argumentList");
            for (Argument argument : action.getArguments()) {
                Element g = arguments.addElement("argument");
                DeviceHelper.add(g, "name", argument.getName());
                DeviceHelper.add(g, "direction", argument.getDirection() == Argument.Direction.IN ? "in" : "out");
                DeviceHelper.add(g, "relatedStateVariable", argument.getRelatedProperty());
            }
        }

        Element table = root.addElement("serviceStateTable");
        for (Property property : service.getProperties()) {
            PropertyDefinition definition = property.getDefinition();
            Element v = table.addElement("stateVariable");
            // sendEvents is always written as yes or no, so parse reads it back unchanged.
            v.addAttribute("sendEvents", definition.isSendEvents() ? "yes" : "no");
            DeviceHelper.add(v, "name", definition.getName());
            // Every property needs a data type, since getName is called on it without a check.
            DeviceHelper.add(v, "dataType", definition.getDataType().getName());
            DeviceHelper.add(v, "defaultValue", definition.getDefaultValue());
            // Written only when values exist, matching parse, which yields an empty list when the
            // element is absent.
            if (!definition.getAllowedValues().isEmpty()) {
                Element list = v.addElement("allowedValueList");
                for (String value : definition.getAllowedValues()) {
                    DeviceHelper.add(list, "allowedValue", value);
                }
            }
            // The range is written when either bound is set, and add leaves out the one that is
            // null.
            if (definition.getMinimum() != null || definition.getMaximum() != null) {
                Element range = v.addElement("allowedValueRange");
                DeviceHelper.add(range, "minimum", definition.getMinimum());
                DeviceHelper.add(range, "maximum", definition.getMaximum());
            }
        }

        return document.asXML();
    }
}
