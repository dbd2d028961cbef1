/*
 * Turns a received HTTP-style discovery message and its sender address into a UpnpObject, or
 * returns null when the message lacks what a record needs. CACHE-CONTROL, LOCATION and SERVER must
 * be present, and USN must parse through UpnpUsnBuilder. NT, ST, AL, DATE and EXT are optional.
 */
package miui.upnp.runtime.lan.registry.typedef.object;

import android.util.Log;

import io.netty.handler.codec.http.HttpMessage;

import java.net.InetSocketAddress;

import miui.upnp.runtime.lan.registry.parser.CacheControlParser;

public class UpnpObjectBuilder {
    private static final String TAG = UpnpObjectBuilder.class.getSimpleName ();

    private UpnpObjectBuilder() {
    }

    public static UpnpObject create (InetSocketAddress sender, HttpMessage message) {
        Log.d (TAG, "create");
        // Each rejection returns null before any object is built, so callers must check for null.
        if (message.headers ().get ("CACHE-CONTROL") == null) {
            Log.e (TAG, "CACHE-CONTROL is null");
            return null;
        }

        if (message.headers ().get ("LOCATION") == null) {
            Log.e (TAG, "LOCATION is null");
            return null;
        }

        if (message.headers ().get ("SERVER") == null) {
            Log.e (TAG, "SERVER is null");
            return null;
        }

        UpnpUsn usn = UpnpUsnBuilder.create (message.headers ().get ("USN"));
        if (usn == null) {
            Log.e (TAG, "USN invalid");
            return null;
        }

        // Optional headers may be null. The string setters then overwrite the empty-string
        // defaults with null, and a null NT or ST stays null.
        String nt = message.headers ().get ("NT");
        String al = message.headers().get("AL");
        String st = message.headers ().get ("ST");
        String date = message.headers ().get ("DATE");
        String ext = message.headers ().get ("EXT");
        String cacheControl = message.headers ().get ("CACHE-CONTROL");
        String location = message.headers ().get ("LOCATION");
        String server = message.headers ().get ("SERVER");

        UpnpObject upnpObject = new UpnpObject ();
        upnpObject.setIp (sender.getAddress ().getHostAddress ());
        upnpObject.setMaxAge (CacheControlParser.getMaxAge (cacheControl));
        upnpObject.setLocation (location);
        upnpObject.setNt (nt);
        upnpObject.setServer (server);
        upnpObject.setUsn (usn);
        upnpObject.setAl(al);
        upnpObject.setSt (st);
        upnpObject.setDate (date);
        upnpObject.setExt (ext);
        // Stamped in epoch seconds at receipt, matching the seconds arithmetic in UpnpObject's
        // timeout methods.
        upnpObject.setLastOnlineTime (System.currentTimeMillis () / 1000);

        return upnpObject;
    }
}
