package com.galsario.fulong.request;

import com.galsario.fulong.BuildConfig;
import com.galsario.fulong.FulongSession;
import com.galsario.fulong.http.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Base of the API requests: points at the session's server and carries the common headers. The
 * request id is what FulongTracker records for the call.
 */
public class ApiRequest extends HttpRequest {

	private final FulongSession session;
	private int requestId;
	private String requestName;

	public ApiRequest(FulongSession session) {
		this.session = session;

		try {
			setUri(new URI(session.getProtocol(), null, session.getHost(),
					session.getPort(), "/", null, null));
		} catch (URISyntaxException e) {
			throw new AssertionError(e);
		}
		setUserAgent(String.format(Locale.US, "Fulong/%s (Android %s)",
				BuildConfig.VERSION_NAME, session.getOsVersion()));
		setAcceptLanguage(Locale.getDefault().getLanguage());
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	/**
	 * Sends the session's basic credentials, or its override when one is set.
	 */
	public void setAuthRequired(boolean required) {
		if (required) {
			String override = session.getAuthOverride();
			setBasicAuth(override != null ? override : session.getAuthorization());
		} else {
			setBasicAuth(null);
		}
	}

	public int getApiName() {
		return requestId;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s(%d)", requestName, requestId);
	}
}
