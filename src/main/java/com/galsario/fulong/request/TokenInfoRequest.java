package com.galsario.fulong.request;

import com.galsario.fulong.FulongSession;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class TokenInfoRequest extends ApiRequest {

	public static final int CATEGORY_1 = 1;
	public static final int CATEGORY_2 = 2;
	public static final int CATEGORY_3 = 3;
	public static final int CATEGORY_4 = 4;
	public static final int CATEGORY_5 = 5;
	public static final int CATEGORY_6 = 6;
	public static final int CATEGORY_7 = 7;
	public static final int CATEGORY_8 = 8;

	/**
	 * Get token information
	 * 
	 * @param session
	 * @param token
	 */
	public TokenInfoRequest(FulongSession session, String token) {
		super(session);
		setRequestId(35);
		this.setRequestName("token_info");

		try {
			// Re-construct the path if token contains
			// any URL illegal characters
			String encToken = URLEncoder.encode(token, "UTF-8").replace("+",
					"%20");
			setAppendPath(String.format(Locale.US, "service/%s", encToken));

		} catch (UnsupportedEncodingException e) {
			// This exception should never occur.
			e.printStackTrace();

		} catch (Exception e) {
			// A null token also lands here, so the append path is never set.
			e.printStackTrace();

		}
		this.setMethod(HttpMethod.GET);
		setAuthRequired(true);
	}

	/**
	 * Base Request with the optional category
	 * 
	 * @param session
	 * @param token
	 * @param category
	 */

	public TokenInfoRequest(FulongSession session, String token,
			Integer category) {
		this(session, token);

		// Check if category is specified
		if (category != null) {
			addQueryParam("category", category.toString());
		}
	}
}
