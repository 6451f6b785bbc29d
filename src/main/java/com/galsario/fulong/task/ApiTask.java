package com.galsario.fulong.task;

import com.galsario.fulong.FulongSession;
import com.galsario.fulong.http.HttpClient;
import com.galsario.fulong.request.ApiRequest;

import java.net.HttpURLConnection;

/**
 * Sends the given request once under REQUEST_CODE_API. The last result and response reflect the
 * latest step seen.
 */
public class ApiTask extends FulongTask {
    private ApiRequest api;
    private HttpClient.HttpResult lastResult;
    private HttpClient.HttpResponse lastResponse;

    public ApiTask(FulongSession pconfig, ApiRequest papi) {
        super(pconfig);
        api = papi;
    }

    public ApiRequest getApi() {
        return api;
    }

    public HttpClient.HttpResult getLastResult() {
        return lastResult;
    }

    public HttpClient.HttpResponse getLastResponse() {
        return lastResponse;
    }

    @Override
    protected boolean handleResponse(int requestCode, HttpClient.HttpResult result, HttpClient.HttpResponse response) {
        // The start step also lands here, so until the reply arrives these are HTTP_RESULT_UNKNOWN
        // and null. They are set before the request goes out, so a fast reply is not overwritten.
        lastResult = result;
        lastResponse = response;

        switch (requestCode) {
            case REQUEST_CODE_START:
                submit(REQUEST_CODE_API,
                        api
                );
                break;
            case REQUEST_CODE_API:
                // The result code is read from a 200 reply, as ServiceTokenTask does, so that the
                // task result and the tracking see it.
                if (response != null && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    try {
                        response.parseJson();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        return super.handleResponse(requestCode, result, response);
    }
}
