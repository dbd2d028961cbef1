/*
 * Puts name and namespace into the query first and lets the subclass add its fields, so the
 * receiving IQHandlerManager can pick the handler from those two keys.
 */
package miui.upnp.xmp.packet.iq;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IQ of one extension, named by its name and namespace, which carries its fields in the query.
 * Subclasses need a public no-arg constructor: IQHandlerManager creates them by reflection.
 */
public abstract class ExtensionIQ extends IQ {
    private final String name;
    private final String namespace;

    protected ExtensionIQ(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Subclass keys must avoid name and namespace, which toQuery has already set.
     */
    protected abstract void writeQuery(JSONObject query) throws JSONException;

    /**
     * IQHandlerManager calls this only when the packet had a query.
     */
    protected abstract void readQuery(JSONObject query);

    @Override
    protected JSONObject toQuery() throws JSONException {
        JSONObject query = new JSONObject();
        query.put("name", name);
        query.put("namespace", namespace);
        writeQuery(query);
        return query;
    }
}
