/*
 * Exercises the settings activity through the stub host and screen: the header list, the General
 * page's summaries and audio-source choice, the Help links, the About pages, and which fragment
 * names the activity accepts. Preferences are written before the activity starts so the summaries
 * can be checked against known values. Links the pages open are not followed; host.outside records
 * each intent that leaves the app, and the tests compare their data. The privacy entry shows only
 * when an installed app can handle its intent.
 */
package com.galsario.m360.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.host.Screen;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void headersGeneralSummariesHelpLinksAndAboutPages() throws Exception {
        Host host = new Host();
        Screen screen = new Screen(host);
        // The stored resolution and quality are list values, and the General page shows them by
        // their labels.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(SettingsStore.DEVICE_NAME_KEY, "Den")
                .putString(SettingsStore.VIDEO_RESOLUTION_KEY, "1").putString(SettingsStore.VIDEO_QUALITY_KEY, "2").commit();
        host.start(PreferenceViewActivity.class.getName());
        assertTrue(screen.describe().contains("row: General\n  row: Help\n  row: About\n"));

        tap(host, screen, "General");
        String general = screen.describe();
        assertTrue(general, general.contains("Device name / Den\n  row: Video resolution / 1920 x 1080\n  row: Video quality / High\n  row: Audio source / Default\n"));
        // Picking an entry updates both the summary and the stored audio source.
        tap(host, screen, "Audio source", "System audio");
        assertTrue(screen.describe().contains("row: Audio source / System audio\n"));
        assertEquals(SettingsStore.AUDIO_SOURCE_SYSTEM, new SettingsStore(host.app).getAudioSource());

        tap(host, screen, "Back", "Help", "Requirements");
        assertTrue(screen.describe().contains("needs Android 5.0"));
        tap(host, screen, "Back", "Connection assistant", "Get a connection code from the receiver", "Back");
        tap(host, screen, "How it works", "Receiver for TV sticks", "Receiver for computers", "Receiver for phones and tablets");
        // Four intents left the app, in the order the link taps ran.
        assertEquals(List.of("http://www.product.example/assist", "http://www.amazon.com/dp/B00OLMZIZK",
                "http://www.product.example/", "https://play.google.com/store/apps/details?id=com.galsario.m360"),
                host.outside.stream().map(i -> i.getDataString()).toList());

        // Two Backs return through Help to the header list.
        tap(host, screen, "Back", "Back", "About");
        String about = screen.describe();
        // Nothing here can open the privacy page, so its entry is gone.
        assertTrue(about, about.contains("row: Version / 1.1.2.6\n  row: Acknowledgements\n  row: Terms of use\n"));
        // Acknowledgements and terms of use each show a bundled asset in a web view.
        tap(host, screen, "Acknowledgements");
        assertTrue(screen.describe().contains("web: file:///android_asset/acknowledgements.html"));
        tap(host, screen, "Back", "Terms of use");
        assertTrue(screen.describe().contains("web: file:///android_asset/terms_of_use.html"));
    }

    @Test
    public void privacyEntryStaysAndOpensWhenABrowserCanShowIt() throws Exception {
        Host host = new Host();
        Screen screen = new Screen(host);
        Intent privacy = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product.example/home/privacy"));
        // Registering an app that can open the privacy address makes the entry appear.
        host.installApp(privacy, "browser.example", "browser.example.Browser");
        host.start(PreferenceViewActivity.class.getName());
        tap(host, screen, "About", "Privacy policy");
        // Tapping the entry sends a view intent for that same address.
        assertEquals(privacy.getData(), host.outside.get(0).getData());
    }

    @Test
    public void onlyFragmentsOfTheSettingsPackageAreValid() throws Exception {
        PreferenceViewActivity activity = (PreferenceViewActivity) new Host().start(PreferenceViewActivity.class.getName());
        // Fragments from the settings package are accepted, nested classes included.
        assertTrue(activity.isValidFragment(FragmentGeneral.class.getName()));
        assertTrue(activity.isValidFragment(FragmentAbout.TermsOfUseFragment.class.getName()));
        // A null name, a framework fragment and a name in the differently named preferences
        // package are all refused.
        assertFalse(activity.isValidFragment(null));
        assertFalse(activity.isValidFragment("android.preference.PreferenceFragment"));
        assertFalse(activity.isValidFragment("com.galsario.m360.preferences.Other"));
    }

    private static void tap(Host host, Screen screen, String... texts) {
        // Each tap must find its target, and pump runs the work it queued so the next text is
        // looked up on the resulting screen.
        for (String text : texts) {
            assertTrue(text, screen.tap(text));
            host.pump();
        }
    }
}
