/*
 * Turns the asynchronous GATT client callbacks into blocking calls. Each characteristic or
 * descriptor read or write is posted to a private HandlerThread while the caller waits on
 * m_GattOperationLock. The matching callback, or the posted task itself on an immediate failure,
 * stores the status and wakes the caller; after 30000 ms with no result the caller gets
 * ERROR_GATT_OPERATION_TIMEOUT. Remote RSSI reads wait on their own lock in the same way, but
 * issue the request on the caller's thread. prepare() must run before any operation (the
 * constructor calls it), cleanup() releases blocked callers, and close() ends the queue thread.
 */
package miui.upnp.runtime.ble.core.uart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.HandlerThread;

abstract class SynchronizedGattCallback extends BluetoothGattCallback
{
    private static final String CLASS_NAME = SynchronizedGattCallback.class.getSimpleName();
    private static final String GATT_QUEUE_THREAD_NAME = CLASS_NAME;

    private static final long GATT_OPERATION_TIMEOUT = 30000L;
    /**
     * Returned by synchronizedReadRemoteRSSI whenever no valid reading arrives.
     */
    private static final int INVALID_RSSI = Integer.MAX_VALUE;

    /**
     * Local error codes that the synchronized operations return in place of a GATT status;
     * ERROR_UNKNOWN is what a caller sees when cleanup() wakes it.
     */
    private static final int ERROR_GATT_INVALID = 0xFF01;
    private static final int ERROR_GATT_OPERATION_FAILED = 0xFF02;
    private static final int ERROR_GATT_OPERATION_TIMEOUT = 0xFF03;
    private static final int ERROR_GATT_NOT_CONNECTED = 0xFF04;
    private static final int ERROR_POST = 0xFF05;
    private static final int ERROR_UNKNOWN = 0xFF00;

    protected static final int ERROR_GATT_SUCCESS = BluetoothGatt.GATT_SUCCESS;

    private final Object m_GattOperationLock = new Object();
    /**
     * True while a caller waits. A callback or cleanup() clears it, and a wake-up that finds it
     * still set counts as a timeout.
     */
    private boolean m_isGattOperationLocking = false;
    private int m_GattOperationStatus = ERROR_UNKNOWN;

    private final Object m_RSSILock = new Object();
    private boolean m_isRSSILocking = false;
    private int m_ReadRSSIStatus = ERROR_UNKNOWN;
    private int m_RSSI = INVALID_RSSI;

    private HandlerThread m_GattQueueThread;
    private Handler m_GattQueue;

    SynchronizedGattCallback()
    {
        prepare();
    }

    /**
     * Replaces any previous queue thread. quit() drops tasks still pending on the old thread, so
     * their callers wait until they time out.
     */
    protected void prepare()
    {
        if (m_GattQueueThread != null)
        {
            m_GattQueueThread.quit();
        }
        m_GattQueueThread = new HandlerThread(GATT_QUEUE_THREAD_NAME);
        m_GattQueueThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                ex.printStackTrace();
            }
        });
        m_GattQueueThread.start();
        // The handler is bound to the new thread's looper, so posted tasks run there rather than
        // on the caller's thread.
        m_GattQueue = new Handler(m_GattQueueThread.getLooper());
    }

    /**
     * Wakes every blocked caller with status ERROR_UNKNOWN; an RSSI caller then gets INVALID_RSSI,
     * because that status is not success.
     */
    protected void cleanup()
    {
        synchronized (m_GattOperationLock)
        {
            m_isGattOperationLocking = false;
            m_GattOperationStatus = ERROR_UNKNOWN;
            m_GattOperationLock.notifyAll();
        }
        synchronized (m_RSSILock)
        {
            m_isRSSILocking = false;
            m_ReadRSSIStatus = ERROR_UNKNOWN;
            m_RSSI = INVALID_RSSI;
            m_RSSILock.notifyAll();
        }
    }

    protected void close()
    {
        // quitSafely lets tasks that are already due run before the thread stops. Later posts
        // return false, which waitGattOperation reports as ERROR_POST.
        m_GattQueueThread.quitSafely();
    }

    /**
     * Every operation checks this before it touches the connection; here it always reports true.
     */
    protected boolean isConnected()
    {
        return true;
    }

    /**
     * onReadRemoteRssi needs m_RSSILock, so it can only deliver its result after wait releases the
     * lock. Example: if no callback arrives within 30000 ms, the loop breaks with the flag still
     * set and m_ReadRSSIStatus still ERROR_UNKNOWN, so INVALID_RSSI is returned.
     */
    final int synchronizedReadRemoteRSSI(final BluetoothGatt gatt)
    {
        if (gatt == null || !isConnected())
        {
            return INVALID_RSSI;
        }
        synchronized (m_RSSILock)
        {
            m_isRSSILocking = true;
            m_ReadRSSIStatus = ERROR_UNKNOWN;
            final boolean ret = gatt.readRemoteRssi();
            if (ret)
            {
                while (m_isRSSILocking)
                {
                    try
                    {
                        m_RSSILock.wait(GATT_OPERATION_TIMEOUT);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    if (m_isRSSILocking)
                    {
                        break;
                    }
                }
                return m_ReadRSSIStatus != ERROR_GATT_SUCCESS ? INVALID_RSSI : m_RSSI;
            }
            else
            {
                m_isRSSILocking = false;
                return INVALID_RSSI;
            }
        }
    }

    /**
     * Synchronized on the instance, so the four read and write methods allow only one operation in
     * flight at a time. The callbacks do not take that lock, so they can still deliver while it is
     * held.
     */
    final synchronized int synchronizedReadCharacteristic(final BluetoothGatt gatt,
                                                          final BluetoothGattCharacteristic characteristic)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run() {
                if (gatt == null)
                {
                    notifyGattOperation(ERROR_GATT_INVALID);
                }
                else if (!isConnected())
                {
                    notifyGattOperation(ERROR_GATT_NOT_CONNECTED);
                }
                else
                {
                    // On success the result arrives later through onCharacteristicRead; only a
                    // refused request is reported from here.
                    final boolean ret = gatt.readCharacteristic(characteristic);
                    if (!ret)
                    {
                        notifyGattOperation(ERROR_GATT_OPERATION_FAILED);
                    }
                }
            }
        };
        return waitGattOperation(gatt, r);
    }

    final synchronized int synchronizedWriteCharacteristic(final BluetoothGatt gatt,
                                                           final BluetoothGattCharacteristic characteristic,
                                                           final byte[] value)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run() {
                if (gatt == null)
                {
                    notifyGattOperation(ERROR_GATT_INVALID);
                }
                else if (!isConnected())
                {
                    notifyGattOperation(ERROR_GATT_NOT_CONNECTED);
                }
                else
                {
                    // The value is set on the queue thread just before the write is issued.
                    characteristic.setValue(value);
                    final boolean ret = gatt.writeCharacteristic(characteristic);
                    if (!ret)
                    {
                        notifyGattOperation(ERROR_GATT_OPERATION_FAILED);
                    }
                }
            }
        };
        return waitGattOperation(gatt, r);
    }

    final synchronized int synchronizedReadDescriptor(final BluetoothGatt gatt,
                                                      final BluetoothGattDescriptor descriptor)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run() {
                if (gatt == null)
                {
                    notifyGattOperation(ERROR_GATT_INVALID);
                }
                else if (!isConnected())
                {
                    notifyGattOperation(ERROR_GATT_NOT_CONNECTED);
                }
                else
                {
                    final boolean ret = gatt.readDescriptor(descriptor);
                    if (!ret)
                    {
                        notifyGattOperation(ERROR_GATT_OPERATION_FAILED);
                    }
                }
            }
        };
        return waitGattOperation(gatt, r);
    }

    final synchronized int synchronizedWriteDescriptor(final BluetoothGatt gatt,
                                                       final BluetoothGattDescriptor descriptor,
                                                       final byte[] value)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run() {
                if (gatt == null)
                {
                    notifyGattOperation(ERROR_GATT_INVALID);
                }
                else if (!isConnected())
                {
                    notifyGattOperation(ERROR_GATT_NOT_CONNECTED);
                }
                else
                {
                    descriptor.setValue(value);
                    final boolean ret = gatt.writeDescriptor(descriptor);
                    if (!ret)
                    {
                        notifyGattOperation(ERROR_GATT_OPERATION_FAILED);
                    }
                }
            }
        };
        return waitGattOperation(gatt, r);
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
        synchronized (m_RSSILock)
        {
            m_RSSI = rssi;
            m_ReadRSSIStatus = status;
            m_isRSSILocking = false;
            m_RSSILock.notify();
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                           int status)
    {
        notifyGattOperation(status);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            int status)
    {
        notifyGattOperation(status);
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        notifyGattOperation(status);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        notifyGattOperation(status);
    }

    /**
     * notify, rather than notifyAll, is enough because the instance lock lets at most one caller
     * wait on this object.
     */
    private void notifyGattOperation(int ret)
    {
        synchronized (m_GattOperationLock)
        {
            m_GattOperationStatus = ret;
            m_isGattOperationLocking = false;
            m_GattOperationLock.notify();
        }
    }

    /**
     * Posts the task while holding the lock; a failure reported by the task blocks on the lock
     * until wait() releases it, so it cannot be missed. Example: a null gatt makes the task call
     * notifyGattOperation(ERROR_GATT_INVALID), the wait wakes with the flag cleared, and 0xFF01 is
     * returned.
     */
    private int waitGattOperation(BluetoothGatt gatt, Runnable r)
    {
        synchronized (m_GattOperationLock)
        {
            m_isGattOperationLocking = true;
            final boolean ret = m_GattQueue.post(r);
            if (!ret)
            {
                // The flag stays true here; the next call sets it again before waiting.
                return ERROR_POST;
            }
            else
            {
                while (m_isGattOperationLocking)
                {
                    try
                    {
                        m_GattOperationLock.wait(GATT_OPERATION_TIMEOUT);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    if (m_isGattOperationLocking)
                    {
                        m_GattOperationStatus = ERROR_GATT_OPERATION_TIMEOUT;
                        break;
                    }
                }
            }
            return m_GattOperationStatus;
        }
    }
}
