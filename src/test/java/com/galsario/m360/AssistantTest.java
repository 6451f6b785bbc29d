/*
 * End-to-end Robolectric tests of the connect-with-a-code assistant. A stub backend resolves
 * receiver codes, a stub receiver answers probes, and a stub host runs MainActivity and the
 * AppService. Each test opens the code dialog, enters or scans a code, and then waits on session
 * states collected by a listener, on text shown on screen, or on the receiver's probe log and the
 * backend's referers.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.recent.dao.AirplayServer;
import com.galsario.m360.tx.pro.R;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.backend.ReceiverCode;
import stubs.host.Host;
import stubs.host.Screen;
import stubs.receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    private Backend backend;
    private Receiver receiver;
    private Host host;
    private Screen screen;
    /**
     * A thread-safe list, so states added by the service listener can be read while the test polls
     * it.
     */
    private final List<AppService.SessionState> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        receiver = new Receiver("Living Room");
        host = new Host();
        screen = new Screen(host);
        host.start(MainActivity.class.getName());
        host.pump();
        host.service().addStateListener((state, arg1) -> states.add(state));
    }

    @After
    public void tearDown() throws Exception {
        // Ends any session first, then stops the receiver and the backend it used.
        host.endSession();
        receiver.close();
        backend.close();
    }

    @Test
    public void codeLeadsToProbeAndSession() throws Exception {
        // The payload carries the receiver's name and AirPlay port, and the session data must echo
        // both back.
        ReceiverCode.register("424242", ReceiverCode.payload(receiver.name, receiver.airplayPort()));
        open();
        enter("424242");
        waitFor(() -> states.contains(AppService.SessionState.STARTED));
        // The first probe the receiver saw carries the device name held in the settings.
        assertEquals("DeviceName=" + new SettingsStore(host.app).getDeviceName(), receiver.probes().get(0));
        assertNotNull(host.projection);
        AirplayServer server = (AirplayServer) host.service().getSessionData();
        assertEquals(receiver.name, server.getName());
        assertEquals(receiver.airplayPort(), server.getAirplayPort());
        // The progress dialog must be gone once the session has started.
        assertNull(host.top().getFragmentManager().findFragmentByTag("DIALOG_PROGRESS"));
        // tracking is on by default: the token lookup (api 35) is reported with the client's info
        waitFor(() -> backend.referers.stream().anyMatch(r -> r.startsWith("ver=3,") && r.contains(",api=35,r=1,")));
    }

    @Test
    public void codeAfterTheScreenWasRecreatedStartsTheSession() throws Exception {
        ReceiverCode.register("141421", ReceiverCode.payload(receiver.name, receiver.airplayPort()));
        open();
        host.recreate();
        host.pump();
        enter("141421");
        waitFor(() -> states.contains(AppService.SessionState.STARTED));
    }

    @Test
    public void emptyUnknownCodeAndDownBackendGiveAlerts() throws Exception {
        open();
        // An empty code and an unknown code both give the same invalid-code alert; once the
        // backend is closed, a further code gives the service alert and no probe ever reaches the
        // receiver.
        enter("");
        alert("The code is not valid.");
        enter("999999");
        alert("The code is not valid.");
        backend.close();
        enter("424242");
        alert("The service could not be reached. Please try again later.");
        assertTrue(receiver.probes().isEmpty());
    }

    @Test
    public void qrCodeLeadsToProbeAndSession() throws Exception {
        // A path to no file makes the scan fail with the unreadable-code alert.
        System.setProperty(CaptureActivity.IMAGE_PROPERTY, "/nonexistent.png");
        open();
        assertTrue(screen.tap("Scan QR code"));
        alert("The scanned code could not be read.");

        // A QR image of a valid payload makes the next scan succeed, leading to exactly one probe.
        File image = ReceiverCode.qrImage(ReceiverCode.payload(receiver.name, receiver.airplayPort()));
        System.setProperty(CaptureActivity.IMAGE_PROPERTY, image.getPath());
        assertTrue(screen.tap("Scan QR code"));
        waitFor(() -> states.contains(AppService.SessionState.STARTED));
        assertEquals(1, receiver.probes().size());
    }

    @Test
    public void noProbeAnswerGivesConnectFailed() throws Exception {
        // The port is read before closing, so the code points at a receiver that no longer
        // answers; the error is shown and the service ends up inactive.
        int port = receiver.airplayPort();
        receiver.close();
        ReceiverCode.register("161803", ReceiverCode.payload(receiver.name, port));
        open();
        enter("161803");
        waitFor(() -> screen.describe().contains("Could not connect to the receiver."));
        assertFalse(host.service().isActive());
    }

    @Test
    public void trackingFollowsTheSetting() throws Exception {
        // With tracking off the probe still happens, but the backend records no referer.
        new SettingsStore(host.app).setTrackingEnabled(false);
        open();
        ReceiverCode.register("577215", ReceiverCode.payload(receiver.name, receiver.airplayPort()));
        enter("577215");
        waitFor(() -> receiver.probes().size() == 1);
        assertTrue(backend.referers.isEmpty());
    }

    private void open() {
        assertTrue(screen.tap("Connect with a code"));
        host.pump();
    }

    private void enter(String code) {
        // The first open dialog is taken as the code dialog; the code goes into its edit field
        // before Connect is tapped.
        List<android.app.Dialog> dialogs = Screen.dialogs();
        ((EditText) dialogs.get(0).findViewById(R.id.edit_code)).setText(code);
        assertTrue(screen.tap("Connect"));
    }

    /** Waits for the assistant's alert with the message, then closes it. */
    private void alert(String message) {
        waitFor(() -> screen.describe().contains(message));
        assertTrue(screen.tap("OK"));
        host.pump();
        // Checks that the alert is gone after OK, so a following alert with the same text has to
        // be a new one.
        assertFalse(screen.describe().contains(message));
    }

    private void waitFor(BooleanSupplier condition) {
        // host.await decides how long to wait; a false return fails the test.
        assertTrue(host.await(condition));
    }
}
