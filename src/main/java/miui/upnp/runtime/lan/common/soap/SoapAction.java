/*
 * Mutable model of one SOAP action element: its name, namespace URI and prefix, and an ordered
 * list of arguments. SoapObjectBuilder fills it when parsing and reads it back when writing XML.
 */
package miui.upnp.runtime.lan.common.soap;

import java.util.ArrayList;
import java.util.List;

public class SoapAction {
    private String name = null;
    private List<SoapArgument> arguments = null;
    private String namespaceURI = null;
    private String namespacePrefix = null;

    public SoapAction() {
        this.arguments = new ArrayList<SoapArgument>();
    }

    public SoapAction(String actionName, String namespaceURI) {
        this.arguments = new ArrayList<SoapArgument>();
        setName(actionName);
        setNamespaceURI(namespaceURI);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public void setNamespaceURI(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    public String getNamespacePrefix() {
        return namespacePrefix;
    }

    public void setNamespacePrefix(String namespacePrefix) {
        this.namespacePrefix = namespacePrefix;
    }

    /**
     * Returns the live list, so a caller's changes alter the action's arguments directly.
     */
    public List<SoapArgument> getArguments() {
        return arguments;
    }

    /**
     * Linear search, case-sensitive, returning the first argument whose name matches. It returns
     * null when none matches; when names repeat, later duplicates are never found.
     */
    public SoapArgument getArgument(String name) {
        for (SoapArgument argument : arguments) {
            if (argument.getName().equals(name)) {
                return argument;
            }
        }
        return null;
    }

    public void add(SoapArgument argument) {
        arguments.add(argument);
    }
}
