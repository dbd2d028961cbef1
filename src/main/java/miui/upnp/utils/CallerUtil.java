/*
 * Looks up the package names for the calling uid and returns the first, falling back to the uid as
 * text when none is found.
 */
package miui.upnp.utils;

import android.content.Context;
import android.os.Binder;

/**
 * Names the app that made the current binder call.
 */
public class CallerUtil {

    public static String getCallerName(Context context) {
        int uid = Binder.getCallingUid();
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        return packages != null && packages.length > 0 ? packages[0] : String.valueOf(uid);
    }
}
