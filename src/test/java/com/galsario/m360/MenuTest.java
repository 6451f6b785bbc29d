/*
 * Drives the main screen's menu by tapping texts and checks the intents that leave the app, which
 * host.outside holds in the order they were sent. The first test chains share, contact, settings,
 * back and exit on one host and service. The second installs only the system chooser so that
 * contact has to fall back. The tap helper, also used by PromptTest, asserts each text was found
 * and pumps after every tap, so the next tap sees the resulting screen.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galsario.m360.preference.PreferenceViewActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.host.Screen;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void shareContactSettingsAndExit() throws Exception {
        Host host = new Host();
        Screen screen = new Screen(host);
        AppService service = host.service();
        host.start(MainActivity.class.getName());
        host.pump();

        // Share and Contact us each send one outside intent: the share chooser first, then the
        // mail intent.
        tap(host, screen, "Share", "Contact us");
        Intent chooser = host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT; its text is checked in full.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try M360 Sender: http://market.android.com/details?id=com.galsario.m360.tx.pro",
                share.getStringExtra(Intent.EXTRA_TEXT));

        Intent mail = host.outside.get(1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[Mirroring360 Feedback] 20"));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Passing body as the assertion message prints the whole body if a check fails.
        assertTrue(body, body.startsWith("[App Version]: Mirroring360 Sender v1.1.2.6 r10102006\n[Android Device]: "));
        assertTrue(body, body.contains("\n[Locale]: en-US\n"));
        // The attachment must be the app's log file under AppContext.storageDir, and it must not
        // be empty.
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(AppContext.storageDir, AppContext.logFileName), log);
        assertTrue(log.length() > 0);

        tap(host, screen, "Settings");
        assertTrue(host.top() instanceof PreferenceViewActivity);
        // Back returns to the main screen; Exit must then make the service stop itself and leave
        // no activity on top.
        tap(host, screen, "Back", "Exit");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(host.top());
    }

    @Test
    public void contactFallsBackToTheChooserWhenNoMailAppTakesTheAddress() throws Exception {
        Host host = new Host();
        Screen screen = new Screen(host);
        // With checkActivities on, only installed activities resolve, so the mail intent finds no
        // app.
        shadowOf(host.app).checkActivities(true);
        // The system's chooser is always there; no mail app is.
        host.installApp(new Intent(Intent.ACTION_CHOOSER), "android", "com.android.internal.app.ChooserActivity");
        host.start(MainActivity.class.getName());
        host.pump();

        tap(host, screen, "Contact us");
        // The single outside intent is a chooser wrapping an ACTION_SEND with the same feedback
        // subject.
        assertEquals(1, host.outside.size());
        Intent send = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[Mirroring360 Feedback] "));
    }

    /**
     * Fails on the first text the screen cannot tap, naming that text.
     */
    static void tap(Host host, Screen screen, String... texts) {
        for (String text : texts) {
            assertTrue(text, screen.tap(text));
            host.pump();
        }
    }
}
