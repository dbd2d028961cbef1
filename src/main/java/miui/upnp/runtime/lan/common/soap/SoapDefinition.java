/*
 * SOAP 1.1 envelope and encoding namespace URIs and the Envelope and Body element names, which
 * SoapObjectBuilder checks when parsing and uses when writing.
 */
package miui.upnp.runtime.lan.common.soap;

public class SoapDefinition {
    public static String XMLNS_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    public static String ENVELOPE_ENCODINGSTYLE = "http://schemas.xmlsoap.org/soap/encoding/";
    public static String ENVELOPE = "Envelope";
    public static String BODY = "Body";
}
