package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.EditText;

import com.galsario.fulong.task.FulongTaskTest;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.recent.dao.AirplayServer;
import com.galsario.m360.tx.pro.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.host.Host;
import stubs.host.Screen;
import stubs.receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    /** The placeholder key that AssistantDialog.parseScanResult gives AesCipher. */
    private static final String KEY = "AES_KEY_PLACEHOLDER";

    private Backend backend;
    private Receiver receiver;
    private Host host;
    private Screen screen;
    private final List<AppService.SessionState> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        receiver = new Receiver("Living Room");
        host = new Host();
        screen = new Screen(host);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        host.start(MainActivity.class.getName());
        host.pump();
        host.service().addStateListener((state, arg1) -> states.add(state));
    }

    @After
    public void tearDown() throws Exception {
        host.service().close();
        host.pump();
        receiver.close();
        backend.close();
    }

    @Test
    public void codeLeadsToProbeAndSession() throws Exception {
        FulongTaskTest.register("424242", payload(receiver.airplayPort()));
        open();
        enter("424242");
        waitFor(() -> states.contains(AppService.SessionState.STARTED));
        assertEquals("DeviceName=" + new SettingsStore(host.app).getDeviceName(), receiver.probes().get(0));
        assertNotNull(host.projection);
        AirplayServer server = (AirplayServer) host.service().getSessionData();
        assertEquals(receiver.name, server.getName());
        assertEquals(receiver.airplayPort(), server.getAirplayPort());
        assertNull(host.top().getFragmentManager().findFragmentByTag("DIALOG_PROGRESS"));
        // tracking is on by default: the token lookup (api 35) is reported with the client's info
        waitFor(() -> backend.referers.stream().anyMatch(r -> r.startsWith("ver=3,") && r.contains(",api=35,r=1,")));
    }

    @Test
    public void emptyUnknownCodeAndDownBackendGiveAlerts() throws Exception {
        open();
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
        System.setProperty(CaptureActivity.IMAGE_PROPERTY, "/nonexistent.png");
        open();
        assertTrue(screen.tap("Scan QR code"));
        alert("The scanned code could not be read.");

        File image = File.createTempFile("qr-code", ".png");
        ImageIO.write(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(payload(receiver.airplayPort()),
                BarcodeFormat.QR_CODE, 400, 400)), "png", image);
        System.setProperty(CaptureActivity.IMAGE_PROPERTY, image.getPath());
        assertTrue(screen.tap("Scan QR code"));
        waitFor(() -> states.contains(AppService.SessionState.STARTED));
        assertEquals(1, receiver.probes().size());
    }

    @Test
    public void noProbeAnswerGivesConnectFailed() throws Exception {
        int port = receiver.airplayPort();
        receiver.close();
        FulongTaskTest.register("161803", payload(port));
        open();
        enter("161803");
        waitFor(() -> screen.describe().contains("Could not connect to the receiver."));
        assertFalse(host.service().isActive());
    }

    @Test
    public void trackingFollowsTheSetting() throws Exception {
        new SettingsStore(host.app).setTrackingEnabled(false);
        open();
        FulongTaskTest.register("577215", payload(receiver.airplayPort()));
        enter("577215");
        waitFor(() -> receiver.probes().size() == 1);
        assertTrue(backend.referers.isEmpty());
    }

    /** The receiver's interfaces as its code carries them: AES-encrypted JSON, Base64. */
    private static String payload(int port) throws Exception {
        String json = "{\"code\":\"1\",\"name\":\"Living Room\",\"port\":" + port
                + ",\"interfaces\":[{\"ip\":\"127.0.0.1\",\"mac\":\"aabbccddee01\"}]}";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY.getBytes(), 16), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    private void open() {
        assertTrue(screen.tap("Connect with a code"));
        host.pump();
    }

    private void enter(String code) {
        List<android.app.Dialog> dialogs = Screen.dialogs();
        ((EditText) dialogs.get(0).findViewById(R.id.edit_code)).setText(code);
        assertTrue(screen.tap("Connect"));
    }

    /** Waits for the assistant's alert with the message, then closes it. */
    private void alert(String message) {
        waitFor(() -> screen.describe().contains(message));
        assertTrue(screen.tap("OK"));
        host.pump();
        assertFalse(screen.describe().contains(message));
    }

    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.advance(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
