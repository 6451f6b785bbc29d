/*
 * Implements discovery on a JmDNS instance bound to the address given to start. Opening, browsing
 * and closing each run on a new thread that synchronizes on this object and coordinates through
 * the state field with wait and notifyAll, so callers of start and stop never block on network
 * setup. An open issued after a close waits until that close has set the state back to CLOSED. Two
 * ServiceListeners turn JmDNS events into base-class notifications: serviceAdded requests
 * resolution, serviceResolved reads TXT properties into an info object, and serviceRemoved reports
 * the loss.
 */
package com.galsario.m360.bonjour;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Locale;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bonjour discovery based on JmDNS.
 */
public class JmdnsDiscovery extends BonjourDiscovery {
	
	private final Logger logger = LoggerFactory.getLogger("ST-M360");
	
	/**
	 * Address the current instance was created for; start compares against it to decide whether to
	 * recreate.
	 */
	private InetAddress address = null;
	private JmDNS jmdns;
	private ServiceListener airPlayListener = new ServiceListener() {
		@Override public void serviceRemoved(final ServiceEvent event) {
			notifyServiceLost(event.getName(), event.getType());
		}
		@Override public void serviceResolved(final ServiceEvent event) {
			ServiceInfo serviceInfo = event.getInfo();
			
			AirPlayDeviceInfo deviceInfo = new AirPlayDeviceInfo();
			deviceInfo.name = serviceInfo.getName();
			deviceInfo.type = serviceInfo.getType();
			// Only the first address of the resolved service is reported.
			deviceInfo.address = serviceInfo.getInetAddresses()[0];
			deviceInfo.port = serviceInfo.getPort();
			// These values stand when the TXT record has no deviceid, features or pw key.
			deviceInfo.deviceId = "";
			deviceInfo.features = 0;
			deviceInfo.auth = false;
			
			Enumeration<String> keys = serviceInfo.getPropertyNames();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement();
				// Keys match regardless of case, and each is tested separately, so all wanted
				// properties are read in one pass.
				if(key.equalsIgnoreCase("deviceid")) {
		            deviceInfo.deviceId = serviceInfo.getPropertyString(key).toUpperCase(Locale.US);
		        }
		        if(key.equalsIgnoreCase("features")) {
		            // Accepts an optional "0x" prefix and keeps only the part before a comma, e.g.
		            // "0x1F,0x2" becomes "1F" and features 31. A value above 7FFFFFFF makes
		            // parseInt throw, which is logged and leaves features 0.
		            try {
		            	String sfeatures = serviceInfo.getPropertyString(key);
		            	if(sfeatures!=null && sfeatures.startsWith("0x"))
		            		sfeatures = sfeatures.substring(2);
		            	if(sfeatures!=null && sfeatures.indexOf(",")>0)
		            		sfeatures = sfeatures.substring(0, sfeatures.indexOf(","));
		                deviceInfo.features = Integer.parseInt(sfeatures, 16);
		            }
		            catch(Exception e) { logger.warn("Failed to parse property {}", e.toString()); }
		        }
		        // auth is true only when pw equals "yes" in any case; any other value leaves it
		        // false.
		        if(key.equalsIgnoreCase("pw")) {
		        	deviceInfo.auth = "yes".equalsIgnoreCase(serviceInfo.getPropertyString(key));
		        }
			}
			notifyAirPlayDevice(deviceInfo);		
		}	
		
		// A newly seen service carries no details yet; requesting its info makes JmDNS deliver
		// serviceResolved for it later.
		@Override public void serviceAdded(ServiceEvent event) {
			event.getDNS().requestServiceInfo(event.getType(), event.getName(), true);
		}
	};
	
	/**
	 * RAOP service names have the form id@name: the part after @ is reported as the name and the
	 * part before becomes the device id.
	 */
	private ServiceListener raopListener = new ServiceListener() {
		@Override public void serviceRemoved(final ServiceEvent event) {
			// Uses the same name split as serviceResolved, so listeners can match the loss to the
			// device they were given.
			String[] parts = event.getName().split("@");
			String name = (parts.length>1)?parts[1]:event.getName();
			notifyServiceLost(name, event.getType());
		}
		@Override public void serviceResolved(final ServiceEvent event) {
			ServiceInfo serviceInfo = event.getInfo();
			
			RaopDeviceInfo deviceInfo = new RaopDeviceInfo();
			deviceInfo.type = serviceInfo.getType();
			deviceInfo.address = serviceInfo.getInetAddresses()[0];
			deviceInfo.port = serviceInfo.getPort();
			deviceInfo.auth = false;

		    // The flag sets start empty and gain bits as cn, et and md are read.
		    deviceInfo.codec = 0; 
		    deviceInfo.encryption = 0; 
		    deviceInfo.udp = false; 
			
			String serviceName = serviceInfo.getName();
			// E.g. "A1B2C3D4E5F6@Kitchen" gives name "Kitchen" and deviceId "A1:B2:C3:D4:E5:F6"; a
			// name without @ is used whole, with an empty id.
			String[] hostname = serviceName.split("@");
			if(hostname.length>1) {
				deviceInfo.name = hostname[1];
				deviceInfo.deviceId = formatMacAddress(hostname[0]);
			}
			else {
				deviceInfo.name = serviceName;
				deviceInfo.deviceId = "";
			}
			
			Enumeration<String> keys = serviceInfo.getPropertyNames();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = serviceInfo.getPropertyString(key);

				// An unparseable ch, sr or ss value is logged and leaves the field default in
				// place.
				if(key.equalsIgnoreCase("ch")) {
					try { deviceInfo.channel = Integer.parseInt(value); }
					catch(Exception e) { logger.warn("Failed to parse channel {}", e.toString()); }
				}
				if(key.equalsIgnoreCase("sr")) {
					try { deviceInfo.sampleRate = Integer.parseInt(value); }
					catch(Exception e) { logger.warn("Failed to parse sampleRate {}", e.toString()); }						
				}
				if(key.equalsIgnoreCase("ss")) {
					try { deviceInfo.sampleSize = Integer.parseInt(value); }
					catch(Exception e) { logger.warn("Failed to parse sampleSize {}", e.toString()); }		
				}
				// Each digit found anywhere in the value sets one flag, so "0,1" gives
				// CODEC_FLAG_1 | CODEC_FLAG_2 = 3; the test is per character, not per list item.
				if(key.equalsIgnoreCase("cn")) {
					try { 
						if(value.indexOf("0")!=-1) deviceInfo.codec |= RaopDeviceInfo.CODEC_FLAG_1;
						if(value.indexOf("1")!=-1) deviceInfo.codec |= RaopDeviceInfo.CODEC_FLAG_2;
						if(value.indexOf("2")!=-1) deviceInfo.codec |= RaopDeviceInfo.CODEC_FLAG_4;
						if(value.indexOf("3")!=-1) deviceInfo.codec |= RaopDeviceInfo.CODEC_FLAG_8;
					}
					catch(Exception e) { logger.warn("Failed to parse codec {}", e.toString()); }		
				}
				// Digit 2 has no flag here; the five masks map to digits 0, 1, 3, 4 and 5.
				if(key.equalsIgnoreCase("et")) {
					try { 
						if(value.indexOf("0")!=-1) deviceInfo.encryption |= RaopDeviceInfo.ENCRYPTION_FLAG_1;
						if(value.indexOf("1")!=-1) deviceInfo.encryption |= RaopDeviceInfo.ENCRYPTION_FLAG_2;
						if(value.indexOf("3")!=-1) deviceInfo.encryption |= RaopDeviceInfo.ENCRYPTION_FLAG_4;
						if(value.indexOf("4")!=-1) deviceInfo.encryption |= RaopDeviceInfo.ENCRYPTION_FLAG_8;
						if(value.indexOf("5")!=-1) deviceInfo.encryption |= RaopDeviceInfo.ENCRYPTION_FLAG_16;
					}
					catch(Exception e) { logger.warn("Failed to parse encryption {}", e.toString()); }		
				}
				if(key.equalsIgnoreCase("md")) {
					try { 
						if(value.indexOf("0")!=-1) deviceInfo.meta |= RaopDeviceInfo.META_FLAG_1;
						if(value.indexOf("1")!=-1) deviceInfo.meta |= RaopDeviceInfo.META_FLAG_2;
						if(value.indexOf("2")!=-1) deviceInfo.meta |= RaopDeviceInfo.META_FLAG_4;
					}
					catch(Exception e) { logger.warn("Failed to parse meta {}", e.toString()); }		
				}
				// udp is true only when the whole value equals "UDP" in any case, so a value such
				// as "TCP,UDP" leaves it false.
				if(key.equalsIgnoreCase("tp")) {
					try { deviceInfo.udp = "UDP".equalsIgnoreCase(value); }
					catch(Exception e) { logger.warn("Failed to parse transport {}", e.toString()); }		
				}
				if(key.equalsIgnoreCase("pw")) {
					deviceInfo.auth = "yes".equalsIgnoreCase(serviceInfo.getPropertyString(key));
				}
			}
			notifyRaopDevice(deviceInfo);
		}	
		
		@Override public void serviceAdded(final ServiceEvent event) {
			event.getDNS().requestServiceInfo(event.getType(), event.getName(), true);
		}
	};	
	
	/**
	 * Closes only an instance bound to a different address; with the same address, openJmdns does
	 * nothing because an instance exists and no close is pending. Browsing then asks again for the
	 * details of services already known. On the first call address is null, so nothing is closed.
	 */
	@Override public void start(InetAddress addr) {
		logger.trace("addr:{}", addr);
		if(jmdns!=null && address!=null && !address.equals(addr))
			closeJmdns();
		
		address = addr;
		openJmdns();
		browseServices();
	}
	
	@Override public void stop() {
		logger.trace("");
		closeJmdns();
	}

	/**
	 * OPENING and CLOSING mark work in progress on a background thread; waiters loop until they
	 * see the state they need.
	 */
	private enum JmdnsState { 
		CLOSED, 
		OPENING, 
		OPENED, 
		CLOSING 
	}
	
	/**
	 * Guarded by this object's monitor together with jmdns; the background threads call notifyAll
	 * after each change.
	 */
	private JmdnsState state = JmdnsState.CLOSED;
	
	public JmdnsDiscovery(Context context) {
		super(context);
	}
	
	/**
	 * The new thread waits until the state is CLOSED, so when a close is pending it runs only
	 * after the close thread has finished with the old instance. If create throws, the state goes
	 * back to CLOSED.
	 */
	private synchronized void openJmdns() {
		// An instance that a pending close is about to clear does not count as open.
		if(jmdns == null || state == JmdnsState.CLOSING) {
			logger.trace("");
			new Thread(new Runnable() { @Override public void run() { synchronized (JmdnsDiscovery.this) {
				/* Make sure previous release Jmdns */
				while (state!=JmdnsState.CLOSED) {
					// wait releases the monitor, which lets the close thread enter and finish.
					try { logger.trace("Wait for last Bonjour close"); JmdnsDiscovery.this.wait(); } 
					catch (InterruptedException e) { logger.warn("Wait for Bonjour close interrupted {}", e.toString()); }
				}
				state = JmdnsState.OPENING;
				
				logger.trace("Create JmDNS with addr:{}", address);
				try {
					jmdns = JmDNS.create(address);
					// Both listeners are attached before OPENED is published, so a browse that
					// sees OPENED lists on an instance that already reports events.
					jmdns.addServiceListener("_airplay._tcp.local.", airPlayListener);
					jmdns.addServiceListener("_raop._tcp.local.", raopListener);
					state = JmdnsState.OPENED;
				} catch (IOException e) {
					e.printStackTrace();
					state = JmdnsState.CLOSED;
				}
				// Wakes browse threads and any open that is waiting, whether create succeeded or
				// failed.
				JmdnsDiscovery.this.notifyAll();
			} } }).start();
		}
	}
	
	/**
	 * Runs on its own thread, so start returns at once; the thread waits for open to produce an
	 * instance.
	 */
	private void browseServices() {
		logger.trace("");
		new Thread(new Runnable() { @Override public void run() { synchronized (JmdnsDiscovery.this) {
			/* Make sure Jmdns opened */
			while (true) {
				// The wait ends as soon as any instance exists, even one being closed; the check
				// below then lists only when the state is also OPENED.
				if(state==JmdnsState.OPENED || jmdns!=null) break;
				try { logger.trace("Wait for Bonjour creation"); JmdnsDiscovery.this.wait(); } 
				catch (InterruptedException e) { logger.warn("Wait for Bonjour creation interrupted {}", e.toString()); }
			}
			
			if(state==JmdnsState.OPENED && jmdns!=null) {
				logger.trace("List for airplay and raop services");
				// Asks for full details of every service already listed, so each one also reaches
				// serviceResolved.
				ServiceInfo[] airPlayServices = jmdns.list("_airplay._tcp.local.");
				if(airPlayServices!=null) {
					for(ServiceInfo i:airPlayServices) {
						jmdns.requestServiceInfo(i.getType(), i.getName(), true);
					}
				}
				ServiceInfo[] raopServices = jmdns.list("_raop._tcp.local.");
				if(raopServices!=null) {
					for(ServiceInfo i:raopServices) {
						jmdns.requestServiceInfo(i.getType(), i.getName(), true);
					}
				}
			}
		} } }).start();
	}
	
	/**
	 * Does nothing when there is no instance. Setting CLOSING under the lock makes a following
	 * openJmdns start a new open and wait for this close.
	 */
	private synchronized void closeJmdns() {
		if(jmdns!=null) {
			logger.trace("");
			// Set at once, so that an open that follows waits for this close.
			state = JmdnsState.CLOSING;
			new Thread(new Runnable() { @Override public void run() { synchronized (JmdnsDiscovery.this) {
				if(jmdns!=null) {
					jmdns.removeServiceListener("_airplay._tcp.local.", airPlayListener);
					jmdns.removeServiceListener("_raop._tcp.local.", raopListener);
					try {
						// jmdns is cleared only when close succeeds, but the state becomes CLOSED
						// either way, which releases any waiting open.
						jmdns.close();
						jmdns = null;
					} 
					catch (IOException e) { logger.warn("Close Bonjour failed", e); }
				}
				state = JmdnsState.CLOSED;
				JmdnsDiscovery.this.notifyAll();
			} } }).start();
		}
	}

}
