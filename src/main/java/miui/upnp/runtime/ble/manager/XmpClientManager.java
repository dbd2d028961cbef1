/*
 * Keeps one process-wide, lazily created registry of Bluetooth peers found by scanning, keyed by
 * address, holding each peer's remote device and advertised capabilities. Capability checks read
 * this registry, and getClient uses them to pick an XMP client from either the classic Bluetooth
 * or the BLE client manager. An address must be put before it is asked about; unknown addresses
 * give null or false.
 */
package miui.upnp.runtime.ble.manager;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;
import java.util.Map;

import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.external.btxmp.BtxmpClient;
import miui.upnp.runtime.ble.core.Blexmp;
import miui.upnp.runtime.ble.core.BlexmpClient;
import miui.upnp.runtime.ble.core.data.BluetoothDeviceInfo;
import miui.upnp.runtime.ble.core.data.CapabilityData;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.xmp.IXmpClient;

public class XmpClientManager {
   private static volatile XmpClientManager sInst;
   private Map<String, BluetoothDeviceInfo> mFoundDevices = new Hashtable<String, BluetoothDeviceInfo>();

   private XmpClientManager(){
   }

   public static XmpClientManager getInstance() {
      // Double-checked locking: because the field is volatile, the fast path can skip the lock
      // once the instance exists.
      if (sInst != null) return sInst;
      synchronized (XmpClientManager.class) {
         if (sInst == null) sInst = new XmpClientManager();
         return sInst;
      }
   }

   public void put(String address, BluetoothDeviceInfo bluetoothDeviceInfo) {
      this.mFoundDevices.put(address, bluetoothDeviceInfo);
   }

   public BluetoothDevice getBluetoothDevice(String address) {
      BluetoothDeviceInfo info = this.mFoundDevices.get(address);
      return info != null ? info.getRemoteDevice() : null;
   }

   public CapabilityData getCapability(String address) {
      BluetoothDeviceInfo info = this.mFoundDevices.get(address);
      return info != null ? info.getCapability() : null;
   }

   public boolean deviceSupportUpnpBt(String address) {
      CapabilityData capabilityData = this.getCapability(address);
      return capabilityData != null && capabilityData.supportUpnpBt();
   }

   public boolean deviceSupportUpnpBle(String address) {
      CapabilityData capabilityData = this.getCapability(address);
      return capabilityData != null && capabilityData.supportUpnpBle();
   }

   public void destroy() {
      // Clears the found peers and drops the singleton, so the next getInstance call builds a
      // fresh, empty manager.
      this.mFoundDevices.clear();
      synchronized(XmpClientManager.class) {
         sInst = null;
      }
   }

   public BtxmpClient getClientOnBt(String deviceId) {
      BtxmpClient client = null;

      // A UpnpException from the BT client manager is printed and turned into a null result.
      try {
         client = Btxmp.getInstance().getClientManager().getConnectedClient(deviceId);
      } catch (UpnpException e) {
         e.printStackTrace();
      }
      return client;
   }

   public BlexmpClient getClientOnBle(String deviceId) {
      return Blexmp.getInstance().getClientManager().getClient(deviceId);
   }

   public IXmpClient getClient(String deviceId) {
      IXmpClient iXmpClient = null;
      CapabilityData capabilityData = this.getCapability(deviceId);
      // Classic Bluetooth wins when a peer advertises both transports. The lookup uses the address
      // passed to put, so deviceId must be that address.
      if (capabilityData != null) {
         if (capabilityData.supportUpnpBt()) {
            iXmpClient = getClientOnBt(deviceId);
         } else if (capabilityData.supportUpnpBle()) {
            iXmpClient = getClientOnBle(deviceId);
         }
      }
      return iXmpClient;
   }
}
