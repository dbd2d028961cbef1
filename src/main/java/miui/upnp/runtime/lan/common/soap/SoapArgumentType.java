/*
 * Both fields start null and have only setters, so the values are stored and never read here.
 */
package miui.upnp.runtime.lan.common.soap;

/**
 * The type attribute of a SOAP argument, e.g. xsi:type="xsd:string" gives value "xsd:string" and
 * prefix "xsi". Only a request's parse sets it; nothing writes it back.
 */
public class SoapArgumentType {
    private String value = null;
    private String namespacePrefix = null;

    public void setValue(String value) {
        this.value = value;
    }

    public void setNamespacePrefix(String namespacePrefix) {
        this.namespacePrefix = namespacePrefix;
    }
}
