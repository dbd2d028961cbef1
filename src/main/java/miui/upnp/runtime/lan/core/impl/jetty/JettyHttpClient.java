/*
 * Sends outgoing UPnP requests over one shared Jetty HttpClient: SUBSCRIBE and UNSUBSCRIBE to a
 * device's event URL, NOTIFY to a subscriber's callback, and a SOAP POST for each action. Every
 * call takes the same path: build a MyHttpExchange with method, URL and headers, send it, block in
 * waitForDone, then require a completed exchange and a 200 status before reading any reply data.
 * The inner exchange collects status, headers and body as Jetty streams them in. Subscribe writes
 * the SID and timeout into the SubscriptionInfo, and execute stores the parsed SOAP reply into the
 * SoapMessage.
 */
package miui.upnp.runtime.lan.core.impl.jetty;

import android.util.Log;

import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import miui.upnp.runtime.lan.common.soap.SoapMessage;
import miui.upnp.runtime.lan.common.soap.SoapObject;
import miui.upnp.runtime.lan.common.soap.SoapObjectBuilder;
import miui.upnp.runtime.lan.common.timeout.TimeoutHelper;
import miui.upnp.runtime.lan.core.UpnpHttpClient;
import miui.upnp.typedef.device.Subscription;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.utils.NetUtil;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.ByteArrayBuffer;

public class JettyHttpClient implements UpnpHttpClient {
	private static final String TAG = JettyHttpClient.class.getSimpleName();
	/**
	 * Used for the request and response buffers and as the starting capacity of each response body
	 * builder: 1024 * 200 = 204800.
	 */
	private static final int BUFFER_SIZE = 1024 * 200;
	private HttpClient httpClient;

	/**
	 * Configures and starts the shared client; a start failure is printed and not rethrown.
	 */
	public JettyHttpClient() {
		httpClient = new HttpClient();
		httpClient.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);
		httpClient.setMaxConnectionsPerAddress(200);
		// Jetty takes this value in milliseconds, so an exchange times out after 20 seconds.
		httpClient.setTimeout(20000);
		httpClient.setRequestBufferSize(BUFFER_SIZE);
		httpClient.setResponseBufferSize(BUFFER_SIZE);
		try {
			httpClient.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		try {
			httpClient.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks until the device answers. On a 200 reply that carries both SID and TIMEOUT, it marks
	 * info subscribed and stores the SID and the seconds: "Second-1800" gives 1800 and
	 * "Second-infinite" gives 0.
	 */
	@Override
	public void subscribe(SubscriptionInfo info) throws UpnpException {
		Log.d(TAG, "subscribe: " + info.getFullEventSubUrl());
		
		final String callback = String.format("<http://%s:%d%s>", 
				NetUtil.getLocalIpAddress(info.getCpAddress()), info.getCpPort(), info.getCallbackUrl());
		
		try {
			MyHttpExchange exchange = new MyHttpExchange();
			exchange.setMethod("SUBSCRIBE");
			exchange.setURL(info.getFullEventSubUrl());
			exchange.setRequestHeader("User-Agent", "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
			exchange.setRequestHeader("CALLBACK", callback);
			exchange.setRequestHeader("NT", "upnp:event");
			// Asks for no expiry; the value stored is the TIMEOUT the device returns.
			exchange.setRequestHeader("TIMEOUT", "Second-infinite");
			exchange.setRequestHeader("Connection", "close");
			
			try {
				httpClient.send(exchange);
			} catch (IOException e) {
				e.printStackTrace();
				throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, "subscribe failed");
		   }
			
			// An interrupt only ends the wait; the status check below then throws unless the
			// exchange had already completed.
			try {
				exchange.waitForDone();
			} catch (InterruptedException e) {
				e.printStackTrace();
		   }
		   
		   if (exchange.getStatus() != HttpExchange.STATUS_COMPLETED) throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, "subscribe failed");
		   // Any other status is thrown with the device's own code and reason phrase.
		   if (exchange.getStatusCode() != HttpServletResponse.SC_OK) throw new UpnpException(exchange.getStatusCode(), exchange.getStatusReason());
		   
		   // Lookups ignore header case because MyHttpExchange upper-cases names both when storing
		   // and when looking up.
		   String sid = exchange.getResponseHeader("SID");
		   if (sid == null) throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, "subscribe failed: response not contains SID");
		   String timeout = exchange.getResponseHeader("TIMEOUT");
		   if (timeout == null) throw new UpnpException(UpnpError.SERVICE_SUBSCRIBE, "subscribe failed: response not contains TIMEOUT");
		   Log.d(TAG, String.format("subscribe success: %s, timeout: %s", sid, timeout));
		   
		   info.setSubscribed(true);
		   info.setSubscriptionId(sid);
		   // A TIMEOUT that TimeoutHelper cannot parse throws here, after the subscribed flag and
		   // SID have already been set.
		   info.setTimeout(TimeoutHelper.getSecond(timeout));
			
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException from building or running the exchange is turned into an
			// ACTION_EXECUTE UpnpException.
			e.printStackTrace();
			throw new UpnpException(UpnpError.ACTION_EXECUTE, "subscribe exception");
		}
	}

	/**
	 * Sends UNSUBSCRIBE with the SID stored by subscribe and succeeds only on a 200 reply; info
	 * itself is not changed.
	 */
	@Override
	public void unsubscribe(SubscriptionInfo info) throws UpnpException {
		Log.d(TAG, "unsubscribe: " + info.getFullEventSubUrl());
		
		try {
			MyHttpExchange exchange = new MyHttpExchange();
			exchange.setMethod("UNSUBSCRIBE");
			exchange.setURL(info.getFullEventSubUrl());
			exchange.setRequestHeader("User-Agent", "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
			exchange.setRequestHeader("SID", info.getSubscriptionId());
			exchange.setRequestHeader("Connection", "close");
			
			try {
				httpClient.send(exchange);
			} catch (IOException e) {
				e.printStackTrace();
				throw new UpnpException(UpnpError.SERVICE_UNSUBSCRIBE, "unsubscribe failed");
		   }
			
			try {
				exchange.waitForDone();
			} catch (InterruptedException e) {
				e.printStackTrace();
		   }
		   
		   if (exchange.getStatus() != HttpExchange.STATUS_COMPLETED) throw new UpnpException(UpnpError.SERVICE_UNSUBSCRIBE, "unsubscribe failed");
		   if (exchange.getStatusCode() != HttpServletResponse.SC_OK) throw new UpnpException(exchange.getStatusCode(), exchange.getStatusReason());
		   
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new UpnpException(UpnpError.ACTION_EXECUTE, "subscribe exception");
		}
   
	}

	/**
	 * Posts one event body to a subscriber as NOTIFY and returns only after a 200 reply.
	 */
	@Override
	public void send(Subscription subscription, String xml) throws UpnpException {
		Log.d(TAG, "send: " +  xml);
		
		int length = subscription.getCallbackUrl().length();
	  	final String callback = subscription.getCallbackUrl().substring(1, length - 1);
	  	Log.e(TAG, "callback: " + callback);
	  	
	  	try {
			MyHttpExchange exchange = new MyHttpExchange();
			exchange.setMethod("NOTIFY");
			exchange.setURL(callback);
			exchange.setRequestHeader("Content-Type", "text/xml");
			exchange.setRequestHeader("User-Agent", "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
			exchange.setRequestHeader("NT", "upnp:event");
			exchange.setRequestHeader("NTS", "upnp:propchange");
			exchange.setRequestHeader("SID", subscription.getSubscriptionId());
			// Every notify sent from here carries SEQ 0; this class keeps no event counter.
			exchange.setRequestHeader("SEQ", "0");
			exchange.setRequestHeader("Connection", "close");
			exchange.setRequestContent(new ByteArrayBuffer(xml));
			
			try {
				httpClient.send(exchange);
			} catch (IOException e) {
				e.printStackTrace();
				throw new UpnpException(UpnpError.ACTION_EXECUTE, "send notify failed");
		   }
			
			try {
				exchange.waitForDone();
			} catch (InterruptedException e) {
				e.printStackTrace();
		   }
		   
		   if (exchange.getStatus() != HttpExchange.STATUS_COMPLETED) throw new UpnpException(UpnpError.ACTION_EXECUTE, "send notify failed");
		   if (exchange.getStatusCode() != HttpServletResponse.SC_OK) throw new UpnpException(exchange.getStatusCode(), exchange.getStatusReason());
		   
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new UpnpException(UpnpError.ACTION_EXECUTE, "send exception");
		}
	   
	}

	/**
	 * Turns the request object into SOAP XML and POSTs it with the Soapaction header. On a 200
	 * reply it parses the body into a SoapObject and sets it as the message's response.
	 */
	@Override
	public void execute(SoapMessage msg) throws UpnpException {
	  Log.e(TAG, "execute: " + msg.getSoapAction());
      String soapBody = SoapObjectBuilder.toXml(msg.getRequest());
      // A request that cannot be serialized fails before anything is sent.
      if (soapBody == null) throw new UpnpException(UpnpError.ACTION_EXECUTE, "soap request error");
      
      try {
			MyHttpExchange exchange = new MyHttpExchange();
			exchange.setMethod("POST");
			exchange.setURL(msg.getUrl());
			exchange.setRequestHeader("Content-Type", "text/xml; charset=\"utf-8\"");
			exchange.setRequestHeader("User-Agent", "Android/4.4 UPnP/1.0 SpicyCrawfish/1.0");
			// The event calls send Connection: close, but actions ask to keep the connection open.
			exchange.setRequestHeader("Connection", "keep-alive");
			exchange.setRequestHeader("Soapaction", msg.getSoapAction());
			exchange.setRequestContent(new ByteArrayBuffer(soapBody));
			
			try {
				httpClient.send(exchange);
			} catch (IOException e) {
				e.printStackTrace();
				throw new UpnpException(UpnpError.ACTION_EXECUTE, "execute action failed");
		   }
			
			try {
				exchange.waitForDone();
			} catch (InterruptedException e) {
				e.printStackTrace();
		   }
		   
		   if (exchange.getStatus() != HttpExchange.STATUS_COMPLETED)
			   throw new UpnpException(UpnpError.ACTION_EXECUTE, "execute action failed");
			   
		   if (exchange.getStatusCode() != HttpServletResponse.SC_OK) 
			   throw new UpnpException(exchange.getStatusCode(), exchange.getStatusReason());
		   
		   String body = exchange.getResponseBody();
		   // The body was decoded as UTF-8 while it streamed in and is re-encoded here with the
		   // platform default charset for the parser.
		   byte[] msgBody = body.getBytes();
		   Log.d(TAG, "body length: " + body.length());
		   Log.d(TAG, "body: " + body);
			SoapObject soapRet = SoapObjectBuilder.create(msgBody);
		   // A reply that does not parse as SOAP fails even though the HTTP status was 200.
		   if (soapRet == null) 
			   throw new UpnpException(UpnpError.ACTION_EXECUTE, "create SoapResult failed");
			
		   msg.setResponse(soapRet);
		   
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new UpnpException(UpnpError.ACTION_EXECUTE, "execute exception");
		}
	}
	
	/**
	 * Jetty calls the onResponse hooks as the reply arrives. This class keeps what they deliver so
	 * the blocking callers can read status, headers and body once waitForDone returns. Each
	 * instance serves a single request.
	 */
	private class MyHttpExchange extends HttpExchange {
		private int statusCode;
		private String statusReason;
		private Map<String, String> responseHeaders;
		private StringBuilder responseBody;
		
		public MyHttpExchange() {
			responseHeaders = new HashMap<String, String>();
			responseBody = new StringBuilder(BUFFER_SIZE);
		}
		
		public int getStatusCode() {
			return statusCode;
		}
		
		public String getStatusReason() {
			return statusReason;
		}
		
		public String getResponseHeader(String name) {
			// Names are upper-cased both here and when stored, so a "Sid" header is found by
			// asking for "SID".
			return responseHeaders.get(name.toUpperCase());
		}
		
		public String getResponseBody() {
			return responseBody.toString();
		}
		
		@Override
		protected void onResponseStatus(Buffer version, int status, Buffer reason) throws IOException {
			statusCode = status;
			statusReason = reason.toString();
		}
		
		@Override
		protected void onResponseHeader(Buffer name, Buffer value) throws IOException {
			// A header name that repeats keeps only its last value.
			responseHeaders.put(name.toString().toUpperCase(), value.toString());
		}
		
		@Override
		protected void onResponseContent(Buffer content) throws IOException {
			// Chunks are decoded as UTF-8 and appended in arrival order.
			responseBody.append(content.toString(CharsetUtil.UTF_8));
		}
   }
}
