/*
 * Pulls the max-age seconds out of a CACHE-CONTROL header value, returning 0 when it cannot be
 * read.
 */
package miui.upnp.runtime.lan.registry.parser;

import android.util.Log;

public class CacheControlParser {
    private static final String TAG = CacheControlParser.class.getSimpleName();

    private static final String MAX_AGE = "max-age";

    public static int getMaxAge(String cc) {
        int age = 0;
        // "max-age=1800" gives 1800; "no-cache, max-age=60" also splits into two parts but fails
        // the key check, giving 0.
        String[] parts = cc.split("=");
        if (parts.length != 2) {
            Log.w(TAG, "invalid: " + cc);
            return age;
        }

        if (parts[0].compareToIgnoreCase(MAX_AGE) != 0) {
            Log.w(TAG, "invalid: " + parts[0]);
            return age;
        }

        try {
            // Only the number side is trimmed; a bad number leaves 0.
            age = Integer.valueOf(parts[1].trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return age;
    }
}
