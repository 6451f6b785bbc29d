/*
 * Holds per-session client state: credentials with a cached Basic authorization value, API key,
 * client id and secret, session token, the device id and OS version captured at construction,
 * branding, and the server protocol, host and port split out of one host string. Request classes
 * read it when building calls; InitDeviceRequest, for instance, pulls the unique id, API key and
 * OS version from it. The username and password setters drop both cached auth strings so they are
 * rebuilt from the new values, and setAuthOverride reads the current username, so set the username
 * first. Most getters assert their field is set, which only throws when the runtime has Java
 * assertions enabled.
 */
package com.galsario.fulong;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galsario.fulong.json.FulongCommandJson;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Base information about a session.
 */
public class FulongSession {
	private final static String TAG = "ST-Fulong";
	private final static boolean LOGGING_ENABLED = true;
	private final static boolean ASSERTIONS_ENABLED = true;

	// Branding
	private AppEdition   edition;
	private String       displayName;

	// Invariants (kinda)
	private final Context context;
	private  String username;
	private  String password;
	private String apiKey;
	private  boolean      debugEnabled   = false;
	private boolean secure = false;
	private String clientId;
	private String clientSecret;

	// Conditional invariants
	private String authorization;
	private String authOverride;
	private String sessionToken;

	// Info for generation
	private  String uniqueId;
	private  String osVersion;
	private  ProductType  productType;
	private  LicenseType  licenseType;

	// Protocol
	private  String protocol;
	private  String host;
	private  int    port           = 0;
	private  FulongCommandJson commandJson;

	/**
	 * Single-bit values, so several capabilities can be OR-ed into one int and tested with AND.
	 */
	public static class CapabilityFlags {
		public static final int NONE = 0;
		public static final int CAP_1 = 1;
		public static final int CAP_2 = 2;
		public static final int CAP_4 = 4;
		public static final int CAP_8 = 8;
		public static final int CAP_32 = 32;
		public static final int CAP_64 = 64;
		public static final int CAP_128 = 128;
		public static final int CAP_256 = 256;
		public static final int CAP_512 = 512;
		public static final int CAP_1024 = 1024;
		public static final int CAP_2048 = 2048;
		public static final int CAP_4096 = 4096;
	}

	/**
	 * Session flags
	 */
	public static class SessionFlags {
		/**
		 * NONE is zero so an empty set needs no bits; the other values are single bits meant to be
		 * OR-ed together.
		 */
		public static final int NONE 	= 0;
		public static final int FLAG_1 	= 0x1;
		public static final int FLAG_2 	= 0x2;
		public static final int FLAG_4	= 0x4;
		public static final int FLAG_8	= 0x8;
		public static final int FLAG_16 = 0x10;
	}

	/**
	 * Platform values.
	 */
	public enum Platform {
		UNDEFINED,
		IOS,
		ANDROID,
		WINDOWS,
		MAC_OSX,
		BLACK_BERRY,
		LINUX,
		CHROME
	}

	/**
	 * ProductType values.
	 */
	public enum ProductType {
		STP,
		STB,
		STE,
		STA,
		STV,
		STL,
		WB2,
		STG_RMC,
		GH360,
		SOS
	}

	/**
	 * AppEdition values.
	 */
	public enum AppEdition {
		galsario2,
		business;
	}

	/**
	 * LicenseType
	 */
	public enum LicenseType {
		SRC,
		SRS,
		SMC,
		SMX
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Interface to the common shared preferences.
	 */
	public  final SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Captures the OS release string and derives uniqueId; every other field starts unset and must
	 * be filled through its setter.
	 */
	public FulongSession(Context context) {
		// Save the context
		this.context = context;

		// Platform related info
		osVersion = Build.VERSION.RELEASE;

		// Calculate UniqueID from the android ID
		try {
			// uniqueId is the lowercase hex MD5 digest of the device's ANDROID_ID, 16 bytes giving
			// 32 characters; %02x prints a negative byte unsigned, so -1 becomes ff and every byte
			// takes exactly two characters.
			MessageDigest crypt = MessageDigest.getInstance("MD5");
	        crypt.update(Settings.Secure.getString(context.getContentResolver(),
	                Settings.Secure.ANDROID_ID).getBytes());
	        byte[] digest = crypt.digest();
	        StringBuffer sb = new StringBuffer();
	        for (int idx = 0; idx < digest.length; ++idx) {
				sb.append(String.format(Locale.US, "%02x", digest[idx]));
	        }
			uniqueId = sb.toString();
		} catch(Exception ex) {
			Log.e(FulongSession.TAG, "Generate uniqueId failed", ex);
		}
	}

	/**
	 * Get the HTTP Authorization header for the session.
	 *
	 * @return String
	 */
	public String getAuthorization() {
		// Built lazily and cached; username a and password b give the bytes of a:b, Base64 YTpi,
		// with NO_WRAP keeping it on one line for a header.
		if (authorization == null) {
			authorization = Base64.encodeToString(
					(username + ":" + password).getBytes(), Base64.NO_WRAP);
		}
		return authorization;
	}

	/**
	 * Set an override to the password.  An empty password clears
	 * the override.
	 */
	public void setAuthOverride(String password) {
		// Cleared first so a null or empty password leaves no earlier override behind.
		authOverride = null;
		if (TextUtils.isEmpty(password) == false) {
			authOverride = Base64.encodeToString(
					(username + ":" + password).getBytes(), Base64.NO_WRAP);
		}
	}

	/**
	 * Get the auth override, or null if no override password was set.
	 *
	 * @return String
	 */
	public String getAuthOverride() {
		return authOverride;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setUsername(String username) {
		// Both cached strings embed the username, so they are reset here; authorization is rebuilt
		// on next use, but the override is not and must be set again.
		authorization = null;
		authOverride = null;
		this.username = username;
	}

	public void setPassword(String password) {
		authorization = null;
		authOverride = null;
		this.password = password;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		// A Java assert only throws when assertions are enabled at run time; otherwise a null key
		// is returned as is.
		if (ASSERTIONS_ENABLED) {
			assert(apiKey != null);
		}
		return apiKey;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getSessionToken() {
		if (ASSERTIONS_ENABLED) {
			assert(sessionToken != null);
		}
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public String getUniqueId() {
		if (ASSERTIONS_ENABLED) {
			assert(uniqueId != null);
		}
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getOsVersion() {
		if (ASSERTIONS_ENABLED) {
			assert(osVersion != null);
		}
		return osVersion;
	}

	public String getDisplayName() {
		// An explicit name wins, then the product type's enum name, and an empty string when
		// neither is set.
		if (this.displayName != null) {
			return this.displayName;
		}
		return (productType != null) ? productType.toString() : "";
	}

	public void setProductType(ProductType productType) {
		this.productType = productType;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getProductTypeName() {
		if (ASSERTIONS_ENABLED) {
			assert(this.edition != null);
		}
		// Returns the edition's enum name, for example galsario2.
		return this.edition.toString();
	}

	public void setEdition(AppEdition edition) {
		this.edition = edition;
	}

	public String getLicenseTypeName() {
		if (ASSERTIONS_ENABLED) {
			assert(this.licenseType != null);
		}
		return this.licenseType.toString();
	}

	public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public String getHost() {
		if (ASSERTIONS_ENABLED) {
			assert(host != null);
		}
		return host;
	}

	public int getPort() {
		if (ASSERTIONS_ENABLED) {
			assert(port != 0);
		}
		return port;
	}

	public String getProtocol() {
		if (ASSERTIONS_ENABLED) {
			assert(protocol != null);
		}
		return protocol;
	}

	public void setHost(String host) {
		// The raw argument is stored first, so if parsing fails the field keeps the unparsed text
		// while protocol and port keep their earlier values; null skips parsing entirely.
		this.host = host;
		if (host != null) {
			try {
				if (host.startsWith("http://") == false
						&& host.startsWith("https://") == false) {
					host = "https://" + host;
				}
				URL urlInfo = new URL(host);
				protocol = urlInfo.getProtocol();
				this.host = urlInfo.getHost();

				// Figure out the port from the protocol
				int port = urlInfo.getPort();
				// URL.getPort returns -1 when no port is written, so the scheme's default applies:
				// 80 for http and 443 for anything else.
				if (port <= 0 || port > 65535) {
					if (protocol.equalsIgnoreCase("http")) {
						port = 80;
					} else {
						port = 443;
					}
				}
				this.port = port;
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setCommandJson(FulongCommandJson commandJson) {
		this.commandJson = commandJson;
	}

	public FulongCommandJson getCommandJson() {
		return commandJson;
	}
}
