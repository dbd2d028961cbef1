/*
 * Holds a SOAP request and, once set, its response, plus the SOAPAction header value and the
 * target host, port and path from which getUrl builds the request URL.
 */
package miui.upnp.runtime.lan.common.soap;

public class SoapMessage {

    private SoapObject request;
    private SoapObject response;
    private String soapAction;
    private String hostIp;
    /**
     * Stays 0 until setHostPort is called.
     */
    private int hostPort;
    private String uri;

    public SoapMessage(String soapAction, SoapObject request) {
        this.soapAction = soapAction;
        this.request = request;
    }

    public SoapObject getRequest() {
        return request;
    }

    public void setRequest(SoapObject request) {
        this.request = request;
    }

    public SoapObject getResponse() {
        return response;
    }

    public void setResponse(SoapObject response) {
        this.response = response;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String ip) {
        this.hostIp = ip;
    }

    public int getHostPort() {
        return hostPort;
    }

    public void setHostPort(int port) {
        this.hostPort = port;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUrl() {
        return String.format("http://%s:%d%s", hostIp, hostPort, uri);
    }
}
