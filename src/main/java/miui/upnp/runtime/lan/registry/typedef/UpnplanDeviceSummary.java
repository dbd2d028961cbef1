/*
 * Holds what the LAN registry knows about one device: address, uuid, location, document URI,
 * announced max-age and last time seen, plus its services keyed by USN string. Times are in
 * seconds, since getOnlineTimeout compares them with the wall clock divided by 1000.
 */
package miui.upnp.runtime.lan.registry.typedef;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class UpnplanDeviceSummary {
    private static final String TAG = UpnplanDeviceSummary.class.getSimpleName();

    private String ip;

    private String uuid;
    private String location;
    private String documentUri = "";
    private int maxAge;
    private long lastOnlineTime;
    /**
     * Keyed by each service's USN string; adding a service whose USN is already present replaces
     * the earlier entry.
     */
    private Map<String, UpnplanServiceSummary> services = new HashMap<>();

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public long getLastOnlineTime() {
        return lastOnlineTime;
    }

    public void setLastOnlineTime(long lastOnlineTime) {
        this.lastOnlineTime = lastOnlineTime;
    }

    /**
     * The second by which the next announcement is due.
     */
    public long getNextOnlineTime() {
        return lastOnlineTime + maxAge;
    }

    public long getOnlineTimeout() {
        // With lastOnlineTime 1000 and maxAge 1800 the next time is 2800; at clock second 2000
        // this gives 800, while at 3000 it gives -200, so the full 1800 is returned instead.
        long timeout = getNextOnlineTime() - (System.currentTimeMillis() / 1000);
        if (timeout < 0) {
            Log.d(TAG, "getOnlineTimeout: timeout < 0");
            timeout = maxAge;
        }
        return timeout;
    }

    public Map<String, UpnplanServiceSummary> getServices() {
        return services;
    }

    public UpnplanServiceSummary getService(String usn) {
        // Returns null when no service has that USN string.
        return services.get(usn);
    }

    public void addService(UpnplanServiceSummary service) {
        services.put(service.getUsn().toString(), service);
    }

    public void removeService(UpnplanServiceSummary service) {
        services.remove(service.getUsn().toString());
    }

    public String getDocumentUri() {
        return this.documentUri;
    }

    public void setDocumentUri(String documentUri) {
        this.documentUri = documentUri;
    }
}
