/*
 * Builds the unauthenticated POST to device that registers this device, sending its unique id, the
 * API key as name, platform as android/ plus the OS release, and the first 12 characters of
 * ANDROID_ID as macaddr.
 */
package com.galsario.fulong.request;

import android.provider.Settings;

import com.galsario.fulong.FulongSession;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

public class InitDeviceRequest extends ApiRequest {
	
	public InitDeviceRequest(FulongSession session) {
		super(session);
		this.setRequestName("init_dev");
		setMethod(HttpMethod.POST);
		setAppendPath("device");
		setAuthRequired(false);
		
		String androidId = Settings.Secure.getString(
				session.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		addFormParam("dev_uuid", session.getUniqueId());
		addFormParam("name", session.getApiKey());
		addFormParam("platform", String.format("android/%s",
				session.getOsVersion()));
		addFormParam("macaddr", androidId.substring(0, 12));
	}

}
