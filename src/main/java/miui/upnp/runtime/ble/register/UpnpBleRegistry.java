/*
 * Discovers UPnP devices on nearby Bluetooth peers. The scanner reports each peer with its
 * capabilities, and the peer's address is queued on one of two worker threads: one builds devices
 * over a classic Bluetooth client, the other over BLE. A worker fetches and parses the peer's
 * device descriptions, stores the result under the address and reports matching devices to the
 * discovery listener. initialize must run before discover, because discover uses the BLE manager
 * and onDeviceFound relies on the workers that discover creates. stopDiscovery cancels the workers
 * and forgets built devices, so a later discovery rebuilds them.
 */
package miui.upnp.runtime.ble.register;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import miui.upnp.external.btxmp.Btxmp;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.runtime.ble.Logger;
import miui.upnp.runtime.ble.core.Blexmp;
import miui.upnp.runtime.ble.core.UpnpBleDeviceScanner;
import miui.upnp.runtime.ble.core.data.BluetoothDeviceInfo;
import miui.upnp.runtime.ble.core.data.CapabilityData;
import miui.upnp.runtime.ble.manager.XmpClientManager;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.match.DeviceMatcher;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.xmp.IXmpClient;

public class UpnpBleRegistry implements UpnpBleDeviceScanner.OnScannedDeviceListener {
    private static final String TAG = "ble.UpnpBleRegistry";
    private Context mContext;
    /**
     * Built devices per peer address. A present key makes onDeviceFound skip that peer, so
     * clearing it lets the next scan queue the peer again.
     */
    private final Map<String, List<Device>> mDevices = Collections.synchronizedMap(new HashMap<>());
    /**
     * Worker threads read this on every retry, so clearing it stops further attempts for a queued
     * address.
     */
    private volatile boolean mDiscovering = false;
    private UpnpScanner.Listener mDiscoveryListener;
    private List<Urn> mFliters;
    private UpnpBleDeviceScanner mDeviceScanner;
    private GetRemoteDeviceTask mBleTask;
    private GetRemoteDeviceTask mBtTask;
    private Btxmp mBtxmp;
    private Blexmp mBlexmp;

    public UpnpBleRegistry(Context context) {
        this.mContext = context.getApplicationContext();
        this.mDeviceScanner = new UpnpBleDeviceScanner(this.mContext);
        this.mDeviceScanner.setScannedDeviceListener(this);
    }

    public void initialize(Blexmp blexmp, Btxmp btxmp) {
        this.mBlexmp = blexmp;
        this.mBtxmp = btxmp;
        this.mDeviceScanner.initialize();
    }

    public void destroy() {
        this.mDeviceScanner.destroy();
    }

    /**
     * Only logs; scanning starts in discover.
     */
    public synchronized void start() throws UpnpException {
        Logger.d(TAG, "start()");
    }

    public synchronized void stop() throws UpnpException {
        this.stopDiscovery();
        synchronized(this.mDevices) {
            this.mDevices.clear();
        }

        this.mDeviceScanner.stop();
        this.stopGetRemoteDeviceTask();
    }

    public synchronized void discover(List<Urn> fliters, UpnpScanner.Listener listener) throws UpnpException {
        // The flag is set and the workers are started before the listener and filters are stored,
        // so a worker that runs in between sees null filters and builds nothing.
        this.mDiscovering = true;
        this.startGetRemoteDeviceTask();
        this.mDiscoveryListener = listener;
        this.mFliters = fliters;
        this.mDeviceScanner.start();
    }

    public synchronized void stopDiscovery() {
        this.mDiscovering = false;
        this.stopGetRemoteDeviceTask();
        this.mDeviceScanner.stop();
        this.mDevices.clear();
        this.mDiscoveryListener = null;
        this.mFliters = null;
    }

    /**
     * Worker threads are created and started only when absent or cancelled; a later call only
     * restarts the BLE client manager.
     */
    private void startGetRemoteDeviceTask() {
        this.mBlexmp.getClientManager().start();
        // A thread that has been interrupted but has not yet ended is replaced as well, so a new
        // discovery never waits on a cancelled worker.
        if (this.mBleTask == null || !this.mBleTask.isAlive() || this.mBleTask.isInterrupted()) {
            this.mBleTask = new GetRemoteDeviceTask() {
                IXmpClient getClient(String address) {
                    return XmpClientManager.getInstance().getClientOnBle(address);
                }
            };
            this.mBleTask.start();
        }

        if (this.mBtTask == null || !this.mBtTask.isAlive() || this.mBtTask.isInterrupted()) {
            this.mBtTask = new GetRemoteDeviceTask() {
                IXmpClient getClient(String address) {
                    return XmpClientManager.getInstance().getClientOnBt(address);
                }

                // When building over Bluetooth fails, the address is handed to the BLE worker if
                // the peer also advertises BLE support.
                protected void onGetRemoteDeviceFailed(String address) {
                    super.onGetRemoteDeviceFailed(address);
                    Logger.d(TAG, "get remote device on bt, try ble mode");
                    if (XmpClientManager.getInstance().deviceSupportUpnpBle(address)) {
                        UpnpBleRegistry.this.mBleTask.addDevice(address);
                    }

                }
            };
            this.mBtTask.start();
        }

    }

    private void stopGetRemoteDeviceTask() {
        if (this.mBtTask != null) {
            this.mBtTask.cancel();
        }

        if (this.mBleTask != null) {
            this.mBleTask.cancel();
        }

    }

    public void onDeviceFound(String address, BluetoothDevice remoteDevice, CapabilityData capabilityData) {
        // The capabilities are recorded before routing, so XmpClientManager can later tell which
        // transport the peer supports.
        XmpClientManager.getInstance().put(address, new BluetoothDeviceInfo(address, remoteDevice, capabilityData));
        this.mBlexmp.getClientManager().onFoundDevice(address, remoteDevice, capabilityData);
        if (this.mDevices.containsKey(address)) {
            Logger.d(TAG, "device already exist!");
        } else {
            // Classic Bluetooth is tried first when both transports are advertised; the BT worker
            // falls back to BLE on failure.
            if (capabilityData.supportUpnpBt()) {
                this.mBtTask.addDevice(address);
            } else if (capabilityData.supportUpnpBle()) {
                this.mBleTask.addDevice(address);
            }
        }
    }

    /**
     * Reports every device built for the address as lost and drops the entry, so a later scan
     * queues the address again.
     */
    public void onDeviceLost(String address) {
        List<Device> devices = this.mDevices.remove(address);
        if (devices != null) {
            Iterator<Device> iterator = devices.iterator();

            while(iterator.hasNext()) {
                Device device = iterator.next();
                this.mDiscoveryListener.onDeviceLost(device);
            }

        }
    }

    /**
     * One worker thread with its own queue of peer addresses. Subclasses choose the transport
     * through getClient and may react to addresses that yield no devices.
     */
    private abstract class GetRemoteDeviceTask extends Thread {
        private static final int MAX_RETRY = 3;
        private BlockingQueue<String> mFoundDevices = new LinkedBlockingQueue<>();
        private volatile boolean mRunning = false;

        private GetRemoteDeviceTask() {
        }

        public boolean addDevice(String device) {
            // An address already waiting in the queue is not added twice, but one that is being
            // processed can be queued again.
            return this.mFoundDevices.contains(device) ? false : this.mFoundDevices.offer(device);
        }

        public void cancel() {
            Logger.d(TAG, "GetRemoteDeviceTask.cancel() called with: " + this);
            // Interrupting wakes a worker blocked in take(), and run() then leaves its loop.
            if (this.mRunning) {
                this.interrupt();
            }
        }

        abstract IXmpClient getClient(String address);

        protected void onGetRemoteDeviceFailed(String address) {
        }

        private List<Device> getRemoteDevices(String address) {
            // stopDiscovery() may clear the filters meanwhile; then nothing is built.
            List<Urn> fliters = UpnpBleRegistry.this.mFliters;
            IXmpClient client = this.getClient(address);
            if (client == null) {
                Logger.e(TAG, "get connected client failed");
                return null;
            } else {
                List<Device> devices = fliters == null ? null : UpnpBleDeviceFactory.create(client, address, fliters);
                // The client is disconnected after every attempt, whether or not devices were
                // built, and an empty result counts as a failure.
                client.disconnect();
                if (devices != null && devices.size() != 0) {
                    return devices;
                } else {
                    Logger.e(TAG, "UpnpBleDeviceFactory.create failed!");
                    return null;
                }
            }
        }

        public void run() {
            this.mRunning = true;

            while(!Thread.currentThread().isInterrupted()) {
                try {
                    // Blocks until an address is queued; an interrupt here throws and is handled
                    // below.
                    String address = this.mFoundDevices.take();
                    if (Thread.currentThread().isInterrupted()) {
                        Logger.d(TAG, "exit GetRemoteDeviceTask");
                        break;
                    }

                    List<Device> devices = null;

                    // At most three attempts while discovery is on: if the first two return null
                    // and the third returns devices, the loop stops with those. With discovery off
                    // no attempt runs, so the address goes straight to the failure callback.
                    for(int retry = 0; devices == null && retry < MAX_RETRY && UpnpBleRegistry.this.mDiscovering; ++retry) {
                        devices = this.getRemoteDevices(address);
                    }

                    if (devices == null) {
                        this.onGetRemoteDeviceFailed(address);
                    } else {
                        // Stored before notifying, so a later lost report for the address can find
                        // these devices. Each device is reported only if a listener is set and the
                        // device matches the current filters.
                        UpnpBleRegistry.this.mDevices.put(address, devices);
                        Iterator<Device> iterator = devices.iterator();

                        while(iterator.hasNext()) {
                            Device device = iterator.next();
                            if (UpnpBleRegistry.this.mDiscoveryListener != null && DeviceMatcher.deviceIsMatched(device, UpnpBleRegistry.this.mFliters)) {
                                UpnpBleRegistry.this.mDiscoveryListener.onDeviceFound(device);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // cancel() ends the loop.
                    Thread.currentThread().interrupt();
                }
            }

            Logger.d(TAG, "GetRemoteDeviceTask exit: " + this);
            this.mRunning = false;
        }
    }
}
