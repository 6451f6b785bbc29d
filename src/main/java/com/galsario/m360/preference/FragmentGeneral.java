/*
 * Shows the general settings screen and keeps each entry's summary line in step with its value.
 * When the screen is created, the device name, video resolution, video quality and audio source
 * summaries are formatted from string resources using values read through SettingsStore. Change
 * listeners then refresh those summaries as the user picks new values. The list entries store an
 * index as a string, and both the SettingsStore getters and the listeners parse it to pick a label
 * from the matching string array. Every listener returns true, so the framework saves each new
 * value itself; the tracking checkbox listener only logs.
 */
package com.galsario.m360.preference;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galsario.m360.tx.pro.R;

import common.Keep;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Keep
public class FragmentGeneral extends PreferenceFragment {

    /**
     * Logs under the same fixed name as PreferenceViewActivity, not under the class name.
     */
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        addPreferencesFromResource(R.xml.preference_general);
        // SettingsStore reads the default SharedPreferences, the same store this screen writes to.
        // The preference XML must therefore declare the SettingsStore key constants used in the
        // findPreference calls below.
        SettingsStore store = new SettingsStore(getActivity());

        EditTextPreference deviceName = (EditTextPreference) getPreferenceScreen().
                findPreference(SettingsStore.DEVICE_NAME_KEY);
        // Locale.US keeps the formatting the same whatever the device locale is.
        deviceName.setSummary(String.format(Locale.US,getResources().getString(R.string.settings_device_name_summary),
                store.getDeviceName()));
        // Seeds the edit dialog with the stored name, or with the derived default when no name has
        // been stored yet.
        deviceName.setText(store.getDeviceName());
        deviceName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logger.trace("KEY_DEVICE_NAME newValue:{}", newValue);
                // The listener runs before the framework saves the value, so the summary is built
                // from newValue rather than read back from the store.
                preference.setSummary(String.format(Locale.US,getResources().getString(R.string.settings_device_name_summary),
                            newValue));
                return true;
            }
        });

        ListPreference videoResolution = (ListPreference) getPreferenceScreen().
                findPreference(SettingsStore.VIDEO_RESOLUTION_KEY);
        // The stored index picks the label: a stored "1" shows element 1 of the array. The array
        // needs an entry for every index that can be stored.
        videoResolution.setSummary(String.format(Locale.US,getResources().getString(R.string.settings_video_resolution_summary),
                getResources().getStringArray(R.array.preference_video_resolution_list)[store.getVideoResolution()]));
        videoResolution.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logger.trace("KEY_VIDEO_RESOLUTION newValue:{}", newValue);
                // newValue is the chosen entry value as a String, for example "1", and it is
                // parsed and used as a position in the label array. Entry values must therefore be
                // decimal positions in that array.
                String entryValue = getResources().getStringArray(R.array.preference_video_resolution_list)
                        [Integer.parseInt((String)newValue)];

                preference.setSummary(String.format(Locale.US,getResources().getString(R.string.settings_video_resolution_summary),
                        entryValue));
                return true;
            }
        });

        ListPreference videoQuality = (ListPreference) getPreferenceScreen().
                findPreference(SettingsStore.VIDEO_QUALITY_KEY);
        // Same index-to-label lookup as for resolution, using the quality label array.
        videoQuality.setSummary(String.format(Locale.US,getResources().getString(R.string.settings_video_quality_summary),
                getResources().getStringArray(R.array.preference_video_quality_list)[store.getVideoQuality()]));
        videoQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logger.trace("KEY_VIDEO_QUALITY newValue:{}", newValue);
                // Parsed the same way as the resolution value.
                String entryValue = getResources().getStringArray(R.array.preference_video_quality_list)
                        [Integer.parseInt((String)newValue)];

                preference.setSummary(String.format(Locale.US,getResources().getString(R.string.settings_video_quality_summary),
                        entryValue));
                return true;
            }
        });

        ListPreference audioSource = (ListPreference) getPreferenceScreen().
                findPreference(SettingsStore.AUDIO_SOURCE_KEY);
        // Same lookup, using the audio source label array.
        audioSource.setSummary(String.format(Locale.US,getResources().getString(R.string.settings_audio_source_summary),
                getResources().getStringArray(R.array.preference_audio_source_list)[store.getAudioSource()]));
        audioSource.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logger.trace("KEY_AUDIO_SOURCE newValue:{}", newValue);
                // Parsed the same way as the other list values.
                String entryValue = getResources().getStringArray(R.array.preference_audio_source_list)
                        [Integer.parseInt((String)newValue)];

                preference.setSummary(String.format(Locale.US,getResources().getString(R.string.settings_audio_source_summary),
                        entryValue));
                return true;
            }
        });

        CheckBoxPreference usrTrackPref = (CheckBoxPreference) getPreferenceScreen().
                findPreference(SettingsStore.USR_TRACKING_KEY);
        // Returning true lets the checkbox state be saved under USR_TRACKING_KEY, where
        // SettingsStore.isTrackingEnabled reads it.
        usrTrackPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logger.trace("KEY_USR_TRACK newValue:"+newValue);
                return true;
            }
        });

        ActionBar actionBar = getActivity().getActionBar();
        // getActionBar can return null when the host activity has no action bar, so the title is
        // set only when one exists.
        if(actionBar!=null) {
            actionBar.setTitle(R.string.settings_header_preference);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("");
    }
}
