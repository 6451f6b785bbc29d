/*
 * Checks when MainActivity shows the rating or share prompt at start, and what each button does.
 * promptAt writes the session count and rating-later factor straight into default preferences,
 * sets both enabled flags through SettingsStore, starts a new MainActivity, and reports which
 * dialog fragments are attached. The host, screen and settings fields last for the whole test, so
 * successive promptAt calls see settings changed by earlier taps, and host.outside keeps every
 * intent sent so far. browserOpens makes only one link resolvable, to force the fallbacks.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galsario.m360.dialog.UpgradeDialogFragment;
import com.galsario.m360.preference.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.host.Screen;

@RunWith(RobolectricTestRunner.class)
public class PromptTest {
    private final Host host = new Host();
    private final Screen screen = new Screen(host);
    private final SettingsStore settings = new SettingsStore(host.app);

    /**
     * Returns "", "rating" or "share"; "ratingshare" would mean both dialogs were attached on one
     * start.
     */
    private String promptAt(int sessions, int factor, boolean rating, boolean share) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("KEY_SESSION_COUNT", sessions)
                .putInt("KEY_RATING_LATER_FACTOR", factor).commit();
        settings.setRatingEnabled(rating);
        settings.setShareEnabled(share);
        Activity main = host.start(MainActivity.class.getName());
        host.pump();
        String shown = (main.getFragmentManager().findFragmentByTag("DIALOG_RATING") != null ? "rating" : "")
                + (main.getFragmentManager().findFragmentByTag("DIALOG_SHARE") != null ? "share" : "");
        return shown;
    }

    /** Tells the package manager that a browser opens the link, as on a phone without a store app. */
    private void browserOpens(String link) {
        // With activity checking on and only this link installed, any other link, such as a store
        // link, fails to resolve.
        shadowOf(host.app).checkActivities(true);
        host.installApp(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), "browser.example", "browser.example.Browser");
    }

    @Test
    public void ratingFromFiveSessionsTimesLaterFactorShareAfterTenAtMostOnePerStart() throws Exception {
        // Rating needs at least five sessions times the factor: 4 at factor 1 and 9 at factor 2
        // show nothing, while 10 at factor 2 and 11 at factor 1 show rating. Share needs more than
        // ten: 11 shows it when rating is off, 10 does not. At 11 with both on, only rating shows.
        assertEquals("", promptAt(4, 1, true, true));
        assertEquals("", promptAt(9, 2, true, true));
        assertEquals("rating", promptAt(10, 2, true, true));
        assertEquals("rating", promptAt(11, 1, true, true));
        assertEquals("share", promptAt(11, 1, false, true));
        assertEquals("", promptAt(10, 1, false, true));
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() throws Exception {
        browserOpens("http://play.google.com/store/apps/details?id=com.galsario.m360.tx.pro");
        // Five sessions at factor 1 is exactly the rating threshold.
        assertEquals("rating", promptAt(5, 1, true, true));
        MenuTest.tap(host, screen, "Rate it now");
        assertEquals(1, host.outside.size());
        assertEquals("http", host.outside.get(0).getData().getScheme());
        // Rating turns the prompt off for good and closes the dialog.
        assertFalse(settings.isRatingEnabled());
        assertTrue(Screen.dialogs().isEmpty());
    }

    @Test
    public void feedbackRaisesTheFactorAndOpensMailBothItAndNoTurnRatingOff() throws Exception {
        promptAt(5, 1, true, false);
        MenuTest.tap(host, screen, "Send feedback");
        // Feedback doubles the factor from 1 to 2, turns rating off, and sends a mail intent.
        assertEquals(2, settings.getRatingLaterFactor());
        assertFalse(settings.isRatingEnabled());
        assertEquals(Intent.ACTION_SENDTO, host.outside.get(0).getAction());

        // Rating re-enabled at factor 2 shows again at 10 sessions. "No, thanks" turns it off and
        // sends nothing, so outside still holds only the earlier mail intent.
        assertEquals("rating", promptAt(10, 2, true, false));
        MenuTest.tap(host, screen, "No, thanks");
        assertFalse(settings.isRatingEnabled());
        assertEquals(1, host.outside.size());
    }

    @Test
    public void shareButtonsTurnThePromptOffAndOnlyOkShares() throws Exception {
        assertEquals("share", promptAt(11, 1, false, true));
        // Cancel turns the share prompt off without sending anything.
        MenuTest.tap(host, screen, "Cancel");
        assertFalse(settings.isShareEnabled());
        assertTrue(host.outside.isEmpty());

        assertEquals("share", promptAt(11, 1, false, true));
        assertTrue(screen.describe().contains("Do you like M360 Sender? Tell your friends about it."));
        // Share also turns the prompt off, and is the only button that sends a chooser.
        MenuTest.tap(host, screen, "Share");
        assertFalse(settings.isShareEnabled());
        assertEquals(Intent.ACTION_CHOOSER, host.outside.get(0).getAction());
    }

    @Test
    public void upgradeYesOpensTheLicensorStorePageOrElseTheWebPage() throws Exception {
        // The upgrade dialog is shown directly by its tag. No link is blocked yet, so the market
        // URI goes out as is.
        Activity main = host.start(MainActivity.class.getName());
        new UpgradeDialogFragment().show(main.getFragmentManager(), UpgradeDialogFragment.DIALOG_UPGRADE_TAG);
        host.pump();
        MenuTest.tap(host, screen, "Upgrade");
        assertEquals("market://details?id=com.galsario.m360.licensor", host.outside.get(0).getDataString());

        // Now only the web link resolves, so the second Upgrade falls back to it, as the second
        // outside intent.
        browserOpens("http://market.android.com/details?id=com.galsario.m360.licensor");
        new UpgradeDialogFragment().show(main.getFragmentManager(), UpgradeDialogFragment.DIALOG_UPGRADE_TAG);
        host.pump();
        MenuTest.tap(host, screen, "Upgrade");
        assertEquals("http://market.android.com/details?id=com.galsario.m360.licensor", host.outside.get(1).getDataString());
    }
}
