/*
 * Holds one UPnP discovery record: the sender address, header values such as location, server, NT,
 * ST and USN, and timing data for expiry. Text fields start as empty strings, while the NT, ST and
 * USN objects start as null. The string overloads of setNt and setSt parse through UpnpUriBuilder,
 * so they store null for null or unparsable text. Timing is in seconds: lastOnlineTime plus maxAge
 * gives the next expected announcement, and getOnlineTimeout measures the time left against the
 * wall clock.
 */
package miui.upnp.runtime.lan.registry.typedef.object;

import android.util.Log;

public class UpnpObject {
    private static final String TAG = UpnpObject.class.getSimpleName();

    private String ip = "";
    /**
     * Seconds the record stays valid; it is added directly to lastOnlineTime, so both must use the
     * same unit.
     */
    private int maxAge;
    private String location = "";
    private UpnpUri nt;// Notification Type
    private String date = "";
    private String server = "";
    private String ext = "";
    private UpnpUsn usn;// Unique Service Name
    private String al = "";
    private UpnpUri st;
    /**
     * Epoch seconds of the last sighting, compared against currentTimeMillis divided by 1000.
     */
    private long lastOnlineTime;
    private String documentUri = "";

    public String getIp () {
        return ip;
    }

    public void setIp (String ip) {
        this.ip = ip;
    }

    public int getMaxAge () {
        return maxAge;
    }

    public void setMaxAge (int maxAge) {
        this.maxAge = maxAge;
    }

    public String getLocation () {
        return location;
    }

    public void setLocation (String location) {
        this.location = location;
    }

    public UpnpUri getSt () {
        return st;
    }

    public void setSt (String st) {
        this.st = UpnpUriBuilder.createWithString (st);
    }

    public void setSt (UpnpUri st) {
        this.st = st;
    }

    public String getDate () {
        return date;
    }

    public void setDate (String date) {
        this.date = date;
    }

    public String getServer () {
        return server;
    }

    public void setServer (String server) {
        this.server = server;
    }

    public UpnpUsn getUsn () {
        return usn;
    }

    public void setUsn (UpnpUsn usn) {
        Log.e (TAG, "setUsn: " + usn);
        this.usn = usn;
    }

    public String getExt () {
        return ext;
    }

    public void setExt (String ext) {
        this.ext = ext;
    }

    public UpnpUri getNt () {
        return nt;
    }

    public void setNt (UpnpUri nt) {
        this.nt = nt;
    }

    public void setNt (String nt) {
        this.nt = UpnpUriBuilder.createWithString (nt);
    }

    public String getAl () {
        return al;
    }

    public void setAl (String al) {
        this.al = al;
    }

    public long getLastOnlineTime () {
        return lastOnlineTime;
    }

    public void setLastOnlineTime (long lastOnlineTime) {
        this.lastOnlineTime = lastOnlineTime;
    }

    public long getNextOnlineTime () {
        return this.lastOnlineTime + this.maxAge;
    }

    public long getOnlineTimeout () {
        // Example: lastOnlineTime 1000 and maxAge 1800 give 2800, so at 2000 seconds the timeout
        // is 800.
        long timeout = (getNextOnlineTime () - (System.currentTimeMillis () / 1000));
        // Once expired, for example at 3000 seconds giving -200, the full maxAge is returned
        // instead of a negative value.
        if (timeout < 0) {
            Log.d (TAG, "getOnlineTimeout: timeout < 0");
            timeout = maxAge;
        }

        return timeout;
    }

    public UpnpUri getType () {
        // A set ST takes precedence and NT is the fallback; the result is null when neither is
        // set.
        return this.st != null ? this.st : this.nt;
    }

    public String getDocumentUri () {
        return this.documentUri;
    }

    public void setDocumentUri (String documentUri) {
        this.documentUri = documentUri;
    }
}
