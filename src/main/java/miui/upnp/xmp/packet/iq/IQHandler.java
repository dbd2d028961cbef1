/*
 * Pairs an extension's name and namespace, the key IQHandlerManager files it under, with the class
 * each request is rebuilt as and the handler that answers it.
 */
package miui.upnp.xmp.packet.iq;

/**
 * Registers the handler of one extension's requests, and the class that requests are read into.
 */
public class IQHandler {
    private final String name;
    private final String namespace;
    private final Class<? extends ExtensionIQ> iqClass;
    /**
     * Set after construction; IQHandlerManager calls it without a null check, so it must be set
     * before a matching request arrives.
     */
    private IQRequestHandler requestHandler;

    public IQHandler(String name, String namespace, Class<? extends ExtensionIQ> iqClass) {
        this.name = name;
        this.namespace = namespace;
        this.iqClass = iqClass;
    }

    public void setRequestHandler(IQRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public Class<? extends ExtensionIQ> getIqClass() {
        return iqClass;
    }

    public IQRequestHandler getRequestHandler() {
        return requestHandler;
    }
}
