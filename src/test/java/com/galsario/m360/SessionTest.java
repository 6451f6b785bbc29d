/*
 * Drives mirroring sessions end to end against a stub host, screen and receiver: each test taps
 * the published receiver in the server list and then checks the state changes the service reports,
 * what the screen shows and the bytes the receiver got. setUp publishes the receiver, starts
 * MainActivity and registers a listener that records each state change as "STATE arg" in states.
 * Tests wait on that list and on screen descriptions through waitFor, which polls via host.await.
 * The recorded sequences pair each ending with an argument: 0 for a user stop, and negative values
 * for the rejected, lost, unsupported and cancelled-password cases.
 */
package com.galsario.m360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.host.Host;
import stubs.host.Screen;
import stubs.media.ShadowSurfaceEncoder;
import stubs.receiver.Receiver;

/** Mirroring sessions from a tap on a receiver in the server list to their end. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Host host;
    private Screen screen;
    private Receiver receiver;
    private MainActivity activity;
    /**
     * The service's state listener appends to this list while waitFor conditions read it; a
     * CopyOnWriteArrayList lets contains, get and toString run while entries are being added.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        screen = new Screen(host);
        receiver = new Receiver("Living Room");
        receiver.publish(host, true, false);
        activity = (MainActivity) host.start(MainActivity.class.getName());
        host.service().addStateListener((state, arg1) -> states.add(state + " " + arg1));
        // Setup finishes only once the server list has a row for the published receiver, so taps
        // in the tests can find it.
        waitFor(() -> screen.describe().contains("row: Living Room"));
    }

    @After
    public void tearDown() throws Exception {
        host.endSession();
        receiver.close();
    }

    private void waitFor(BooleanSupplier condition) {
        // On timeout it fails with the current screen description and the recorded states as the
        // message, which shows how far the session got.
        assertTrue(screen.describe() + states, host.await(condition));
    }

    private boolean shows(String text) {
        return screen.describe().contains(text);
    }

    private void tapAndStart() {
        // Earlier states are cleared so the wait below, and the tests' exact sequence checks, see
        // only this session.
        states.clear();
        assertTrue(screen.tap("Living Room"));
        // A session counts as started only when the service has reported STARTED and at least one
        // frame has reached the receiver.
        waitFor(() -> states.contains("STARTED 0") && receiver.frames() > 0);
    }

    private void waitForList() {
        // The last recorded state, not just any state, must be STOPPED, and the SERVERS fragment
        // must be visible again; after that the service must no longer report itself active.
        waitFor(() -> !states.isEmpty() && states.get(states.size() - 1).startsWith("STOPPED")
                && activity.getFragmentManager().findFragmentByTag("SERVERS").isVisible());
        assertFalse(host.service().isActive());
    }

    private static ByteBuffer le(byte[] bytes) {
        // Packet headers are read little-endian, while the avcC codec record is read with
        // ByteBuffer's default big-endian order.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void tapMirrorsTheScreenToTheReceiver() {
        tapAndStart();
        assertEquals("[STARTING 0, STARTED 0]", states.toString());
        // Waiting for one second of duration, a heartbeat and more than ten frames shows that the
        // session keeps running after it starts.
        waitFor(() -> shows("Duration: 00:00:01") && receiver.heartBeats() > 0 && receiver.frames() > 10);
        assertTrue(shows("Living Room\n  Duration: 00:00:01\n"));
        // The first session on a fresh store counts as one.
        assertEquals(1, new SettingsStore(activity).getSessionCount());
        // Mirroring holds a wake lock while the session runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The codec record carries the encoder device's SPS and PPS for the size the header names.
        ByteBuffer codecHeader = le(receiver.header(1));
        // The video width and height are floats at offsets 16 and 20 of the codec header, and the
        // shadow encoder produces its SPS for that size.
        byte[] sps = ShadowSurfaceEncoder.sps((int) codecHeader.getFloat(16), (int) codecHeader.getFloat(20));
        // Both parameter sets come from the shadow encoder with four leading bytes that the record
        // does not carry, so those bytes are dropped before comparing.
        sps = Arrays.copyOfRange(sps, 4, sps.length);
        byte[] pps = Arrays.copyOfRange(ShadowSurfaceEncoder.pps(), 4, ShadowSurfaceEncoder.pps().length);
        // This buffer stays big-endian, as avcC length fields are.
        ByteBuffer record = ByteBuffer.wrap(receiver.codecRecord());
        // avcC: version 1, profile, compatibility and level from the SPS, 4-byte NAL lengths, one SPS
        assertArrayEquals(new byte[] {1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1},
                Arrays.copyOf(receiver.codecRecord(), 6));
        record.position(6);
        // A two-byte SPS length comes first, then the SPS bytes.
        byte[] sentSps = new byte[record.getShort()];
        record.get(sentSps);
        // Next comes the count of PPS entries, which must be one.
        assertEquals(1, record.get());
        byte[] sentPps = new byte[record.getShort()];
        record.get(sentPps);
        assertArrayEquals(sps, sentSps);
        assertArrayEquals(pps, sentPps);
        // Nothing may follow the single PPS.
        assertFalse(record.hasRemaining());
    }

    /** The headers as the receiver got them: sizes, types, NTP time of the timing server's clock, layout. */
    @Test
    public void packetHeadersAsSent() {
        tapAndStart();
        // The test waits for a heartbeat so that header(2) holds one.
        waitFor(() -> receiver.heartBeats() > 0);
        // This test reads header(1) as the codec header, header(0) as the frame header and
        // header(2) as the heartbeat header.
        ByteBuffer codec = le(receiver.header(1));
        ByteBuffer frame = le(receiver.header(0));
        ByteBuffer beat = le(receiver.header(2));
        // The first int matches the codec record's length in the codec header and is 0 in the
        // heartbeat header.
        assertEquals(receiver.codecRecord().length, codec.getInt(0));
        assertEquals(6, codec.getShort(6));
        assertEquals(6, frame.getShort(6));
        assertEquals(0x1E, beat.getShort(6));
        assertEquals(0, beat.getInt(0));
        // seconds of SystemClock.uptimeMillis (NtpTimingServer's clock) at 12, its fraction at 8
        long now = SystemClock.uptimeMillis() / 1000;
        // Up to two seconds may pass between the stamping of the heartbeat and this check.
        assertTrue(beat.getInt(12) <= now && beat.getInt(12) >= now - 2);
        float videoWidth = codec.getFloat(16);
        float videoHeight = codec.getFloat(20);
        // Frame headers repeat the video size at offsets 40 and 44.
        assertEquals(videoWidth, frame.getFloat(40), 0);
        assertEquals(videoHeight, frame.getFloat(44), 0);
        // the video fitted into the receiver's screen, centred
        float scale = Math.min(Receiver.WIDTH / videoWidth, Receiver.HEIGHT / videoHeight);
        // The displayed size sits at offsets 56 and 60 and the offsets at 48 and 52, each within a
        // hundredth to allow for float rounding.
        assertEquals(scale * videoWidth, frame.getFloat(56), 0.01);
        assertEquals(scale * videoHeight, frame.getFloat(60), 0.01);
        assertEquals((Receiver.WIDTH - scale * videoWidth) / 2, frame.getFloat(48), 0.01);
        assertEquals((Receiver.HEIGHT - scale * videoHeight) / 2, frame.getFloat(52), 0.01);
        assertArrayEquals(new byte[128 - 16], Arrays.copyOfRange(receiver.header(2), 16, 128));
    }

    @Test
    public void unlicensedSessionOffersTheUpgradeAfterThreeSeconds() {
        tapAndStart();
        // A fresh install is not licensed, and that is what brings up the offer.
        assertFalse(host.service().isLicensed());
        // At two seconds the offer is not yet shown; waitFor then lets time run until it appears.
        host.advance(2000);
        assertFalse(shows("Upgrade"));
        waitFor(() -> shows("Upgrade"));
        // Tapping it sends a market view intent for the licensor package, which host.outside
        // records as the latest intent leaving the app.
        screen.tap("Upgrade");
        host.pump();
        assertEquals("market://details?id=com.galsario.m360.licensor", host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void passwordDialogRetriesUntilTheRightPassword() {
        receiver.password = "1234";
        screen.tap("Living Room");
        waitFor(() -> shows("This receiver needs a password."));
        // The password dialog opens with OK disabled while the field is empty.
        assertTrue(shows("(disabled) OK"));
        // the keyboard's action key on the empty field sends nothing
        passwordField().onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Half a second later there is still only the one STARTING -1 that came with the password
        // request, so nothing was sent.
        host.advance(500);
        assertEquals(1, states.stream().filter("STARTING -1"::equals).count());
        assertTrue(shows("This receiver needs a password."));
        type("0000");
        // A wrong password brings another STARTING -1 and the same dialog again, and no frames are
        // sent.
        waitFor(() -> states.stream().filter("STARTING -1"::equals).count() == 2 && shows("This receiver needs a password."));
        assertEquals(0, receiver.frames());
        type("1234");
        // The right password starts the session.
        waitFor(() -> states.contains("STARTED 0") && receiver.frames() > 0);
        assertTrue(shows("Living Room\n  Duration: "));
    }

    @Test
    public void passwordCancelClosesTheSessionBeforeItStarted() {
        receiver.password = "1234";
        screen.tap("Living Room");
        waitFor(() -> shows("This receiver needs a password."));
        screen.tap("Cancel");
        waitForList();
        // Cancel ends the pending session with -4 in both STOPPING and STOPPED, after the -1 that
        // asked for the password.
        assertEquals("[STARTING 0, STARTING -1, STOPPING -4, STOPPED -4]", states.toString());
    }

    private void type(String password) {
        // The assertion in the next line fails if OK could not be tapped, for example while it is
        // still disabled.
        passwordField().setText(password);
        assertTrue(screen.tap("OK"));
    }

    private static EditText passwordField() {
        // The field comes from the most recently opened dialog, because each retry shows the
        // password dialog again.
        List<Dialog> dialogs = Screen.dialogs();
        return dialogs.get(dialogs.size() - 1).findViewById(R.id.edit_password);
    }

    @Test
    public void rejectedAndLostSessionsShowTheirDialogs() throws Exception {
        // When the receiver refuses, the session stops with -5 and the rejection dialog appears.
        receiver.reject = true;
        screen.tap("Living Room");
        waitForList();
        assertTrue(shows("The receiver rejected the connection."));
        assertEquals("[STARTING 0, STOPPING -5, STOPPED -5]", states.toString());
        // Dismissing the dialog lets the list be tapped again.
        screen.tap("OK");

        receiver.reject = false;
        tapAndStart();
        // Dropping the connection mid-session ends it with -3 and shows the lost-connection
        // dialog.
        receiver.drop();
        waitForList();
        assertTrue(shows("The connection to the receiver was lost."));
        assertEquals("[STARTING 0, STARTED 0, STOPPING -3, STOPPED -3]", states.toString());
    }

    @Test
    public void failedConnectionShowsTheInvalidDialog() throws Exception {
        // With the receiver closed, the tap ends with -2 and the unsupported-receiver dialog.
        receiver.close();
        screen.tap("Living Room");
        waitForList();
        assertTrue(shows("This receiver is not supported."));
        assertEquals("[STARTING 0, STOPPING -2, STOPPED -2]", states.toString());
    }

    @Test
    public void stopButtonNotificationCloseAndMenuExitEndTheSession() throws Exception {
        tapAndStart();
        // The Stop button ends the session with 0 in both stopping states.
        screen.tap("Stop");
        waitForList();
        assertEquals("[STARTING 0, STARTED 0, STOPPING 0, STOPPED 0]", states.toString());

        tapAndStart();
        // The notification's Close action also returns to the list.
        notificationAction("Close").send();
        waitForList();

        tapAndStart();
        // The menu's Exit stops the session and finishes the activity; host.pump runs the queued
        // work before the checks.
        screen.tap("Exit");
        host.pump();
        assertTrue(activity.isFinishing());
        assertEquals("STOPPED 0", states.get(states.size() - 1));
    }

    @Test
    public void notificationPausesAndResumesTheFrames() throws Exception {
        tapAndStart();
        notificationAction("Pause").send();
        // The wait lets frames already on their way arrive before the count is taken.
        host.advance(300);
        int frames = receiver.frames();
        // No new frames may arrive in the next half second while paused.
        host.advance(500);
        assertEquals(frames, receiver.frames());
        notificationAction("Resume").send();
        // After Resume, more than five further frames must arrive.
        waitFor(() -> receiver.frames() > frames + 5);
    }

    private PendingIntent notificationAction(String title) {
        // Pending work runs first so that the notification shows the current session state when it
        // is read.
        host.pump();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID);
        for (Notification.Action action : notification.actions) {
            // Action titles are CharSequence, so contentEquals is used rather than equals.
            if (title.contentEquals(action.title)) {
                return action.actionIntent;
            }
        }
        // If the title is missing, the error lists the actions that are present.
        throw new AssertionError("no " + title + " in " + Arrays.toString(notification.actions));
    }
}
