/*
 * Runs device discovery jobs. Each JobDiscovery given to execute goes, by its type, to a
 * UpnpScannerManager as a start or a stop of scanning for the job's caller. The manager's
 * UpnpError result becomes a call to the job handler's onSucceed or onFailed. The manager exists
 * only between initialize and destroy, so execute needs initialize to have run first.
 */
package miui.upnp.service.controlpoint.worker;

import android.content.Context;
import android.os.RemoteException;

import miui.upnp.service.controlpoint.manager.UpnpScannerManager;
import miui.upnp.service.controlpoint.worker.job.JobDiscovery;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.utils.worker.Job;
import miui.upnp.utils.worker.Worker;

/**
 * 设备发现 Worker
 */
public class DiscoveryWorker extends Worker {

    /**
     * Set by initialize and cleared by destroy; doStart and doStop use it directly.
     */
    private UpnpScannerManager manager;

    public DiscoveryWorker(Context context) {
        super(context);
    }

    /** 初始化 */
    @Override
    public void initialize() {
        manager = new UpnpScannerManager();
    }

    /** 销毁 */
    @Override
    public void destroy() {
        manager = null;
    }

    /** 执行 */
    @Override
    public synchronized void execute(Job job) {
        // A job of any other Job subclass fails here with ClassCastException, so only JobDiscovery
        // instances may be routed to this worker.
        JobDiscovery jobDiscovery = (JobDiscovery) job;
        switch (jobDiscovery.getType()) {
            case START_SCAN: doStart(jobDiscovery); break;
            case STOP_SCAN: doStop(jobDiscovery); break;
        }
    }

    /**
     * Start and stop work the same way: OK leads to onSucceed, and any other error is passed
     * unchanged to onFailed. A RemoteException, whether from the manager or from the handler
     * callback, is only printed.
     */
    private void doStart(JobDiscovery job) {
        try {
            UpnpError upnpError = manager.startScan(job.getCaller(), job.getDeviceTypes(), job.getListener());
            if (upnpError.equals(UpnpError.OK)) {
                job.getHandler().onSucceed();
            } else {
                job.getHandler().onFailed(upnpError);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping is keyed by caller alone, so the device types and scan listener of the job are not
     * read.
     */
    private void doStop(JobDiscovery job) {
        try {
            UpnpError upnpError = manager.stopScan(job.getCaller());
            if (upnpError.equals(UpnpError.OK)) {
                job.getHandler().onSucceed();
            } else {
                job.getHandler().onFailed(upnpError);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
