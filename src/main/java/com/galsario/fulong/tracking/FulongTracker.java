/*
 * Reports API call outcomes to a tracking server through one shared GET request whose Referer
 * header carries the client info and the call record. Callers enable tracking and set or fetch the
 * ClientInfo, then call track for each call; the request runs on the ThreadedHttpClient. Its
 * callback stores the response status in lastResult and passes it to the listener.
 */
package com.galsario.fulong.tracking;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import com.galsario.fulong.http.HttpClient;
import com.galsario.fulong.http.HttpRequest;
import com.galsario.fulong.http.ThreadedHttpClient;

public class FulongTracker {
    private static final String TRACKER_NAME = "ST-FulongTracking";
    private static final boolean DEBUG = false;

    private static final String SERVER_URL = "http://tracking-server.example";

    /**
     * Lazily created shared instance; the public constructor still allows separate instances.
     */
    private static FulongTracker instance = null;
    public static synchronized FulongTracker getInstance() {
        if (instance == null) {
            instance = new FulongTracker();
        }
        return instance;
    }

    public interface StatusListener {
        void onResult(int lastResult);
    }

    private boolean enabled;
    private ClientInfo clientInfo;
    private int lastResult;
    private StatusListener listener;

    private final HttpClient transport;

    private HttpRequest request = new HttpRequest();

    public FulongTracker() {
        this.transport = new ThreadedHttpClient();

        if (!DEBUG) transport.setLogErrors(false);

        // A malformed URL is only printed, leaving the request without a base URI until setBaseUri
        // is called.
        try {
            request.setUri(new URI(SERVER_URL));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        request.setAppendPath("api/fulong");
        request.setMethod(HttpRequest.HttpMethod.GET);

        // Read once at construction, so a later locale change does not affect the header.
        request.setAcceptLanguage(Locale.getDefault().getLanguage());
    }

    /**
     * Only forwards the three proxy settings to the transport; it sends nothing.
     */
    public void sendRequest(boolean sendFromProxy, String sendFromProxySetting, String sendFromProxySettingForNonWifi) {
        if (transport != null) {
            transport.setProxy(sendFromProxy,
                               sendFromProxySetting,
                               sendFromProxySettingForNonWifi);
        }
    }

    public void setBaseUri(java.net.URI uri) {
        request.setUri(uri);
    }

    public void setOs(String os) {
        request.setUserAgent(os);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Creating the ClientInfo here is what lets track run, since track returns early while
     * clientInfo is null.
     */
    public synchronized ClientInfo getClientInfo() {
        if (this.clientInfo == null) {
            this.clientInfo = new ClientInfo();
        }
        return this.clientInfo;
    }

    public void setClientInfo(ClientInfo info) {
        this.clientInfo = info;
    }

    public int getLastResult() {
        return lastResult;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Same clock track uses for the end time, so a start taken here gives a correct elapsed time:
     * start 1000, end 1250 records "250".
     */
    public long now() {
        return System.currentTimeMillis();
    }

    private HttpClient.ResultCallback responseCallback = new HttpClient.ResultCallback() {

        @Override
        public boolean onResult(int attemptCount,
                                HttpRequest request,
                                HttpClient.HttpResult result,
                                String errorMessage,
                                HttpClient.HttpResponse response) {
            // With no response, lastResult keeps its previous value and the listener receives that
            // older value.
            if (response != null) {
                lastResult = response.getStatusCode();
            }
            if (listener != null) {
                listener.onResult(lastResult);
            }
            return false;
        }
    };

    /**
     * status selects the result code: 200 gives OK, 408 TIMEOUT, 0 SKIPPED, and anything else
     * UNKNOWN. For every code but OK the raw status becomes the error text, e.g. 500 gives
     * r=0,error=500. Skipped calls send nothing.
     */
    public synchronized void track(long start, int api, int status, Integer statusCode) {
        if (!isEnabled() || clientInfo == null) {
            return;
        }
        long end = System.currentTimeMillis();

        long time = end - start;

        int result;
        switch (status) {
            case HttpURLConnection.HTTP_OK:
                result = ApiTrackingRecord.RESULT_OK;
                break;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                result = ApiTrackingRecord.RESULT_TIMEOUT;
                break;
            case 0:
                result = ApiTrackingRecord.RESULT_SKIPPED;
                break;
            default:
                result = ApiTrackingRecord.RESULT_UNKNOWN;
        }

        ApiTrackingRecord record = null;

        // ignore skipped records
        if (ApiTrackingRecord.RESULT_SKIPPED != result) {
            String errorMessage = "";
            if (ApiTrackingRecord.RESULT_OK != result) {
                errorMessage = Integer.toString(status);
            }

            record = new ApiTrackingRecord();
            record.setApiCode(Integer.toString(api));
            record.setResponse(Integer.toString(result));
            record.setElapsedTime(Long.toString(time));
            record.setErrorMessage(errorMessage);
            if (statusCode != null) {
                record.setStatusCode(String.valueOf(statusCode));
            }
            try {
                String referer = clientInfo.toString();
                if (null != record) {
                    referer = referer + "," + record.toString();
                }

                // Overwrites the Referer of the single shared request, which is why the method is
                // synchronized.
                request.setReferer(referer);
                this.transport.execute(request, this.responseCallback);
            } catch (Throwable t) {
                // tracking failures are ignored
            }
        }
    }

    /**
     * Only cancels through the transport; it sends nothing still pending.
     */
    public synchronized void flush() {
        if (transport != null) {
            transport.cancelRequest();
        }
    }
}
