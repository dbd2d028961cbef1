/*
 * Wraps one event for PublishWorker, which reads the event's discovery types to choose publishers
 * and hands the whole event to each.
 */
package miui.upnp.service.host.worker.job;

import miui.upnp.typedef.device.invocation.EventInfo;
import miui.upnp.utils.worker.Job;

public class JobPublish extends Job {
    private EventInfo eventInfo;

    public JobPublish(EventInfo eventInfo) {
        this.setEventInfo(eventInfo);
    }

    public EventInfo getEventInfo() {
        return eventInfo;
    }

    public void setEventInfo(EventInfo eventInfo) {
        this.eventInfo = eventInfo;
    }
}
