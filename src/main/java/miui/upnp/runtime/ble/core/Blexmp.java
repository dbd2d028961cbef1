/*
 * Process-wide holder that builds the BLE client manager and the BLE server together and exposes
 * them. initialize() must run before the getters return non-null values or destroy() is called.
 * destroy() stops both but keeps the references, and a later initialize() replaces them.
 */
package miui.upnp.runtime.ble.core;

import android.content.Context;

public class Blexmp {
    private static volatile Blexmp sInst;

    private BlexmpClientManager mClientManager;
    private BlexmpServer mServer;

    private Blexmp() {}

    public static Blexmp getInstance() {
        if (null != sInst) return sInst;
        synchronized (Blexmp.class) {
            if (null == sInst) {
                sInst = new Blexmp();
            }
        }
        return sInst;
    }

    public synchronized void initialize(Context context) {
        mClientManager = BlexmpClientManager.getInstance();
        mClientManager.initialize(context);

        mServer = new BlexmpServer();
        mServer.initialize(context);
    }

    public synchronized void destroy() {
        mClientManager.stop();
        mServer.stop();
    }

    public BlexmpClientManager getClientManager() {
        return mClientManager;
    }

    public BlexmpServer getBleServer() {
        return mServer;
    }
}
