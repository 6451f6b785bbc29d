package com.galsario.m3602;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfo {

    private static final Logger logger = LoggerFactory.getLogger("ST-M360");

    /**
     * Returns the Android ID of the device.
     */
    public static String getAndroidId(Context context) {
        // This may return null, and then getUniqueId() returns null.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /*
     * Generate a unique device id.
     *
     * Uses the MD5 hex digest of the android id; returns null on failure.
     */
    public static String getUniqueId(Context context) {

        String uniqueId = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The bytes use the default charset. A null Android ID throws here and ends up in the
            // catch, so the method returns null.
            messageDigest.update(getAndroidId(context).getBytes());
            byte[] digest = messageDigest.digest();

            // The 16 MD5 bytes become 32 lowercase hex characters.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                sb.append(String.format(Locale.US,"%02x", digest[i]));
            }
            uniqueId = sb.toString();
        } catch (Exception e) {
            logger.error("Generate uniqueId failed", e);
        }
        return uniqueId;
    }

    public static String getDeviceDescriptor() {
        return String.format(Locale.US, "%s-%s-%s-%s", Build.MANUFACTURER, Build.MODEL,
                Build.PRODUCT, Build.DEVICE);
    }

    public static String getDeviceDisplayName() {
        String model = Build.MODEL;
        String serialNo;
        if ( !TextUtils.isEmpty(Build.SERIAL) && !"UNKNOWN".equalsIgnoreCase(Build.SERIAL) ) {
            serialNo = Build.SERIAL;
            // Only the last six characters of the serial are kept (a shorter serial whole), and %S
            // upper-cases them. For example, model "M" with serial "0a1b2c3d" gives "M-1B2C3D".
            serialNo = serialNo.substring(Math.max(0, serialNo.length() - 6));
            model = String.format(Locale.US,"%s-%S", model, serialNo);
        }
        return model;
    }

    public static String getAppVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            logger.error("Get ClientVersion package info failed", e);
        }
        // Returns null when the package lookup fails.
        return versionName;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
