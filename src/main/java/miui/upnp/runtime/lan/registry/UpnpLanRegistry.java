/*
 * Publishes local devices and discovers remote ones over SSDP, sharing one multicast UDP channel
 * for both jobs. initialize must run first, because start builds the bootstrap from loopGroup.
 * start then creates the group channel, searcher and registrar, and replays any discovery and
 * registrations requested while stopped. Incoming multicast requests arrive through onHttpRequest:
 * NOTIFY messages go to the searcher and M-SEARCH requests go to the registrar. Searcher callbacks
 * fill the devices map, and only devices that match the filters reach the scanner listener.
 */
package miui.upnp.runtime.lan.registry;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.upnp.factory.UpnpLanDeviceFactory;
import miui.upnp.runtime.UpnpScanner;
import miui.upnp.runtime.lan.common.definition.UpnpConstants;
import miui.upnp.runtime.lan.common.definition.http.HttpMethodEx;
import miui.upnp.runtime.lan.registry.typedef.UpnplanDeviceSummary;
import miui.upnp.runtime.lan.registry.typedef.UpnplanServiceSummary;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpObjectCreator;
import miui.upnp.runtime.lan.registry.udp.UdpBootstrapFactory;
import miui.upnp.runtime.lan.registry.udp.UdpChannelFactory;
import miui.upnp.runtime.lan.registry.udp.UdpHttpRequestHandler;
import miui.upnp.runtime.lan.registry.udp.UdpHttpRequestListener;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.match.DeviceMatcher;
import miui.upnp.typedef.device.urn.Urn;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

/**
 * A Registry, used to publish and discover devices
 */
public class UpnpLanRegistry implements UdpHttpRequestListener, UpnpLanSearcher.Listener {
	private static final String TAG	= UpnpLanRegistry.class.getSimpleName();
	
	/**
	 * Caller's devices keyed by device id; they survive stop, so the next start republishes them
	 * through registerIfNecessary.
	 */
	private final Map<String, Device> registered	= new HashMap<String, Device>();
	/**
	 * Devices built from discovered root devices, keyed by root-device UUID; guarded by its own
	 * monitor because searcher callbacks that reach onDeviceFound do not take this object's lock.
	 */
	private final Map<String, Device> devices		= new HashMap<String, Device>();
	
	/**
	 * The discover flag, filters and listener are remembered so that a discover() call made before
	 * start takes effect once start creates the searcher.
	 */
	private boolean discover;
	private List<Urn> filters;
	private UpnpScanner.Listener discoveryListener;
	
	private boolean started;
	private UpnpLanSearcher searcher;
	private UpnpLanRegistrar registrar;
		
	private Channel groupChannel;
	private Bootstrap bootstrap;
	private EventLoopGroup loopGroup;

	public synchronized void initialize() {
		loopGroup	= new OioEventLoopGroup();
	}
	
	/**
	 * Needs a prior initialize, since loopGroup is otherwise null.
	 */
	public synchronized void destroy()	{
		loopGroup.shutdownGracefully();
		loopGroup	= null;
	}
	
	/**
	 * Uses host port 0 for the registrar.
	 */
	public synchronized void start() throws UpnpException {
		start(0);
	}
	
	/**
	 * start the discovery and publicity
	 */
	public synchronized void start(int hostPort) throws UpnpException {
		Log.d(TAG, "start");
		
		// A second start without stop fails instead of opening another group channel.
		if (started) {
			throw new UpnpException(UpnpError.INVALID_OPERATION, "UpnpLanRegistry is started");
		}

		// constant multicast address
		InetSocketAddress groupAddress = new InetSocketAddress(UpnpConstants.DEFAULT_GROUP, UpnpConstants.DEFAULT_PORT);
		
		bootstrap = UdpBootstrapFactory.createBootstrap(loopGroup);
		// The group channel's handler calls back into onHttpRequest; the searcher receives the
		// bootstrap so it can open its own channel for search responses.
		groupChannel = UdpChannelFactory.createGroupChannel(bootstrap, groupAddress, new UdpHttpRequestHandler(this));
		searcher = new UpnpLanSearcher(bootstrap, groupAddress);
		registrar = new UpnpLanRegistrar(groupChannel, groupAddress, hostPort);

		started = true;
		
		// Replays work requested while stopped: discovery set up by discover() and every device in
		// registered.
		discoverIfNecessary();
		registerIfNecessary();
	}
	
	/**
	 * stop the discovery & publicity
	 */
	public synchronized void stop() throws UpnpException {
		Log.d(TAG, "stop");
		
		if (!started) {
			throw new UpnpException(UpnpError.INVALID_OPERATION, "UpnpLanRegistry is stopped");
		}
		
		// The searcher and registrar are shut down before the group channel they use is closed.
		searcher.stop();
		registrar.unregisterAll();
		
		groupChannel.close();
		
		registrar	= null;
		searcher	= null;
		groupChannel= null;
		bootstrap	= null;
		
		// Every matching device gets onDeviceLost before the map is cleared; with no listener set,
		// the devices map is left untouched.
		if (discoveryListener != null) {
			synchronized (devices) {
				for (Device device : devices.values()) {
					if (DeviceMatcher.deviceIsMatched(device, filters)) {
						discoveryListener.onDeviceLost(device);
					}
				}
				
				devices.clear();
			}
		}
		
		started = false;
	}

	/**
	 * start discover with the given filters
	 * @throws UpnpException 
	 */
	public synchronized void discover(List<Urn> filters, UpnpScanner.Listener listener) throws UpnpException {
		Log.d(TAG, "discover");
		
		// If started, the searcher begins at once; before start only the settings are stored. A
		// second call while searching gets the searcher's INVALID_OPERATION exception.
		this.filters = filters;
		this.discoveryListener = listener;
		this.discover = true;
		
		discoverIfNecessary();
	}
	
	/**
	 * start discover if the searcher has been created
	 * @throws UpnpException 
	 */
	private void discoverIfNecessary() throws UpnpException {
		Log.d(TAG, "discoverIfNecessary");
		
		if (searcher == null) {
			Log.d(TAG, "searcher is null");
			return;
		}
		
		if (discover) {
			List<String> targets	= new ArrayList<String>();
			for (Urn t : filters) {
				Log.d(TAG, "filter: " + t.toString());
				targets.add(t.toString());
		    }
			// An empty filter list falls back to the root-device target, e.g. filters [] gives
			// targets ["upnp:rootdevice"].
			if (targets.size() == 0) {
				targets.add("upnp:rootdevice");
			}
			searcher.start(targets, this);
		}
	}
	
	/**
	 * stop discover, and clear all discovered devices
	 * @throws UpnpException 
	 */
	public synchronized void stopDiscovery() throws UpnpException {
		Log.d(TAG, "stopDiscovery");
		
		// Clearing the flag even while stopped keeps the next start from resuming discovery;
		// filters are only reset when a searcher exists.
		this.discover = false;

		if (searcher != null) {
			searcher.stop();
			synchronized (devices) {
				devices.clear();
			}
			filters	= null;
		}
	}
	
	/**
	 * test if a device registered
	 * @throws UpnpException 
	 */
	public synchronized boolean isRegistered(Device device) throws UpnpException	{
		if (registrar == null) {
			Log.d(TAG, "registrar is null");
			return false;
		}
		
		// Only the root-device object is checked, not the UUID, device or service objects.
		return registrar.isRegistered(UpnpObjectCreator.createRootDevice(device));
	}
	
	/**
	 * register a device
	 * @throws UpnpException 
	 */
	public synchronized void register(Device device) throws UpnpException {
		Log.d(TAG, "register");
		
		// Stored first, so a device registered before start is published later; a repeated device
		// id replaces the earlier entry.
		registered.put(device.getDeviceId(), device);
		
		if (started) {
			// Each device is advertised as a root device, its UUID, its device type and one object
			// per service; unregister withdraws the same set.
			registrar.register(UpnpObjectCreator.createRootDevice(device));
			registrar.register(UpnpObjectCreator.createDeviceUuid(device));
			registrar.register(UpnpObjectCreator.createUpnpDevice(device));
			for (Service service : device.getServices().values()) {
				registrar.register(UpnpObjectCreator.createUpnpService(service));
			}
		}
		
		Log.d(TAG, "register ok");
	}
	
	/**
	 * publish all registered devices
	 * @throws UpnpException 
	 */
	private void registerIfNecessary() throws UpnpException {
		// Called only from start, after the registrar exists, so started is not checked here.
		Log.d(TAG, "registerIfNecessary: " + registered.size());
		
		for (Device device : registered.values()) {
			registrar.register(UpnpObjectCreator.createRootDevice(device));
			registrar.register(UpnpObjectCreator.createDeviceUuid(device));
			registrar.register(UpnpObjectCreator.createUpnpDevice(device));
			for (Service service : device.getServices().values()) {
				registrar.register(UpnpObjectCreator.createUpnpService(service));
			}
		}
	}

	/**
	 * unregister a device
	 * @throws UpnpException 
	 */
	public synchronized void unregister(Device device) throws UpnpException {
		Log.d(TAG, "unregister");
		
		registered.remove(device.getDeviceId());
		
		if (started) {
			registrar.unregister(UpnpObjectCreator.createRootDevice(device));
			registrar.unregister(UpnpObjectCreator.createDeviceUuid(device));
			registrar.unregister(UpnpObjectCreator.createUpnpDevice(device));
			for (Service service : device.getServices().values()) {
				registrar.unregister(UpnpObjectCreator.createUpnpService(service));
			}
		}
		
		Log.d(TAG, "unregister ok");
	}
	
	
	@Override
	public void onHttpRequest(InetSocketAddress remoteAddress, HttpRequest request) {
		// This method is not synchronized, so the fields are copied into locals; stop may null
		// them on another thread, and requests arriving then are dropped.
		UpnpLanSearcher searcher	= this.searcher;
		UpnpLanRegistrar registrar	= this.registrar;
		if (searcher == null || registrar == null) {
			return;
		}
		// NTS values other than ssdp:alive and ssdp:byebye, and methods other than NOTIFY and
		// M-SEARCH, are ignored.
		if (HttpMethodEx.NOTIFY.compareTo(request.getMethod()) == 0) {
			String nts	= request.headers().get("NTS");
			if (nts != null) {
				if ("ssdp:alive".equalsIgnoreCase(nts)) {
					searcher.processAliveMessage(remoteAddress, request);
				} else if ("ssdp:byebye".equalsIgnoreCase(nts)) {
					searcher.processByebyeMessage(remoteAddress, request);
				}
			}
		} else if (HttpMethodEx.MSEARCH.compareTo(request.getMethod()) == 0) {
			registrar.processMsearchRequest(remoteAddress, request);
		}
	}

	@Override
	public void onDeviceFound(UpnplanDeviceSummary rootdevice) {
		// Only the duplicate check holds the lock; building the Device from its location runs
		// outside it.
		synchronized (devices) {
			if (devices.containsKey(rootdevice.getUuid())) {
				Log.d(TAG, "device already exist!");
				return;
			}
		}
		
		Device device = UpnpLanDeviceFactory.create(rootdevice.getLocation());
		if (device == null) {
			Log.d(TAG, "UpnpDeviceFactory.create failed!");
		} else {
			synchronized (devices) {
				devices.put(rootdevice.getUuid(), device);
			}
			
			// Every built device is stored, but only matching ones are reported; onDeviceLost
			// applies the same test, so lost events are only sent for devices that were reported.
			if (DeviceMatcher.deviceIsMatched(device, filters)) {
				discoveryListener.onDeviceFound(device);
			}
		}
	}

	@Override
	public void onDeviceLost(UpnplanDeviceSummary rootdevice) {
		synchronized (devices) {
			Device device = devices.get(rootdevice.getUuid());
			if (device == null) {
				Log.d(TAG, "device not exist!");
			} else {
				devices.remove(rootdevice.getUuid());
				
				if (DeviceMatcher.deviceIsMatched(device, filters)) {
					discoveryListener.onDeviceLost(device);
				}
			}
		}
	}

	/**
	 * Service-level events are only logged.
	 */
	@Override
	public void onServiceAvailable(UpnplanServiceSummary service) {
		Log.d(TAG, "onServiceAvailable: NOT IMPLEMENTED");
	}

	@Override
	public void onServiceUnavailable(UpnplanServiceSummary service) {
		Log.d(TAG, "onServiceUnavailable: NOT IMPLEMENTED");
	}
}
