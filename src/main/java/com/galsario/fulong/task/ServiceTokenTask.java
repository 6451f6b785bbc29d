/*
 * Fetches a service token for an account through one of two request chains, chosen by the refresh
 * flag. Without refresh, start sends a TokenInfoRequest under CODE_LOGIN. With refresh, it first
 * sends an InitDeviceRequest under CODE_REFRESH and follows with the same login request only if
 * that reply's body code is SUCCESS. A SUCCESS login reply yields the token from the body's data,
 * while other replies may supply a host list from messages. Listed failure codes pause the
 * callback thread for two seconds, and the result mapping adds CODE_SPECIAL for one body code.
 */
package com.galsario.fulong.task;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.galsario.fulong.FulongSession;
import com.galsario.fulong.ResponseCodes;
import com.galsario.fulong.http.HttpClient;
import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.fulong.request.InitDeviceRequest;
import com.galsario.fulong.request.TokenInfoRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONException;

public class ServiceTokenTask extends FulongTask {
    /**
     * Reuses the RESULT_LOCAL_ERROR value, so listeners receive it as that result.
     */
    public final static int CODE_SPECIAL = RESULT_LOCAL_ERROR;
    /**
     * Request codes for the two calls; CODE_LOGIN has the same value, 1, as REQUEST_CODE_API, and
     * both differ from REQUEST_CODE_START.
     */
    public final static int CODE_LOGIN = 1;
    public final static int CODE_REFRESH = 2;

    private FulongServiceTokenJson token;
    private boolean tokenAcquired;
    private Integer appType;
    private String account;
    private boolean isRefresh;

    public ServiceTokenTask(FulongSession pconfig, String paccount, boolean refresh) {
        super(pconfig);
        account = paccount;
        // Sent unchanged with every login request.
        appType = 6;
        isRefresh = refresh;
    }

    @Override
    protected int parseApiResult(int httpResult, int jsonResult) {
        // Starts from the base mapping and overrides only a 200 reply whose body code is
        // INVALID_OR_INACCESSIBLE; every other status and code keeps the base result.
        int res = super.parseApiResult(httpResult, jsonResult);
        switch (httpResult) {
            case HttpURLConnection.HTTP_OK:
                switch (jsonResult) {
                    case ResponseCodes.INVALID_OR_INACCESSIBLE:
                        res = CODE_SPECIAL;
                        break;
                }
                break;
        }

        return res;
    }

    @Override
    protected boolean handleResponse(int requestCode, HttpClient.HttpResult result, HttpClient.HttpResponse response) {
        switch (requestCode) {
            case REQUEST_CODE_START:
                if (isRefresh)
                    submit(CODE_REFRESH, new InitDeviceRequest(getConfig()));
                else
                    submit(CODE_LOGIN, new TokenInfoRequest(getConfig(),
                            account,
                            appType));
                break;
            case CODE_LOGIN:
                // Only a transport success with HTTP 200 is read; otherwise the token and hosts
                // stay as they were, and the outcome comes from the result mapping alone.
                if (result == HttpClient.HttpResult.HTTP_RESULT_SUCC
                        && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    try {
                        // The body is parsed here, before the callback maps the result, so the
                        // mapping sees this body's result code.
                        response.parseJson();
                        String messages, data;
                        int code;
                        code = response.getResultCode();

                        response.getCommands();

                        messages = response.getMessages();

                        data = response.getData();

                        boolean scheduleRetry = false;
                        // the host list is only read when no token was returned
                        boolean parseHosts = true;
                        switch (code) {
                            case ResponseCodes.SUCCESS:
                                // The token is filled only on SUCCESS, and parseHosts is cleared
                                // so that messages are ignored for this reply.
                                token = new Gson().fromJson(data, FulongServiceTokenJson.class);
                                parseHosts = false;
                                break;
                            case ResponseCodes.CONDITION_CONFLICT:
                            case ResponseCodes.INVALID_OR_INACCESSIBLE:
                            case ResponseCodes.EXPECTATION_FAILED:
                            case ResponseCodes.UNPROCESSABLE_ENTITY:
                            case ResponseCodes.UNAUTHORIZED:
                            case ResponseCodes.ACCOUNT_FORBIDDEN:
                            case ResponseCodes.ACCOUNT_NOT_FOUND:
                                // These codes only cause the pause below; nothing is sent again.
                                scheduleRetry = true;
                                break;
                            default:
                                break;
                        }

                        // short pause before the result is handed on
                        if (scheduleRetry) {
                            try {
                                // Blocks the thread running the callback for 2000 ms, which delays
                                // the listener's notification; an interrupt ends the pause early
                                // and is otherwise ignored.
                                Thread.sleep(2000);
                            } catch (InterruptedException ignored) {
                            }
                        }

                        if (parseHosts && !TextUtils.isEmpty(messages)) {
                            // messages is read as a JSON array of strings; for example,
                            // ["h1","h2"] sets a two-entry host list, while an empty array keeps
                            // the previous list.
                            String[] hosts = new Gson().fromJson(messages, String[].class);
                            if (hosts != null && hosts.length > 0)
                                setHosts(Arrays.asList(hosts));
                        }
                    } catch (IOException e) {
                        // A parse failure is only printed; the token and hosts are left unchanged,
                        // and the reply still goes on to the listener.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CODE_REFRESH:
                if (result == HttpClient.HttpResult.HTTP_RESULT_SUCC
                        && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    try {
                        response.parseJson();
                        String messages;
                        int code;
                        code = response.getResultCode();

                        response.getCommands();

                        messages = response.getMessages();

                        response.getData();

                        boolean scheduleRetry = false;
                        // the host list is only read when the device was not accepted
                        boolean parseHosts = true;
                        switch (code) {
                            case ResponseCodes.SUCCESS:
                                // Set when device init succeeds, before the token itself has
                                // arrived.
                                tokenAcquired = true;
                                // submit adds CODE_LOGIN to the pending set before the callback
                                // checks it, so the listener sees this step with finished false;
                                // if the task was stopped, the login request is skipped.
                                submit(CODE_LOGIN, new TokenInfoRequest(getConfig(),
                                        account, appType));
                                parseHosts = false;
                                break;
                            case ResponseCodes.EXPECTATION_FAILED:
                            case ResponseCodes.UNPROCESSABLE_ENTITY:
                                // Only these two codes pause here, a shorter list than the one
                                // used for login.
                                scheduleRetry = true;
                                break;
                            default:
                                break;
                        }

                        // short pause before the result is handed on
                        if (scheduleRetry) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ignored) {
                            }
                        }

                        if (parseHosts && !TextUtils.isEmpty(messages)) {
                            String[] hosts = new Gson().fromJson(messages, String[].class);
                            if (hosts != null && hosts.length > 0)
                                setHosts(Arrays.asList(hosts));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        // The base returns false, so the callback never re-adds the request code because of this
        // return value.
        return super.handleResponse(requestCode, result, response);
    }

    public FulongServiceTokenJson getToken() {
        return token;
    }

    public boolean isTokenAcquired() {
        return tokenAcquired;
    }
}
