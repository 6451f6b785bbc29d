package com.galsario.fulong.request;

import com.galsario.fulong.FulongSession;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateTokenRequest extends ApiRequest {

	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;

	public static final int STATUS_0 = 0;
	public static final int STATUS_1 = 1;
	
	/**
	 * Update Token Request, starting now
	 * 
	 * @param session
	 * @param token
	 * @param kind
	 * @param status
	 * @param name
	 * @param desc
	 * @param duration
	 */
	public UpdateTokenRequest(FulongSession session, String token, int kind,
			int status, String name, String desc, int duration) {
		// The start time is the moment this request is constructed.
		this(session, token, kind, status, name, desc, new Date(), duration);

	}

	/**
	 * Update Token Request
	 * 
	 * @param session 
	 * @param token
	 * @param kind
	 * @param status
	 * @param name
	 * @param desc
	 * @param startTime
	 * @param duration
	 */
	private UpdateTokenRequest(FulongSession session, String token, int kind,
			int status, String name, String desc, Date startTime, int duration) {
		super(session);
		setRequestId(34);
		this.setRequestName("update_token");

		this.setAppendPath("service");
		setMethod(HttpMethod.PUT);
		setAuthRequired(true);

		addFormParam("token", token);
		addFormParam("kind", Integer.toString(kind));
		addFormParam("status", Integer.toString(status));
		addFormParam("name", name);
		addFormParam("desc", desc);
		// The format has no zone and uses the device's default time zone, with HH as 24-hour time.
		// A new instance per request avoids sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		addFormParam("start_time", fmt.format(startTime));
		addFormParam("duration", Integer.toString(duration));
		
		// The PUT body is sent form-encoded, matching the addFormParam fields above.
		setContentType(CONTENT_TYPE_FORM);
	}
}
