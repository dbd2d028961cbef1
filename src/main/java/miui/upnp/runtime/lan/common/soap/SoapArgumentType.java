package miui.upnp.runtime.lan.common.soap;

/**
 * The type attribute of a SOAP argument, e.g. xsi:type="xsd:string" gives value "xsd:string" and
 * prefix "xsi".
 */
public class SoapArgumentType {
    private String value = null;
    private String namespacePrefix = null;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNamespacePrefix() {
        return namespacePrefix;
    }

    public void setNamespacePrefix(String namespacePrefix) {
        this.namespacePrefix = namespacePrefix;
    }
}
