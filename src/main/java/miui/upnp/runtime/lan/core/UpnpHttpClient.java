/*
 * Outgoing UPnP HTTP calls: subscribing to and unsubscribing from a device's events, pushing event
 * XML to a subscriber, and running a SOAP action whose result is stored back into the message;
 * failures surface as UpnpException.
 */
package miui.upnp.runtime.lan.core;

import miui.upnp.runtime.lan.common.soap.SoapMessage;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.exception.UpnpException;

public interface UpnpHttpClient {
	public void subscribe(SubscriptionInfo info) throws UpnpException;
	public void unsubscribe(SubscriptionInfo info) throws UpnpException;
	public void send(Subscription subscription, String xml) throws UpnpException;
	public void execute(SoapMessage msg) throws UpnpException;
	public void close();
}
