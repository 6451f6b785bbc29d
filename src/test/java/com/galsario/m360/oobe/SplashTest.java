/*
 * Checks the splash screen's timing and where it leads, with time driven by host.advance. At 1.4 s
 * the logo is shown and no dialog is up, and a dialog appears only after the delay and the logo
 * animation have run. When the installation check fails, the splash warns and Close finishes it.
 * When the check result is forced to VALID, the splash opens the intro on first run and the server
 * list otherwise.
 */
package com.galsario.m360.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.galsario.m360.AppContext;
import com.galsario.m360.MainActivity;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.host.Screen;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void logoAnimatesAfterDelayThenRefusedCheckWarnsAndCancelFinishes() throws Exception {
        Host host = new Host();
        Screen screen = new Screen(host);
        // The start time is read from the same uptime clock that host.advance moves.
        long started = SystemClock.uptimeMillis();
        Activity splash = host.start(null);
        View logo = splash.findViewById(R.id.first_logo);
        host.advance(1400);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertTrue(Screen.dialogs().isEmpty());
        // Time steps forward 50 ms at a time, for up to two more seconds, until the warning dialog
        // opens.
        for (int i = 0; i < 40 && Screen.dialogs().isEmpty(); i++) {
            host.advance(50);
        }
        // The warning follows the 1.6 s delay and the 0.6 s logo animation.
        assertTrue(SystemClock.uptimeMillis() - started >= 2200);
        // The logo is hidden once its animation has ended.
        assertEquals(View.GONE, logo.getVisibility());
        assertTrue(screen.describe().contains("Invalid installation"));
        assertTrue(screen.tap("Close"));
        host.pump();
        assertNull(host.top());
    }

    @Test
    public void passedCheckRoutesToIntroOnFirstRunElseToServerList() throws Exception {
        Host host = new Host();
        Field checkResult = AppContext.class.getDeclaredField("checkResult");
        // Reflection sets the application object's private checkResult field, so the splash sees a
        // passed check.
        checkResult.setAccessible(true);
        checkResult.set(host.app, AppContext.CheckResult.VALID);
        host.start(null);
        // 2.5 s covers the 1.6 s delay plus the 0.6 s animation.
        host.advance(2500);
        assertTrue(host.top() instanceof FirstOOBEActivity);

        // With first run cleared, the same start goes to the server list.
        new SettingsStore(host.app).setFirstRun(false);
        host.start(null);
        host.advance(2500);
        assertTrue(host.top() instanceof MainActivity);
    }
}
