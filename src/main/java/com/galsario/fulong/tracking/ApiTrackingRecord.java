/*
 * Holds one API call's outcome and renders it as a comma-separated key=value string for the
 * tracking request.
 */
package com.galsario.fulong.tracking;

import android.text.TextUtils;

public class ApiTrackingRecord {
    /**
     * Codes written into the r= field; FulongTracker picks one from the HTTP status it is given.
     */
    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_TIMEOUT = 2;
    public static final int RESULT_SKIPPED = 3;

    /**
     * Every field starts as an empty string, so an unset field prints as an empty value, e.g.
     * "api=7,r=1,t=250,error=,code=,svy=".
     */
    private String apiCode = "";
    private String response = "";
    private String elapsedTime = "";
    private String errorMessage = "";
    private String statusCode = "";
    private String survey = "";

    public void setApiCode(String apiCode) {
        this.apiCode = apiCode;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setSurvey(String survey) {
        this.survey = survey;
    }

    @Override
    public String toString() {
        // Refuses to render a record with no real API code: null, empty and "0" all throw
        // AssertionError.
        if (null == apiCode || TextUtils.isEmpty(apiCode) || apiCode.equals("0"))
            throw new AssertionError("API tracking code should not be null or 0");
        return String.format("api=%s,r=%s,t=%s,error=%s,code=%s,svy=%s",
                                             apiCode,
                                             response,
                                             elapsedTime,
                                             errorMessage,
                             statusCode,
                             survey);
    }
}
