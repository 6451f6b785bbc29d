/*
 * Wraps the default SharedPreferences with typed getters and setters for the app's settings and
 * counters. Each setter writes with apply(), which updates memory at once and saves to disk in the
 * background. The list-backed settings (resolution, quality and audio source) are stored as
 * strings, since that is how a ListPreference saves its entry values, and the getters parse them
 * back into the index constants declared at the top. Every getter supplies its own default, so a
 * fresh install reads first run, tracking, rating and sharing as true, sleep as false, and 0 for
 * each index.
 */
package com.galsario.m360.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galsario.m3602.DeviceInfo;

public class SettingsStore {

    /**
     * These values are the indexes the list preferences store, and FragmentGeneral also uses them
     * as positions in its label arrays.
     */
    public static final int QUALITY_LEVEL_LOW       = 0x00;
    public static final int QUALITY_LEVEL_MEDIUM    = QUALITY_LEVEL_LOW+1;
    public static final int QUALITY_LEVEL_HIGH      = QUALITY_LEVEL_MEDIUM+1;

    public static final int RESOLUTION_INDEX_DEFAULT = 0x00;
    public static final int RESOLUTION_INDEX_FULL_HD = RESOLUTION_INDEX_DEFAULT+1;

    public static final int AUDIO_SOURCE_DEFAULT = 0x00;
    public static final int AUDIO_SOURCE_MIC     = AUDIO_SOURCE_DEFAULT+1;
    public static final int AUDIO_SOURCE_SYSTEM  = AUDIO_SOURCE_MIC+1;

    private static final String IS_FIRST_RUN_KEY        = "KEY_IS_FIRST_RUN";
    public static final String DEVICE_NAME_KEY          = "KEY_DEVICE_NAME";
    public static final String VIDEO_RESOLUTION_KEY     = "KEY_VIDEO_RESOLUTION";
    public static final String VIDEO_QUALITY_KEY        = "KEY_VIDEO_QUALITY";
    public static final String AUDIO_SOURCE_KEY         = "KEY_AUDIO_SOURCE";
    public static final String USR_TRACKING_KEY         = "KEY_USR_TRACKING";
    public static final String ENABLE_SLEEP_KEY         = "KEY_ENABLE_SLEEP";
    private static final String SESSION_COUNT_KEY       = "KEY_SESSION_COUNT";
    private static final String RATING_ENABLE_KEY       = "KEY_RATING_ENABLE";
    private static final String RATING_LATER_FACTOR_KEY = "KEY_RATING_LATER_FACTOR";
    private static final String SHARE_ENABLE_KEY        = "KEY_SHARE_ENABLE";

    private final SharedPreferences preferences;

    public SettingsStore(Context context) {
        // These are the same preferences that the settings fragments write to, so the key
        // constants here must match the keys in their XML.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isFirstRun() {
        return preferences.getBoolean(IS_FIRST_RUN_KEY, true);
    }

    public void setFirstRun(boolean isFirstRun) {
        preferences.edit().putBoolean(IS_FIRST_RUN_KEY, isFirstRun).apply();
    }

    public void setDeviceName(String deviceName){
        // TextUtils.isEmpty is true for null and for "", and such names are ignored, so the
        // previous name stays. A name made only of spaces passes this check and is stored trimmed,
        // as "".
        if(!TextUtils.isEmpty(deviceName)) {
            preferences.edit().putString(DEVICE_NAME_KEY, deviceName.trim()).apply();
        }
    }

    public String getDeviceName() {
        // The default removes every space from the display name, so "My Phone" becomes "MyPhone".
        // This default is computed on every call, even when a name is already stored.
        return preferences.getString(DEVICE_NAME_KEY,
                DeviceInfo.getDeviceDisplayName().replace(" ","").trim());
    }

    public void setTrackingEnabled(boolean isTrackingEnabled) {
        preferences.edit().putBoolean(USR_TRACKING_KEY, isTrackingEnabled).apply();
    }

    public boolean isTrackingEnabled() {
        return preferences.getBoolean(USR_TRACKING_KEY, true);
    }

    public boolean isSleepEnabled() {
        return preferences.getBoolean(ENABLE_SLEEP_KEY, false);
    }

    public boolean isRatingEnabled() {
        return preferences.getBoolean(RATING_ENABLE_KEY, true);
    }

    public void setRatingEnabled(boolean isRatingEnabled) {
        preferences.edit().putBoolean(RATING_ENABLE_KEY, isRatingEnabled).apply();
    }

    public int getRatingLaterFactor() {
        // Starts at 1 until incrementRatingLaterFactor is first called.
        return preferences.getInt(RATING_LATER_FACTOR_KEY, 1);
    }

    public void incrementRatingLaterFactor() {
        // Reads and then writes with the same default of 1, so the first call stores 2.
        int count = preferences.getInt(RATING_LATER_FACTOR_KEY, 1);
        preferences.edit().putInt(RATING_LATER_FACTOR_KEY, count + 1).apply();
    }

    public int getSessionCount() {
        return preferences.getInt(SESSION_COUNT_KEY, 0);
    }

    public void incrementSessionCount() {
        // Starts from 0, so the first call stores 1.
        int count = preferences.getInt(SESSION_COUNT_KEY, 0);
        preferences.edit().putInt(SESSION_COUNT_KEY, count + 1).apply();
    }

    public int getVideoResolution() {
        String value = preferences.getString(VIDEO_RESOLUTION_KEY, "0");
        // Integer.parseInt throws NumberFormatException if the stored string is not a decimal
        // integer.
        return Integer.parseInt(value);
    }

    public Point getVideoResolutionSize() {
        Point size;
        // A stored "1" gives 1920x1080. Every other index, including the default 0, gives
        // 1280x720.
        switch (getVideoResolution()) {
            case RESOLUTION_INDEX_FULL_HD:
                size = new Point(1920, 1080);
                break;
            default:
                size = new Point(1280, 720);
                break;
        }
        return size;
    }

    public int getVideoQuality() {
        String value = preferences.getString(VIDEO_QUALITY_KEY, "0");
        return Integer.parseInt(value);
    }

    public int getAudioSource() {
        String value = preferences.getString(AUDIO_SOURCE_KEY, "0");
        return Integer.parseInt(value);
    }

    public boolean isShareEnabled() {
        return preferences.getBoolean(SHARE_ENABLE_KEY, true);
    }

    public void setShareEnabled(boolean isShareEnabled) {
        preferences.edit().putBoolean(SHARE_ENABLE_KEY, isShareEnabled).apply();
    }

}
