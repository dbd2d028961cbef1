/*
 * Filters and locations travel as JSON string arrays in the query; both lists start empty, and
 * readQuery appends to them rather than replacing them.
 */
package miui.upnp.xmp.extension.iq;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import miui.upnp.xmp.packet.iq.ExtensionIQ;

/**
 * Asks for the locations of the devices a host serves; filters are device or service types.
 */
public class Search extends ExtensionIQ {
    /**
     * Final and filled only by addFilter, addLocation and readQuery, so reading a query into an
     * instance already in use adds to its entries.
     */
    private final List<String> filters = new ArrayList<String>();
    private final List<String> locations = new ArrayList<String>();

    public Search() {
        super("search", "urn:bxmp:device");
    }

    public void addFilter(String filter) {
        filters.add(filter);
    }

    public void addLocation(String location) {
        locations.add(location);
    }

    public List<String> getLocations() {
        // Returns the held list, so changes to it show in the next writeQuery.
        return locations;
    }

    @Override
    protected void writeQuery(JSONObject query) throws JSONException {
        query.put("filters", new JSONArray(filters));
        query.put("locations", new JSONArray(locations));
    }

    @Override
    protected void readQuery(JSONObject query) {
        read(query.optJSONArray("filters"), filters);
        read(query.optJSONArray("locations"), locations);
    }

    private static void read(JSONArray array, List<String> list) {
        // A missing key gives a null array, which adds nothing.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
    }
}
