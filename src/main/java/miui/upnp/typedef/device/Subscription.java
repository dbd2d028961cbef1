/*
 * A mutable record of one subscriber to a hosted service: where events go, its id, its timeout and
 * the service that holds it, which Service.addSubscription sets.
 */
package miui.upnp.typedef.device;

/**
 * A subscriber of a hosted service.
 */
public class Subscription {

    /**
     * Also the subscriber's key in the service's map, so changing it after the subscription is
     * added leaves it under the old key.
     */
    private String callbackUrl;
    private String subscriptionId;
    private int timeout;
    private Service service;

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /** Seconds; 0 is infinite. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }
}
