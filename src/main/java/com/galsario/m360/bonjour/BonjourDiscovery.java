/*
 * Defines the shared base for finding AirPlay and RAOP services on the local network. Subclasses
 * implement start and stop, and call the protected notify methods as services resolve or
 * disappear. Those methods forward each event to one registered Listener and log any exception it
 * throws, so a failing callback never propagates back into the subclass. The two nested info
 * classes are public-field holders that subclasses fill before notifying. Their constant masks are
 * OR-ed into the bit-set fields as TXT values are read.
 */
package com.galsario.m360.bonjour;

import android.content.Context;

import java.net.InetAddress;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BonjourDiscovery {
	private final Logger logger = LoggerFactory.getLogger("ST-M360");
	
	/**
	 * Single listener slot: setting a new one replaces the old, and null silences every
	 * notification because each notify method checks for it.
	 */
	private Listener listener;
	
	/**
	 * The context is accepted but not kept here; NsdDiscovery reads it in its own constructor.
	 */
	public BonjourDiscovery(Context context) {
		super();
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * Runs on the caller's thread; an exception from the listener is logged and swallowed.
	 */
	protected void notifyAirPlayDevice(AirPlayDeviceInfo deviceInfo) {
		try {
			if(listener!=null)
				listener.onAirPlayDevice(deviceInfo);
		} 
		catch (Exception e) { logger.error("Failed to notify listener\n", e); }
	}
	
	protected void notifyRaopDevice(RaopDeviceInfo deviceInfo) {
		try {
			if(listener!=null)
				listener.onRaopDevice(deviceInfo);
		} 
		catch (Exception e) { logger.error("Failed to notify listener\n", e); }
	}
	
	/**
	 * RAOP subclasses strip the id@ prefix before calling, so the lost name matches the name sent
	 * when the device was resolved.
	 */
	protected void notifyServiceLost(String name, String type) {
		try {
			if(listener!=null)
				listener.onServiceLost(name, type);
		} 
		catch (Exception e) { logger.error("Failed to notify listener\n", e); }		
	}
	
	/**
	 * Splits a bare 12-character id into upper-case pairs joined by colons, e.g. "a1b2c3d4e5f6"
	 * becomes "A1:B2:C3:D4:E5:F6". Null, any other length, or a string already holding ':' is
	 * returned unchanged, so formatting twice gives the same result. Characters are not checked to
	 * be hex.
	 */
	protected String formatMacAddress(String mac) {
		if(mac==null || mac.length()!=12 || mac.indexOf(':')!=-1)
			return mac;
		return String.format(Locale.US, "%s:%s:%s:%s:%s:%s", 
	            mac.substring(0,2), mac.substring(2,4), mac.substring(4,6),
	            mac.substring(6,8), mac.substring(8,10), mac.substring(10,12))
	            .toUpperCase(Locale.US);
	}
	
	public abstract void stop();
	
	/**
	 * JmdnsDiscovery binds to this address; NsdDiscovery ignores it.
	 */
	public abstract void start(InetAddress addr);
	
	public static interface Listener {
		void onAirPlayDevice(AirPlayDeviceInfo deviceInfo);
		void onRaopDevice(RaopDeviceInfo deviceInfo);
		void onServiceLost(String name, String type);
	}
		
	/**
	 * Filled when an _airplay._tcp service resolves; features holds the hex "features" TXT value
	 * as an int, tested against the FEATURE_ masks.
	 */
	public static class AirPlayDeviceInfo {
		public static final int FEATURE_1 = 0x1;
		public static final int FEATURE_2 = 0x2;
		public static final int FEATURE_4 = 0x4;
		public static final int FEATURE_8 = 0x8;
		public static final int FEATURE_16 = 0x10;
		public static final int FEATURE_32 = 0x20;
		public static final int FEATURE_128 = 0x80;
		public static final int FEATURE_256 = 0x100;
		public static final int FEATURE_512 = 0x200;
		public static final int FEATURE_2048 = 0x800;
		public static final int FEATURE_4096 = 0x1000;
		public static final int FEATURE_8192 = 0x2000;
		
		public String name;
		public String type;
		public InetAddress address;
		public int port;
		public String deviceId;
		public int features;
		public boolean auth;
		
		@Override
		public String toString() {
			// address must be non-null, since getHostAddress is called on it directly.
			return new StringBuffer()
			.append("<").append(Integer.toHexString(this.hashCode()))
			.append(" name:"+name)
			.append(" type:"+type)
			.append(" address:"+address.getHostAddress())
			.append(" port:"+port)
			.append(" deviceId:"+deviceId)
			.append(" features:0x"+Integer.toHexString(features))
			.append(" auth:"+auth)
			.append(">")
			.toString();
		}
	}
	
	/**
	 * Filled when a _raop._tcp service resolves; encryption, meta and codec are bit sets with one
	 * mask set per digit found in the et, md and cn TXT values.
	 */
	public static class RaopDeviceInfo {
		public static final int ENCRYPTION_FLAG_1 = 0x1;
		public static final int ENCRYPTION_FLAG_2 = 0x2;
		public static final int ENCRYPTION_FLAG_4 = 0x4;
		public static final int ENCRYPTION_FLAG_8 = 0x8;
		public static final int ENCRYPTION_FLAG_16 = 0x10;
		
		public static final int META_FLAG_1 = 0x1;
		public static final int META_FLAG_2 = 0x2;
		public static final int META_FLAG_4 = 0x4;
		
		public static final int CODEC_FLAG_1 = 0x1;
		public static final int CODEC_FLAG_2 = 0x2;
		public static final int CODEC_FLAG_4 = 0x4;
		public static final int CODEC_FLAG_8 = 0x8;
		
		public String name;
		public String type;
		public InetAddress address;
		public int port;
		public String deviceId;
		// Defaults used when the TXT record omits ch, sr or ss, or is not read.
		public int sampleRate = 48000;
		public int sampleSize = 16;
		public int encryption;
		public int channel = 2;
		public int codec;
		public boolean udp;
		public int meta;
		public boolean auth;
		
		@Override
		public String toString() {
			return new StringBuffer()
			.append("<").append(Integer.toHexString(this.hashCode()))
			.append(" name:"+name)
			.append(" type:"+type)
			.append(" address:"+address.getHostAddress())
			.append(" port:"+port)
			.append(" deviceId:"+deviceId)
			.append(" sampleRate:"+sampleRate)
			.append(" sampleSize:"+sampleSize)
			.append(" encryption:"+encryption)
			.append(" channel:"+channel)
			.append(" codec:"+codec)
			.append(" meta:"+meta)
			.append(" udp:"+udp)
			.append(" auth:"+auth)
			.append(">")
			.toString();
		}
	}
}
