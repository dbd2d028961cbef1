/*
 * Six life-cycle calls with no return values; only initialize takes an argument, the Android
 * Context.
 */
package miui.upnp.runtime;

import android.content.Context;

/**
 * Life cycle of one transport; the services drive it.
 */
public interface UpnpRuntime
{
    void initialize(Context context);

    void destroy();

    void start();

    void stop();

    void pause();

    void resume();
}
