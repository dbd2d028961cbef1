/*
 * Finds SSDP root devices and tracks when each one expires. start sends M-SEARCH requests on a
 * separate UDP channel, and onTimeout repeats them every SEARCH_INTERVAL. Search responses with
 * status 200 and alive NOTIFY messages both pass through processAliveMessage to addDevice. Byebye
 * messages and life-timer expiries both end in removeDevice. Only one LifeTimer runs, armed for
 * the device due soonest, so every add, refresh or remove recomputes it.
 */
package miui.upnp.runtime.lan.registry;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.upnp.runtime.lan.common.timer.UpnpTimer;
import miui.upnp.runtime.lan.common.timer.UpnpTimerListener;
import miui.upnp.runtime.lan.registry.packet.SearchRequest;
import miui.upnp.runtime.lan.registry.parser.CacheControlParser;
import miui.upnp.runtime.lan.registry.timer.LifeTimer;
import miui.upnp.runtime.lan.registry.timer.LifeTimerListener;
import miui.upnp.runtime.lan.registry.typedef.UpnplanDeviceSummary;
import miui.upnp.runtime.lan.registry.typedef.UpnplanServiceSummary;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpUri;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpUriBuilder;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpUsn;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpUsnBuilder;
import miui.upnp.runtime.lan.registry.udp.UdpChannelFactory;
import miui.upnp.runtime.lan.registry.udp.UdpHttpResponseHandler;
import miui.upnp.runtime.lan.registry.udp.UdpHttpResponseListener;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

public class UpnpLanSearcher implements LifeTimerListener, UdpHttpResponseListener, UpnpTimerListener {
	public interface Listener {
		void onDeviceFound(UpnplanDeviceSummary rootdevice);
		void onDeviceLost(UpnplanDeviceSummary rootdevice);
		void onServiceAvailable(UpnplanServiceSummary service);
		void onServiceUnavailable(UpnplanServiceSummary service);
	}
	
	private static final String TAG	= UpnpLanSearcher.class.getSimpleName();
	/**
	 * Passed to the search timer at start and returned from onTimeout to schedule each later
	 * round.
	 */
	private static final int SEARCH_INTERVAL = 60;
	
	private boolean started;
	// Discovered root devices, UDN is key, device summary is value
	private final Map<String, UpnplanDeviceSummary> rootdevices = new HashMap<String, UpnplanDeviceSummary>();
	private Channel searchChannel;
	private Listener listener;
	private UpnpTimer searchTimer;
	private LifeTimer lifeTimer;
	private List<String> searchTargets;

	private InetSocketAddress groupAddress;
	private Bootstrap bootstrap;
	
	public UpnpLanSearcher(Bootstrap bootstrap, InetSocketAddress groupAddress) {
		this.bootstrap = bootstrap;
		this.groupAddress = groupAddress;
		searchTargets = new ArrayList<String>();
		searchTimer = new UpnpTimer(this);
		lifeTimer = new LifeTimer(this);
	}
			
	/**
	 * All checks run before any state changes, so a rejected call leaves the searcher as it was.
	 */
	public synchronized void start(List<String> targets, Listener listener) throws UpnpException {
		Log.d(TAG, "start");
		if (started) {
			throw new UpnpException(UpnpError.INVALID_OPERATION, "Already started");
		} else if (targets == null) {
			throw new UpnpException(UpnpError.INVALID_ARGUMENT, "target is null");
		} else if (listener == null) {
			throw new UpnpException(UpnpError.INVALID_ARGUMENT, "listener is null");
		}
			
		started = true;
		searchTargets = targets;
		this.listener = listener;
		// Port 0 binds an ephemeral local port, so unicast search responses arrive here and go to
		// onHttpResponse.
		searchChannel = UdpChannelFactory.createChannel(bootstrap, new InetSocketAddress(0), new UdpHttpResponseHandler(this));
		
		for (String target : searchTargets) {
			// Each target is sent twice per round, e.g. two targets give four datagrams.
			searchChannel.writeAndFlush(new SearchRequest(target).toPacket(groupAddress));
			searchChannel.writeAndFlush(new SearchRequest(target).toPacket(groupAddress));
		}
		searchTimer.start(null, SEARCH_INTERVAL);
	}
	
	/**
	 * Safe to call repeatedly; discovered devices are dropped without calling
	 * listener.onDeviceLost.
	 */
	public synchronized void stop() {
		Log.d(TAG, "stop");
		
		if (started) {
			started = false;
			searchChannel.close();
			searchTimer.stop();
			lifeTimer.stop();
			rootdevices.clear();
		}
	}
	
	public synchronized void processAliveMessage(InetSocketAddress remoteAddress, HttpMessage message) {
		Log.d(TAG, "processAliveMessage");
		if (!started || (listener == null)) {
			return;
		}

		// A NOTIFY carries the type in NT and a search response carries it in ST; any other
		// message leaves it null for the builder check to reject.
		String messageType = null;
		if (message instanceof HttpRequest) {
			messageType = message.headers().get("NT");
		} else if (message instanceof HttpResponse) {
			messageType = message.headers().get("ST");
		}

		UpnpUri type	= UpnpUriBuilder.createWithString(messageType);
		if (type == null) {
			Log.e(TAG, "invalid: " + messageType);
			return;
		}

		UpnpUsn usn	= UpnpUsnBuilder.create(message.headers().get("USN"));
		if (usn == null) {
			Log.e(TAG, "USN invalid");
			return;
		}

		// A missing CACHE-CONTROL or LOCATION header drops the message before any device state
		// changes.
		String age	= message.headers().get("CACHE-CONTROL");
		if (age == null) {
			Log.e(TAG, "CACHE-CONTROL is null");
			return;
		}

		String location	= message.headers().get("LOCATION");
		if (location == null) {
			Log.e(TAG, "LOCATION is null");
			return;
		}

		// All four types call addDevice keyed only by the device UUID, so announcing a service or
		// device type also adds or refreshes that root entry.
		switch (type.getType()) {
			case RootDevice:
				Log.d(TAG, "Alive -> RootDevice: " + usn.getDeviceUuid() + " (" + remoteAddress.getAddress().getHostName() + ")");
				addDevice(remoteAddress, usn, age, location);
				break;

			case DeviceUUID:
				Log.d(TAG, "Alive -> DeviceUUID: " + usn.getDeviceUuid() + " (" + remoteAddress.getAddress().getHostName() + ")");
				addDevice(remoteAddress, usn, age, location);
				break;

			case UPnPDevice:
				Log.d(TAG, "Alive -> UPnPDevice: " + usn.getDeviceUuid() + " (" + remoteAddress.getAddress().getHostName() + ":" + type.getDeviceType() + ")");
				addDevice(remoteAddress, usn, age, location);
				break;

			case UPnPService:
				Log.d(TAG, "Alive -> UPnPService: " + usn.getDeviceUuid() + " (" + remoteAddress.getAddress().getHostName() + ":" + type.getServiceType() + ")");
				addDevice(remoteAddress, usn, age, location);
				break;
				
			default:
				break;
		}
	}
	
	public synchronized void processByebyeMessage(InetSocketAddress remoteAddress, HttpRequest request) {
		Log.d(TAG, "processByebyeMessage");
		if (!started || (listener == null)) {
			return;
		}
		
		String nt	= request.headers().get("NT");
		UpnpUri notifyType = UpnpUriBuilder.createWithString(nt);
		if (notifyType == null) {
			Log.e(TAG, "nt invalid: " + nt);
			return;
		}
		
		UpnpUsn usn	= UpnpUsnBuilder.create(request.headers().get("USN"));
		if (usn == null) {
			Log.e(TAG, "USN invalid");
			return;
		}
		
		// An UPnPService byebye reaches the default branch and removes nothing.
		switch (notifyType.getType()) {
			case RootDevice:
				Log.d(TAG, "Bye -> RootDevice: " + usn.getDeviceUuid());
				removeDevice(usn.getDeviceUuid());
				break;
				
			case DeviceUUID:
				Log.d(TAG, "Bye -> DeviceUUID: " + usn.getDeviceUuid());
				removeDevice(usn.getDeviceUuid());
				break;
				
			case UPnPDevice:
				Log.d(TAG, "Bye -> UPnPDevice: " + usn.getDeviceUuid() + " (" + notifyType.getDeviceType() + ")");
				removeDevice(usn.getDeviceUuid());
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Picks the device with the smallest next online time, keeping the first found on ties. For
	 * example, A at 1000 with timeout 30 and B at 900 with timeout 20 restarts the timer for B
	 * with 20. An empty map stops the timer.
	 */
	private void udpateLifeTimer() {
		String uuid = null;
		long nextOnlineTime = Long.MAX_VALUE;
		long timeout = 0;
		synchronized (rootdevices) {
			for (UpnplanDeviceSummary rootdevice : rootdevices.values()) {
				if (nextOnlineTime > rootdevice.getNextOnlineTime()) {
					uuid			= rootdevice.getUuid();
					nextOnlineTime	= rootdevice.getNextOnlineTime();
					timeout			= rootdevice.getOnlineTimeout();
				}
			}
		}

		if (uuid != null) {
			lifeTimer.restart(uuid, timeout);
		} else {
			lifeTimer.stop();
		}
	}
	
	@Override
	public void onLifeTimeout(String uuid) {
		Log.d(TAG, "onLifeTimeout: " + uuid);
		removeDevice(uuid);
	}

	@Override
	public void onHttpResponse(InetSocketAddress remoteAddress, HttpResponse response) {
		Log.d(TAG, "onHttpResponse");
		if (response.getStatus().code() == HttpURLConnection.HTTP_OK) {
			processAliveMessage(remoteAddress, response);
		}
	}

	/**
	 * send m-search request
	 */
	@Override
	public int onTimeout(Object object) {
		Log.d(TAG, "send request: M-SEARCH");
		for (String target : searchTargets) {
			searchChannel.writeAndFlush(new SearchRequest(target).toPacket(groupAddress));
			searchChannel.writeAndFlush(new SearchRequest(target).toPacket(groupAddress));
		}
		return SEARCH_INTERVAL;
	}

	/**
	 * Stores the time in whole seconds since the epoch, then rearms the life timer because this
	 * device's expiry may have moved.
	 */
	private void updateDevice(UpnpUsn usn) {
		synchronized (rootdevices) {
			UpnplanDeviceSummary device	= rootdevices.get(usn.getDeviceUuid());
			if (device != null) {
				device.setLastOnlineTime(System.currentTimeMillis() / 1000);
			}
		}
		
		udpateLifeTimer();
	}
	
	/**
	 * A summary is built only on first sighting; later announcements just refresh the time,
	 * keeping the first IP, max age and location. onDeviceFound is called while the rootdevices
	 * lock and this searcher's monitor are held.
	 */
	private void addDevice(InetSocketAddress remoteAddress, UpnpUsn usn, String age, String location) {
		synchronized (rootdevices) {
			UpnplanDeviceSummary rootdevice	= rootdevices.get(usn.getDeviceUuid());
			if (rootdevice == null) {
				rootdevice	= new UpnplanDeviceSummary();
				rootdevice.setUuid(usn.getDeviceUuid());
				rootdevice.setIp(remoteAddress.getAddress().getHostAddress());
				rootdevice.setMaxAge(CacheControlParser.getMaxAge(age));
				rootdevice.setLocation(location);
				
				rootdevices.put(usn.getDeviceUuid(), rootdevice);
				listener.onDeviceFound(rootdevice);
			}
		}
		
		updateDevice(usn);
	}
	
	/**
	 * An unknown UUID changes nothing, but the life timer is still recomputed.
	 */
	private void removeDevice(String uuid)	{
		synchronized (rootdevices) {
			UpnplanDeviceSummary rootdevice	= rootdevices.get(uuid);
			if (rootdevice != null) {
				rootdevices.remove(uuid);
				listener.onDeviceLost(rootdevice);
			}
		}
		
		udpateLifeTimer();
	}
}
