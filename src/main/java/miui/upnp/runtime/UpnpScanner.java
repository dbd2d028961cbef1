/*
 * startScan takes the type filters and a listener that hears onDeviceFound and onDeviceLost, and
 * stopScan ends the scan. Both may throw UpnpException.
 */
package miui.upnp.runtime;

import java.util.List;

import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.exception.UpnpException;

/**
 * Finds devices whose type or service types match the filters; an empty list matches all.
 */
public interface UpnpScanner
{
    void startScan(List<Urn> types, Listener listener) throws UpnpException;

    void stopScan() throws UpnpException;

    interface Listener
    {
        void onDeviceFound(Device device);

        void onDeviceLost(Device device);
    }
}
