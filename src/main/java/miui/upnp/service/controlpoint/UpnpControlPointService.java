/*
 * An Android service wrapped around the control point singleton. onCreate initializes it with the
 * application context, every bind gets that same instance as the binder, and onDestroy tears it
 * down before the service stops.
 */
package miui.upnp.service.controlpoint;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service that hands apps the control point binder.
 */
public class UpnpControlPointService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        UpnpControlPointServiceImpl.getInstance().initialize(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return UpnpControlPointServiceImpl.getInstance();
    }

    @Override
    public void onDestroy() {
        UpnpControlPointServiceImpl.getInstance().destroy();
        super.onDestroy();
    }
}
