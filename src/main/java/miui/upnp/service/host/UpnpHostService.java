/*
 * An Android service wrapped around the host singleton. onCreate initializes it with the
 * application context, every bind returns that instance, and onDestroy tears it down first.
 */
package miui.upnp.service.host;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service that hands apps the host binder.
 */
public class UpnpHostService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        UpnpHostServiceImpl.getInstance().initialize(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return UpnpHostServiceImpl.getInstance();
    }

    @Override
    public void onDestroy() {
        UpnpHostServiceImpl.getInstance().destroy();
        super.onDestroy();
    }
}
