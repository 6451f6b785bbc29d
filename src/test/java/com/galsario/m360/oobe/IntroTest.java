/*
 * Walks the three-page first-run introduction through the stub host and screen. The first test
 * swipes to the last page, steps back, unchecks the tracking box and accepts, which must clear the
 * first-run flag and open MainActivity. The second test declines, which closes the intro but keeps
 * the flag, and then presses Back on the first page, which also leaves. Page changes are checked
 * both on the ViewPager's current item and on which indicator child is enabled.
 */
package com.galsario.m360.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.galsario.m360.MainActivity;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.host.Screen;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    @Test
    public void pagesWithIndicatorsBackStepsTrackingBoxAndAcceptOpensServerList() throws Exception {
        Host host = new Host();
        Screen screen = new Screen(host);
        Activity intro = host.start(FirstOOBEActivity.class.getName());
        ViewPager pager = (ViewPager) intro.findViewById(R.id.oobe_view_pager);
        ViewGroup indicators = (ViewGroup) intro.findViewById(R.id.oobe_indicator_layout);
        // There is one indicator per page.
        assertEquals(3, indicators.getChildCount());
        assertTrue(screen.describe().contains("Swipe left to continue."));

        // Each tap on the swipe hint moves one page forward, here from 0 to 2; host.pump lets the
        // pager settle before the checks.
        screen.tap("Swipe");
        screen.tap("Swipe");
        host.pump();
        assertEquals(2, pager.getCurrentItem());
        // The current page's indicator is enabled and the first page's is not.
        assertTrue(indicators.getChildAt(2).isEnabled());
        assertFalse(indicators.getChildAt(0).isEnabled());
        // The last page shows the terms of use in a web view.
        assertTrue(screen.describe().contains("web: file:///android_asset/terms_of_use.txt"));

        screen.tap("Back");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(indicators.getChildAt(1).isEnabled());
        assertFalse(indicators.getChildAt(2).isEnabled());
        screen.tap("Swipe");
        host.pump();

        SettingsStore settings = new SettingsStore(host.app);
        // After this tap, the store reports tracking as off.
        assertTrue(screen.tap("Send anonymous usage statistics"));
        assertFalse(settings.isTrackingEnabled());
        assertTrue(screen.tap("Accept"));
        host.pump();
        assertFalse(settings.isFirstRun());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void declineClosesIntroKeepingFirstRunAndBackOnFirstPageLeaves() throws Exception {
        Host host = new Host();
        Screen screen = new Screen(host);
        host.start(FirstOOBEActivity.class.getName());
        screen.tap("Swipe");
        screen.tap("Swipe");
        host.pump();
        assertTrue(screen.tap("Decline"));
        host.pump();
        // After Decline, no activity is left on top.
        assertNull(host.top());
        assertTrue(new SettingsStore(host.app).isFirstRun());

        host.start(FirstOOBEActivity.class.getName());
        screen.tap("Back");
        host.pump();
        assertNull(host.top());
    }
}
