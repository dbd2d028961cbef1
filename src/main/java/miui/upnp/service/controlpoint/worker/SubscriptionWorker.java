/*
 * Keeps event subscriptions on behalf of remote listeners. execute routes each JobSubscription to
 * doSubscribe or doUnsubscribe, which pick a UpnpSubscriber by discovery types and subscribe or
 * unsubscribe the service. The worker passes itself as the UpnpEventHandler, so the subscriber's
 * onEvent and onSubscriptionExpired callbacks come back here and are relayed to the IEventListener
 * stored for that serviceId. Jobs run under the worker lock, while callbacks take only the
 * listeners map lock, so the map is the state that both paths share.
 */
package miui.upnp.service.controlpoint.worker;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.upnp.runtime.UpnpEventHandler;
import miui.upnp.runtime.UpnpSubscriber;
import miui.upnp.service.controlpoint.factory.UpnpSubscriberManager;
import miui.upnp.service.controlpoint.worker.job.JobSubscription;
import miui.upnp.service.handler.IEventListener;
import miui.upnp.typedef.device.PropertyChanged;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.utils.worker.Job;
import miui.upnp.utils.worker.Worker;

/**
 * 事件订阅 Worker
 */
public class SubscriptionWorker extends Worker implements UpnpEventHandler {

    private static final String TAG = SubscriptionWorker.class.getSimpleName();

    /**
     * Maps serviceId to its listener, one per serviceId, so a later subscribe for the same id
     * replaces the earlier listener once it succeeds. Every access locks the map itself, because
     * the event callbacks don't hold the worker lock that execute holds.
     */
    private Map<String, IEventListener> listeners;

    public SubscriptionWorker(Context context) {
        super(context);
        listeners = new HashMap<>();
    }

    /** 执行 */
    @Override
    public synchronized void execute(Job job) {
        JobSubscription jobSubscription = (JobSubscription) job;
        switch (jobSubscription.getType()) {
            case SUBSCRIBE: doSubscribe(jobSubscription); break;
            case UNSUBSCRIBE: doUnsubscribe(jobSubscription); break;
        }
    }

    /** 执行订阅 */
    public void doSubscribe(JobSubscription job) {
        try {
            // The subscriber is looked up by discovery types; a null result means no subscriber
            // exists for them, and it is reported as INTERNAL before the map is touched.
            UpnpSubscriber client = UpnpSubscriberManager.getSubscriber(job.getSubscriptionInfo().getDiscoveryTypes());
            if (client == null) {
                job.getSubscribeHandler().onFailed(UpnpError.INTERNAL);
            } else {
                IEventListener previous;
                // The listener goes into the map before subscribe is called, so an event or expiry
                // that arrives while subscribe is still running already finds it. The old value is
                // kept so it can be put back.
                synchronized (listeners) {
                    previous = listeners.put(job.getSubscriptionInfo().getServiceId(), job.getListener());
                }
                try {
                    client.subscribe(job.getSubscriptionInfo(), this);
                    job.getSubscribeHandler().onSucceed(job.getSubscriptionInfo());
                } catch (UpnpException e) {
                    e.printStackTrace();
                    job.getSubscribeHandler().onFailed(e.toUpnpError());

                    // 订阅失败，清理刚刚放入的 listener，恢复之前的 listener
                    synchronized (listeners) {
                        // Example: with listener A stored for service S, a failed subscribe with B
                        // puts A back. With nothing stored, the entry for S is removed, leaving
                        // the map as it was before.
                        if (previous != null) {
                            listeners.put(job.getSubscriptionInfo().getServiceId(), previous);
                        } else {
                            listeners.remove(job.getSubscriptionInfo().getServiceId());
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** 执行反订阅 */
    public void doUnsubscribe(JobSubscription job) {
        try {
            UpnpSubscriber client = UpnpSubscriberManager.getSubscriber(job.getSubscriptionInfo().getDiscoveryTypes());
            if (client == null) {
                job.getUnsubscribeHandler().onFailed(UpnpError.INTERNAL);
            } else {
                try {
                    // The listener is dropped only after unsubscribe returns without an exception.
                    // On failure the entry stays, so events for the service are still relayed.
                    client.unsubscribe(job.getSubscriptionInfo());

                    synchronized (listeners) {
                        listeners.remove(job.getSubscriptionInfo().getServiceId());
                    }

                    job.getUnsubscribeHandler().onSucceed();
                } catch (UpnpException e) {
                    e.printStackTrace();
                    if (job.getUnsubscribeHandler() != null) {
                        job.getUnsubscribeHandler().onFailed(e.toUpnpError());
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubscriptionExpired(String serviceId) {
        // The entry is removed before the listener is told, so an expiry is relayed once, and
        // later events for the service log "listener not found" until a new subscribe stores a
        // listener. The remote call runs with the map lock held, so map updates in subscribe and
        // unsubscribe wait for it.
        synchronized (listeners) {
            IEventListener listener = listeners.get(serviceId);
            if (listener == null) {
                Log.e(TAG, "listener not found");
            } else {
                listeners.remove(serviceId);
                try {
                    listener.onSubscriptionExpired(serviceId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onEvent(String serviceId, List<PropertyChanged> properties) {
        // An event leaves the entry in place. Each one is passed on with the lock held, so events
        // for all services are delivered one at a time.
        synchronized (listeners) {
            IEventListener listener = listeners.get(serviceId);
            if (listener == null) {
                Log.e(TAG, "listener not found");
            } else {
                try {
                    listener.onEvent(serviceId, properties);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
