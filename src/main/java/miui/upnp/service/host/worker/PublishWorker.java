/*
 * Runs publish jobs by sending one event to the publisher of every transport the event names,
 * looking each publisher up through the factory.
 */
package miui.upnp.service.host.worker;

import android.content.Context;
import android.util.Log;

import miui.upnp.runtime.UpnpPublisher;
import miui.upnp.service.host.factory.UpnpPublisherFactory;
import miui.upnp.service.host.worker.job.JobPublish;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.utils.worker.Job;
import miui.upnp.utils.worker.Worker;

public class PublishWorker extends Worker {
    private final static String TAG = PublishWorker.class.getSimpleName();

    public PublishWorker(Context context) {
        super(context);
    }

    /**
     * Synchronized on the worker, so jobs run one at a time. A failed send is logged and the loop
     * moves on, but a type with no publisher ends the loop, so types listed after it get no event.
     */
    @Override
    public synchronized void execute(Job job) {
        // Any Job that is not a JobPublish throws ClassCastException here.
        JobPublish actual = (JobPublish) job;
        for (DiscoveryType each : actual.getEventInfo().getDiscoveryTypes()) {
            UpnpPublisher candidate = UpnpPublisherFactory.getPublisher(each);
            if (candidate != null) {
                try {
                    candidate.sendEvents(actual.getEventInfo());
                } catch (UpnpException e) {
                    Log.d(TAG, String.format("sendEvents failed: %d: %s", e.getErrorCode(), e.getMessage()));
                }
            } else {
                Log.e(TAG, "publisher not found");
                break;
            }
        }
    }
}
