/*
 * Implements discovery with Android's NsdManager; the address given to start is not used. start
 * registers one discovery listener per service type. Found services are queued in pendingServices,
 * keyed by lower-cased name, and a HandlerThread resolves them one at a time while resolveListener
 * marks the resolve in flight. Each resolve ends in success, failure or a 15 second timeout
 * message. Each of these clears resolveListener, drops or keeps the entry, and posts MSG_RESOLVE
 * so the next queued service is taken. A device is reported only if its entry is still queued when
 * resolution succeeds, so a service lost in the meantime is never reported.
 */
package com.galsario.m360.bonjour;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class NsdDiscovery extends BonjourDiscovery {
	private final Logger logger = LoggerFactory.getLogger("ST-M360");
	
	private NsdManager nsdManager;
	private NsdManager.DiscoveryListener airPlayListener;
	private NsdManager.DiscoveryListener raopListener;
	/**
	 * Non-null while a resolve is in flight; read and written under the pendingServices lock by
	 * the handler and the resolve callbacks.
	 */
	private NsdManager.ResolveListener resolveListener;
	/**
	 * Insertion order makes the handler resolve the oldest entry first; finding a queued name
	 * again replaces its info but keeps its place.
	 */
	private LinkedHashMap<String, NsdServiceInfo> pendingServices;
	/**
	 * Volatile so every thread that posts messages sees the handler created in the constructor.
	 */
	private volatile Handler handler;
	
	/**
	 * A MSG_RESOLVE_TIMEOUT message carries the NsdServiceInfo being resolved as obj.
	 */
	private final static int MSG_RESOLVE = 1;
	private final static int MSG_RESOLVE_TIMEOUT = 2;
	
	public NsdDiscovery(Context context) {
		super(context);
		
		logger.trace("");
		
		this.nsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
		this.pendingServices = new LinkedHashMap<String, NsdServiceInfo>();
		
		/* Start background thread to handle service resolve */
		HandlerThread handlerThread = new HandlerThread("BonjourHandler");
		handlerThread.start();
		this.handler = new ResolveHandler(handlerThread.getLooper());
	}
	
	/**
	 * A listener field that is still set means discovery for that type is running, so repeated
	 * calls do not register twice. discoverServices throws IllegalArgumentException for a listener
	 * already in use; that is logged.
	 */
	@Override public void start(InetAddress addr) {
		logger.trace("addr:{}", addr);
		try {
			if(airPlayListener==null) {
				airPlayListener = new AirPlayDiscoveryListener();
				nsdManager.discoverServices("_airplay._tcp", NsdManager.PROTOCOL_DNS_SD, airPlayListener);
			}
			if(raopListener==null) {
				raopListener = new RaopDiscoveryListener();
				nsdManager.discoverServices("_raop._tcp", NsdManager.PROTOCOL_DNS_SD, raopListener);
			}
		}
		catch(IllegalArgumentException e) {
			logger.error("Failed to start discovery", e);
		}
	}
	
	/**
	 * Clearing the fields lets the next start register fresh listeners.
	 */
	@Override public void stop() {
		logger.trace("");
		try {
			if(airPlayListener!=null) {
				nsdManager.stopServiceDiscovery(airPlayListener);
				airPlayListener = null;
			}
			if(raopListener!=null) {
				nsdManager.stopServiceDiscovery(raopListener);
				raopListener = null;
			}
		}
		catch(IllegalArgumentException e) {
			logger.error("Failed to stop discovery", e);
		}
	}
	
	/**
	 * A MSG_RESOLVE is posted only if none is waiting; while a resolve is in flight the handler
	 * ignores it, and the resolve callbacks post the next one.
	 */
	private void enqueueService(NsdServiceInfo serviceInfo) {
		logger.trace("info:<{}>", serviceInfo);
		synchronized (pendingServices) {
			pendingServices.put(serviceInfo.getServiceName().toLowerCase(Locale.US), serviceInfo);
			if(!handler.hasMessages(MSG_RESOLVE))
				handler.sendEmptyMessage(MSG_RESOLVE);
		}
	}
	
	/**
	 * Once the entry is gone, a resolve still running for it will not notify, because the resolve
	 * callbacks report only when their own removal succeeds.
	 */
	private void removeService(NsdServiceInfo serviceInfo) {
		logger.trace("info:<{}>", serviceInfo);
		synchronized (pendingServices) {
			pendingServices.remove(serviceInfo.getServiceName().toLowerCase(Locale.US));
		}
	}
	
	/**
	 * Runs on the BonjourHandler thread, so resolves are started and timed out on one thread.
	 */
	private final class ResolveHandler extends Handler {
		public ResolveHandler(Looper looper) {
			super(looper);
		}
		
		@Override public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_RESOLVE: {
				synchronized (pendingServices) {
					if(resolveListener!=null)
						break; /* Resolve listener will queue up itself after success or failure */
					if(pendingServices.isEmpty())
						break; /* No more service */
					
					try {
						// Takes the oldest entry without removing it; it stays queued until
						// success, a timeout or a failure that drops it.
						NsdServiceInfo serviceInfo = pendingServices.values().iterator().next();
						if(serviceInfo!=null) {
							logger.debug("Resolving info:<{}>", serviceInfo);
							// The service type picks the resolve listener: a type containing
							// "raop" in any case gets RaopResolveListener, any other gets
							// AirPlayResolveListener.
							boolean isRaop = serviceInfo.getServiceType().toLowerCase(Locale.US).contains("raop");
							resolveListener = (isRaop)?(new RaopResolveListener()):(new AirPlayResolveListener());
							nsdManager.resolveService(serviceInfo, resolveListener);
							// Arms a 15 000 ms timeout carrying this service, so a resolve that
							// never calls back still frees the slot.
							sendMessageDelayed(obtainMessage(MSG_RESOLVE_TIMEOUT, serviceInfo), 15*1000);
						}
					}
					catch(Exception e) {
						logger.warn("Failed to get resolve item", e);
					}
				}
				break;
			}
			// Gives up on the service carried in obj: clears the in-flight marker, drops its entry
			// and moves on to the next.
			case MSG_RESOLVE_TIMEOUT: {
				synchronized (pendingServices) {
					logger.debug("Resolve timeout and try next");
					resolveListener = null;
					pendingServices.remove(((NsdServiceInfo)msg.obj).getServiceName().toLowerCase(Locale.US));
					sendEmptyMessage(MSG_RESOLVE);
				}
				break;
			}
			default:
				logger.warn("Unsupported event what:{} arg1:{} arg2:{}", msg.what, msg.arg1, msg.arg2);
			}
		}
	}

	private class AirPlayDiscoveryListener implements NsdManager.DiscoveryListener {
		@Override public void onDiscoveryStarted(String serviceType) {}
		@Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
			// The platform has already dropped this listener; clearing the field lets the next
			// start try again.
			airPlayListener = null;
		}
		/**
		 * Retries the stop with this same listener.
		 */
		@Override public void onStopDiscoveryFailed(String serviceType, int errorCode) { 
			nsdManager.stopServiceDiscovery(this);
		}
		@Override public void onDiscoveryStopped(String serviceType) {}
		@Override public void onServiceFound(NsdServiceInfo serviceInfo) {
			logger.trace("serviceInfo:<{}>", serviceInfo);
			enqueueService(serviceInfo);
		}
		/**
		 * The lost notice comes before the queued entry is dropped, so a device still being
		 * resolved is reported lost but never found.
		 */
		@Override public void onServiceLost(NsdServiceInfo serviceInfo) {
			logger.trace("serviceInfo:<{}>", serviceInfo);
			notifyServiceLost(serviceInfo.getServiceName(), serviceInfo.getServiceType());
			removeService(serviceInfo);
		}
	}
	
	private class AirPlayResolveListener implements NsdManager.ResolveListener {
		/**
		 * The in-flight marker is cleared first so the next MSG_RESOLVE can start a resolve.
		 */
		@Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
			logger.trace("serviceInfo:<{}> errorCode:{} this:{}", serviceInfo, errorCode, this);
			int delays = 0;
			synchronized (pendingServices) {
				resolveListener = null;
			}
			// FAILURE_ALREADY_ACTIVE and FAILURE_MAX_LIMIT keep the entry for a retry after 5000
			// ms; any other code drops the service and moves on at once.
			switch(errorCode) {
			case NsdManager.FAILURE_ALREADY_ACTIVE:
			case NsdManager.FAILURE_MAX_LIMIT:
				delays = 5000;
				break;
			case NsdManager.FAILURE_INTERNAL_ERROR:
			default:
				removeService(serviceInfo);
				break;
			}
			
			// Any pending timeout and resolve messages are replaced by this single, possibly
			// delayed, MSG_RESOLVE.
			handler.removeMessages(MSG_RESOLVE_TIMEOUT);
			handler.removeMessages(MSG_RESOLVE);
			handler.sendEmptyMessageDelayed(MSG_RESOLVE, delays);
		}
		@Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
			logger.trace("serviceInfo:<{}>", serviceInfo);
			
			AirPlayDeviceInfo deviceInfo = new AirPlayDeviceInfo();
			deviceInfo.name = serviceInfo.getServiceName();
			deviceInfo.type = serviceInfo.getServiceType();
			deviceInfo.address = serviceInfo.getHost();
			deviceInfo.port = serviceInfo.getPort();
			deviceInfo.deviceId = "";
			deviceInfo.auth = false;
			deviceInfo.features = 0;
			
			Map<String, byte[]> attributes = serviceInfo.getAttributes();
			
			// Attribute keys are looked up with exact lower-case strings; deviceId is kept as
			// sent, not upper-cased.
			byte[] bdeviceid = attributes.get("deviceid");
	        if(bdeviceid!=null) {
	        	try { deviceInfo.deviceId = new String(bdeviceid, "UTF-8"); }
	        	catch (UnsupportedEncodingException e) { e.printStackTrace(); }
	        }
	        
	        byte[] bpw = attributes.get("pw");
	        if(bpw!=null) {
	        	try { deviceInfo.auth = "yes".equalsIgnoreCase(new String(bpw, "UTF-8")); }
	        	catch (UnsupportedEncodingException e) { e.printStackTrace(); }
	        }
	        
	        // Same parsing as the JmDNS path: optional "0x", first comma-separated value, hex.
	        // Values above 7FFFFFFF throw NumberFormatException and leave features 0.
	        byte[] bfeatures = attributes.get("features");
	        if(bfeatures!=null) {
	        	try {
	        		String sfeatures = new String(bfeatures, "UTF-8");
	        		if(sfeatures!=null && sfeatures.startsWith("0x"))
	            		sfeatures = sfeatures.substring(2);
	        		if(sfeatures!=null && sfeatures.indexOf(",")>0)
	            		sfeatures = sfeatures.substring(0, sfeatures.indexOf(","));
	        		deviceInfo.features = Integer.parseInt(sfeatures, 16);
	        	}
	        	catch (UnsupportedEncodingException e) { e.printStackTrace(); }
	        	catch (NumberFormatException e) { e.printStackTrace(); }
	        }
			
			// Notifies only if this call removed the queued entry, so a service dropped by
			// onServiceLost or a timeout is not reported.
			synchronized (pendingServices) {
				resolveListener = null;
				if(pendingServices.remove(serviceInfo.getServiceName().toLowerCase(Locale.US))!=null)
					notifyAirPlayDevice(deviceInfo);
			}
			
			// Cancels this resolve's timeout and posts the next resolve unless one is already
			// waiting.
			handler.removeMessages(MSG_RESOLVE_TIMEOUT);
			if(!handler.hasMessages(MSG_RESOLVE))
				handler.sendEmptyMessage(MSG_RESOLVE);
		}
	}

	private class RaopDiscoveryListener implements NsdManager.DiscoveryListener {
		@Override public void onDiscoveryStarted(String serviceType) {}
		@Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
			raopListener = null;
		}
		@Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {
			nsdManager.stopServiceDiscovery(this);
		}
		@Override public void onDiscoveryStopped(String serviceType) {}
		@Override public void onServiceFound(NsdServiceInfo serviceInfo) {
			logger.trace("serviceInfo:<{}>", serviceInfo);
			enqueueService(serviceInfo);
		}
		@Override public void onServiceLost(NsdServiceInfo serviceInfo) {
			logger.trace("serviceInfo:<{}>", serviceInfo);
			// Strips the id@ prefix, so the lost name matches the name sent in notifyRaopDevice.
			String[] parts = serviceInfo.getServiceName().split("@");
			String name = (parts.length>1)?parts[1]:serviceInfo.getServiceName();
			notifyServiceLost(name, serviceInfo.getServiceType());
			removeService(serviceInfo);
		}
	}
	
	private class RaopResolveListener implements NsdManager.ResolveListener {
		/**
		 * Same retry rules as AirPlayResolveListener: busy or limit codes retry after 5000 ms, and
		 * others drop the service.
		 */
		@Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
			logger.trace("serviceInfo:<{}> errorCode:{} this:{}", serviceInfo, errorCode, this);
			int delays = 0;
			synchronized (pendingServices) {
				resolveListener = null;
			}
			switch(errorCode) {
			case NsdManager.FAILURE_ALREADY_ACTIVE:
			case NsdManager.FAILURE_MAX_LIMIT:
				delays = 5000;
				break;
			case NsdManager.FAILURE_INTERNAL_ERROR:
			default:
				removeService(serviceInfo);
				break;
			}
			
			handler.removeMessages(MSG_RESOLVE_TIMEOUT);
			handler.removeMessages(MSG_RESOLVE);
			handler.sendEmptyMessageDelayed(MSG_RESOLVE, delays);
		}
		@Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
			logger.trace("serviceInfo:<{}>", serviceInfo);
			
			RaopDeviceInfo deviceInfo = new RaopDeviceInfo();
			deviceInfo.type = serviceInfo.getServiceType();
			deviceInfo.address = serviceInfo.getHost();
			deviceInfo.port = serviceInfo.getPort();
			deviceInfo.auth = false;
			
			// Only the service name is used here. No attributes are read, so the audio fields
			// keep their defaults.
			String[] hostname = serviceInfo.getServiceName().split("@");
			// The id before @ goes through formatMacAddress, so a 12-character id gains colons and
			// upper case.
			if(hostname.length>1) {
				deviceInfo.name = hostname[1];
				deviceInfo.deviceId = formatMacAddress(hostname[0]);
			}
			else {
				deviceInfo.name = serviceInfo.getServiceName();
				deviceInfo.deviceId = "";
			}

			// As in the AirPlay path, the device is reported only if its queued entry still
			// exists.
			synchronized (pendingServices) {
				resolveListener = null;
				if(pendingServices.remove(serviceInfo.getServiceName().toLowerCase(Locale.US))!=null)
					notifyRaopDevice(deviceInfo);
			}
			
			handler.removeMessages(MSG_RESOLVE_TIMEOUT);
			if(!handler.hasMessages(MSG_RESOLVE))
				handler.sendEmptyMessage(MSG_RESOLVE);
		}
	}
}
