/*
 * A mutable holder for a parsed or built envelope whose fields all start null, so getAction
 * returns null until an action is set. The prefix and the URI are stored as given, with no check
 * that they belong together.
 */
package miui.upnp.runtime.lan.common.soap;

/**
 * One SOAP envelope: its namespace and at most one action.
 */
public class SoapObject {
    private String namespaceURI = null;
    private String namespacePrefix = null;
    private SoapAction action = null;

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

    public SoapAction getAction() {
        return action;
    }

    public void setAction(SoapAction action) {
        this.action = action;
    }
}
