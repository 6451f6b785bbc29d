/*
 * Robolectric tests for app-wide setup inside a stub host. One test checks that a logged line is
 * written to the log file under AppContext.storageDir together with its level, tag and calling
 * method. The other raises a crash report through ACRA, answers its dialog and waits until an
 * email intent leaves the app.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

import stubs.host.Host;
import stubs.host.Screen;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    @Test
    public void appLogLinesLandInTheRollingFileUnderStorageDir() throws Exception {
        // The Host is built only for its side effects; the log file's path is then read from
        // AppContext.
        new Host();
        // nanoTime makes the line unique, so a match cannot come from an earlier run's entries in
        // the same file.
        String line = "log line " + System.nanoTime();
        LoggerFactory.getLogger("ST-M360").info(line);
        String log = new String(Files.readAllBytes(new File(AppContext.storageDir, AppContext.logFileName).toPath()));
        // The expected layout puts the level and tag before a bracket, and the caller's
        // class::method before the message text.
        assertTrue(log.contains(" INFO/ST-M360 [") && log.contains("AppContextTest::appLogLinesLandInTheRollingFileUnderStorageDir " + line));
    }

    @Test
    public void crashAsksInTheDialogThenMailsTheReport() throws Exception {
        Host host = new Host();
        Screen screen = new Screen(host);
        // Robolectric keeps ACRA's statics from an earlier test's Application; a new process has none.
        Field application = ACRA.class.getDeclaredField("mApplication");
        application.setAccessible(true);
        if (application.get(null) != host.app) {
            application.set(null, null);
            ACRA.init(host.app);
        }
        assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
        host.start(MainActivity.class.getName());
        ACRA.getErrorReporter().handleException(new IllegalStateException("crash for the report"));
        // The report is written and the toast has shown before the dialog comes up.
        for (int i = 0; i < 100 && !(host.top() instanceof CrashReportDialog); i++) {
            // Up to 100 steps of 100 ms, ten seconds of host time, for the dialog to become the
            // top activity; the assertion below fails if it never does.
            host.advance(100);
        }
        assertTrue(screen.describe().contains("An unexpected error occurred. Do you want to send a crash report"));
        assertTrue(screen.tap("OK"));
        // After OK, up to 50 steps of 100 ms, five seconds, for an intent to reach host.outside.
        for (int i = 0; i < 50 && host.outside.isEmpty(); i++) {
            host.advance(100);
        }
        Intent mail = host.outside.get(0);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("crash for the report"));
    }
}
