/*
 * Builds the authenticated POST to service that asks for a new token, sending category, mode, kind
 * and status as decimal strings along with the session's unique id.
 */
package com.galsario.fulong.request;

import com.galsario.fulong.FulongSession;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

public class NewTokenRequest extends ApiRequest {

	/**
	 * Named values for the category argument; the constructor accepts any int and sends it
	 * unchecked.
	 */
	public static final int CATEGORY_1 = 1;
	public static final int CATEGORY_2 = 2;
	public static final int CATEGORY_3 = 3;
	public static final int CATEGORY_4 = 4;
	public static final int CATEGORY_5 = 5;
	public static final int CATEGORY_6 = 6;
	public static final int CATEGORY_7 = 7;
	public static final int CATEGORY_8 = 8;

	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;

	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;

	public static final int STATUS_0 = 0;
	public static final int STATUS_1 = 1;
	
	/**
	 * Request a new token
	 * 
	 * @param session
	 * @param category
	 * @param mode
	 * @param kind
	 * @param status
	 * @param token
	 */
	public NewTokenRequest(FulongSession session, int category, int mode,
			int kind, int status, String token) {
		super(session);
		this.setRequestId(33);
		this.setRequestName("new_token");

		this.setMethod(HttpMethod.POST);
		this.setAppendPath("service");
		setAuthRequired(true);

		addFormParam("category", String.valueOf(category));
		addFormParam("mode", String.valueOf(mode));
		addFormParam("kind", String.valueOf(kind));
		// The token is optional; a null one is left out of the form rather than sent.
		if (token != null) {
			addFormParam("token", token);
		}
		// Taken from the session, so its uniqueId must already be set; getUniqueId asserts it.
		addFormParam("dev_uuid", session.getUniqueId());
		addFormParam("status", String.valueOf(status));
	}
}
