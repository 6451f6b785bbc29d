/*
 * Describes the client sending tracking data and renders it as the leading key=value part of the
 * tracking string.
 */
package com.galsario.fulong.tracking;

import android.text.TextUtils;

public class ClientInfo {

    /**
     * Fixed defaults; only the fields with setters can change, and apiVersion, product and
     * application always print as shown.
     */
    private String apiVersion = "3";
    private String product = "2";
    private String application = "1";
    private String appVersion = "0.0.0.0";
    private String clientId = "";
    private String osType = "2";
    private String osVersion = "0";
    /**
     * The default "0" fails the check in toString, so setDevType must be given another value
     * before this object can be rendered.
     */
    private String devType = "0";

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    @Override
    public String toString() {
        // A null devType passes this check, since "0".equals(null) is false, and then prints as
        // "null".
        if (null == clientId || TextUtils.isEmpty(clientId))
            throw new AssertionError("clientId (UUID) should not be null");
        if ("0".equals(devType))
            throw new AssertionError("clientDevType should not be 0");
        return String.format("ver=%s,p=%s,a=%s,v=%s,id=%s,os=%s,osver=%s,d=%s",
                             apiVersion,
                             product,
                             application,
                             appVersion,
                             clientId,
                             osType,
                             osVersion,
                             devType);
    }
}
