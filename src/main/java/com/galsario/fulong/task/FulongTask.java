/*
 * Runs a chain of HTTP requests for one task and reports each reply to a listener as a single task
 * result code. start() calls the subclass hook handleResponse with REQUEST_CODE_START and no
 * response, and a subclass calls submit there to send its first request. Each reply comes back
 * through responseCallback into the same hook, which may submit follow-ups. A set of pending
 * request codes decides when the listener is told the task has finished. parseTaskResult and
 * parseApiResult turn the transport result, HTTP status and body result code into one RESULT_*
 * value, and stop() blocks further requests.
 */
package com.galsario.fulong.task;

import android.util.Log;

import com.galsario.fulong.FulongSession;
import com.galsario.fulong.ResponseCodes;
import com.galsario.fulong.http.HttpClient;
import com.galsario.fulong.http.HttpRequest;
import com.galsario.fulong.http.ThreadedHttpClient;
import com.galsario.fulong.request.ApiRequest;
import com.galsario.fulong.tracking.FulongTracker;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class FulongTask {
    private static final String TAG = "ST-Fulong";

    /**
     * Code that start() itself passes to handleResponse before any request exists; subclasses use
     * other codes for requests they send.
     */
    public static final int REQUEST_CODE_START = 0;
    public static final int REQUEST_CODE_API = 1;
    /**
     * Result values handed to TaskListener and kept in parsedResult; RESULT_UNKNOWN (0) is also
     * what parsedResult holds before any reply has been mapped.
     */
    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_CANCELED = 1;
    public static final int RESULT_SUCCESS = 2;
    public static final int RESULT_ACCESS_DENIED = 3;
    public static final int RESULT_USER_NOT_FOUND = 4;
    public static final int RESULT_DEVICE_KEY_ERROR = 5;
    public static final int RESULT_PROXY_AUTH_FAILED = 6;
    public static final int RESULT_NETWORK_ERROR = 7;
    public static final int RESULT_FAILED = 8;
    public static final int RESULT_SERVICE_ERROR = 9;
    public static final int RESULT_ACCOUNT_LOCKED = 10;
    public static final int RESULT_CERT_EXPIRED = 11;
    public static final int RESULT_CERT_UNTRUSTED = 12;
    public static final int RESULT_CERT_INVALID = 13;
    public static final int RESULT_DEVICE_ID_CONFLICT = 14;
    public static final int RESULT_LOCAL_ERROR = 15;

    /**
     * Called once per reply with the mapped result, and by stop() with RESULT_CANCELED; finished
     * is true when no request code is still pending, and always true on cancel.
     */
    public interface TaskListener {
        void onTaskStateChanged(FulongTask task, int result, boolean finished);
    }

    private FulongSession config;

    private long startTime;
    private boolean canceled = false;
    private TaskListener listener;
    private final HttpClient httpClient;
    /**
     * Request codes submitted and not yet answered; because this is a set, two outstanding
     * requests with the same code count as one.
     */
    private HashSet<Integer> pendingCodes = new HashSet<>();
    /**
     * Host list filled by subclasses from a reply; null until setHosts is called.
     */
    private List<String> hosts;

    private FulongTracker tracker;
    /**
     * Last mapped result; it is only updated when a listener is set, because the callback maps the
     * result only in that case.
     */
    private int parsedResult;

    /**
     * Each task builds its own client from the session's secure flag and client credentials, while
     * the tracker is the shared instance from getInstance.
     */
    protected FulongTask(FulongSession config) {
        this.config = config;

        httpClient = new ThreadedHttpClient();
        httpClient.setProxy(config.isSecure(), config.getClientId(), config.getClientSecret());
        httpClient.setTrustAllCerts(config.isDebugEnabled());

        tracker = FulongTracker.getInstance();
    }

    public FulongSession getConfig() {
        return config;
    }

    /**
     * Resets the cancel flag, so a stopped task can be started again, then lets the subclass
     * submit its first request in the START step; this step does not go through responseCallback,
     * so the listener is not notified and nothing is tracked for it.
     */
    public FulongTask start() {
        if (httpClient.isDebugEnabled())
            Log.v(TAG, "FulongTask::start");
        if (tracker.isEnabled())
            startTime = tracker.now();

        canceled = false;
        handleResponse(REQUEST_CODE_START, HttpClient.HttpResult.HTTP_RESULT_UNKNOWN, null);

        return this;
    }

    /**
     * The listener is set first, so it is already in place when the first request is sent.
     */
    public FulongTask startWithListener(TaskListener listener) {
        setListener(listener);
        start();

        return this;
    }

    /**
     * Sets the cancel flag so that later submit calls return without sending anything, cancels the
     * client's request, and reports RESULT_CANCELED with finished set to true.
     */
    public FulongTask stop() {
        if (httpClient.isDebugEnabled())
            Log.v(TAG, "FulongTask::stop");

        canceled = true;
        if (httpClient != null)
            httpClient.cancelRequest();

        if (listener != null)
            listener.onTaskStateChanged(this, RESULT_CANCELED, true);

        return this;
    }

    public FulongTask setListener(TaskListener listener) {
        this.listener = listener;

        return this;
    }

    /**
     * The code is recorded as pending before the client gets the request, so when this is called
     * from inside handleResponse, the callback's emptiness check sees the new request and reports
     * finished as false.
     */
    protected void submit(final int requestCode, ApiRequest request) {
        if (httpClient.isDebugEnabled())
            Log.v(TAG, "FulongTask::submit requestCode:" + requestCode + " api:" + request);

        // After stop(), nothing is sent and the code is not added, so the pending set can empty
        // and the next notification reports finished.
        if (canceled) {
            if (httpClient.isDebugEnabled())
                Log.v(TAG, "FulongTask::submit task canceled, skip further request");
            return;
        }

        if (HttpClient.isDebugEnabled())
            Log.d(TAG, "HttpRequest:" + request + " Code:" + requestCode + " +");

        pendingCodes.add(requestCode);
        httpClient.executeWithRetries(requestCode, request, responseCallback);
    }

    /**
     * Hook for subclasses, called for the START step and for every reply; returning true makes the
     * callback put the request code back into the pending set.
     */
    protected boolean handleResponse(int requestCode, HttpClient.HttpResult result, HttpClient.HttpResponse response) {
        return false;
    }

    private HttpClient.ResultCallback responseCallback = new HttpClient.ResultCallback() {
        @Override
        public boolean onResult(int requestCode, HttpRequest request, HttpClient.HttpResult result, String message, HttpClient.HttpResponse response) {
            // The code is removed before the hook runs, so that when the hook sends nothing new
            // the set can become empty and the task counts as finished; if the hook submits a
            // follow-up, the set holds that code and finished is false.
            pendingCodes.remove(requestCode);
            boolean submitted = handleResponse(requestCode, result, response);
            if (submitted)
                pendingCodes.add(requestCode);

            if (listener != null) {
                // parseTaskResult runs after handleResponse, so a body that the hook has already
                // parsed supplies the result code that the mapping reads.
                parsedResult = parseTaskResult(result, response);
                listener.onTaskStateChanged(FulongTask.this, parsedResult, pendingCodes.isEmpty());
            }

            if (tracker.isEnabled()) {
                // A missing response is tracked as HTTP 408 with no result code; submit only
                // accepts ApiRequest, so the cast matches what was sent.
                if (response == null) {
                    tracker.track(startTime, ((ApiRequest)request).getApiName(),
                            HttpURLConnection.HTTP_CLIENT_TIMEOUT, null);
                } else {
                    tracker.track(startTime, ((ApiRequest)request).getApiName(),
                            response.getStatusCode(), response.getResultCode());
                }
            }

            return submitted;
        }
    };

    protected void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public int getParsedResult() {
        return parsedResult;
    }

    /**
     * Null until a successful response is mapped; it then holds the HTTP status, or the body's
     * result code instead when the status is 200.
     */
    private Integer httpStatus;

    protected void setHttpStatus(int code) {
        httpStatus = code;
    }

    public Integer getHttpStatus() {
        return httpStatus;
    }

    /**
     * The transport outcome is checked first, and only HTTP_RESULT_SUCC looks at the response; for
     * example, SUCC with status 503 gives RESULT_SERVICE_ERROR, while HTTP_RESULT_TIMEOUT gives
     * RESULT_NETWORK_ERROR without touching the response.
     */
    protected int parseTaskResult(HttpClient.HttpResult result, HttpClient.HttpResponse response) {
        int res;
        switch (result) {
            case HTTP_RESULT_SUCC:
                // A success with no response falls back to getFailedResult, which subclasses can
                // override.
                if (response == null) {
                    res = getFailedResult();
                } else {
                    setHttpStatus(response.getStatusCode());
                    if (HttpURLConnection.HTTP_OK == response.getStatusCode())
                        setHttpStatus(response.getResultCode());
                    res = parseApiResult(response.getStatusCode(), response.getResultCode());
                }
                break;
            case HTTP_RESULT_TIMEOUT:
                res = RESULT_NETWORK_ERROR;
                break;
            case HTTP_RESULT_CERT_UNTRUST:
                res = RESULT_CERT_UNTRUSTED;
                break;
            case HTTP_RESULT_CERT_INVALID:
                res = RESULT_CERT_INVALID;
                break;
            case HTTP_RESULT_CERT_EXPIRED:
                res = RESULT_CERT_EXPIRED;
                break;
            case HTTP_RESULT_PROXY:
                res = RESULT_PROXY_AUTH_FAILED;
                break;
            case HTTP_RESULT_FAILED:
                res = RESULT_FAILED;
                break;
            default:
                res = RESULT_UNKNOWN;
                break;
        }

        if (httpClient.isDebugEnabled())
            Log.v(TAG, "FulongTask::parseTaskResult return:" + res + " StHttpResult:" + result + " StHttpResponse:" + response);

        return res;
    }

    /**
     * Subclasses refine this by calling it and replacing the value; for a 200 reply only the body
     * code decides: SUCCESS gives RESULT_SUCCESS, the four account-related codes give
     * RESULT_ACCESS_DENIED, and anything else gives RESULT_FAILED.
     */
    protected int parseApiResult(int httpResult, int jsonResult) {
        int res;
        switch (httpResult) {
            case HttpURLConnection.HTTP_OK:
                switch (jsonResult) {
                    case ResponseCodes.SUCCESS: {
                        res = RESULT_SUCCESS;
                        break;
                    }
                    case ResponseCodes.UNAUTHORIZED:
                    case ResponseCodes.ACCOUNT_FORBIDDEN:
                    case ResponseCodes.ACCOUNT_NOT_FOUND:
                    case ResponseCodes.ACCOUNT_CONFLICT:
                        res = RESULT_ACCESS_DENIED;
                        break;
                    default:
                        res = RESULT_FAILED;
                        break;
                }
                break;
            // For example, 407 gives RESULT_PROXY_AUTH_FAILED, 408 gives RESULT_NETWORK_ERROR, 500
            // or 503 give RESULT_SERVICE_ERROR, and a status such as 404 falls through to
            // RESULT_FAILED.
            case HttpURLConnection.HTTP_PROXY_AUTH:
                res = RESULT_PROXY_AUTH_FAILED;
                break;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                res = RESULT_NETWORK_ERROR;
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_UNAVAILABLE:
                res = RESULT_SERVICE_ERROR;
                break;
            default:
                res = RESULT_FAILED;
                break;
        }

        if (httpClient.isDebugEnabled())
            Log.v(TAG, "FulongTask::parseTaskResult return:" + res + ", httpResult:" + httpResult + ", jsonResult:" + jsonResult);

        return res;
    }

    protected int getFailedResult() {
        return RESULT_FAILED;
    }

    /**
     * Uses the hash code of the Class object, not of the instance, so every task of the same class
     * prints the same suffix.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%s@%d",
                this.getClass().getSimpleName(),
                this.getClass().hashCode());
    }
}
