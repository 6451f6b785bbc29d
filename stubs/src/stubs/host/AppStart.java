package stubs.host;

import android.content.Intent;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.ReceiverCode;
import stubs.receiver.Receiver;

/**
 * The start: runs the app in Robolectric as Android starts it (its Application, then the launcher
 * activity, or the activity that -Dstart.activity names, as `am start` does) and prints each screen
 * that shows until it settles. -Dstart.taps="A,B" then taps what shows each text, one per settled
 * screen. Run: mvn -q test -Dtest=AppStart [-Dstart.activity=com.galsario.m360.MainActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Screen screen = new Screen(host);
        // The backend API and tracking server that the assistant reaches (names in stubs/hosts).
        new stubs.backend.Backend();
        // The receivers on the loopback network, announced before the app starts.
        Receiver living = new Receiver("Living Room"), study = new Receiver("Study"), kitchen = new Receiver("Kitchen Speaker");
        study.password = "1234";
        living.publish(host, true, true);
        study.publish(host, true, false);
        kitchen.publish(host, false, true);
        System.out.println("> receivers: Living Room (no password), Study (password " + study.password + "), Kitchen Speaker (no password)");
        // Living Room's assistant code, registered as a receiver does, and its QR code before the camera.
        String payload = ReceiverCode.payload(living.name, living.airplayPort());
        ReceiverCode.register("424242", payload);
        System.setProperty(CaptureActivity.IMAGE_PROPERTY, ReceiverCode.qrImage(payload).getPath());
        System.out.println("> assistant: code 424242 and the camera's QR code lead to Living Room");
        host.wifi("Home Wi-Fi");
        host.start(emptyToNull(System.getProperty("start.activity")));
        int seen = 0;
        seen = settle(host, screen, seen);
        String taps = System.getProperty("start.taps", "");
        for (String tap : taps.split(",")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            System.out.println("> tap \"" + tap.trim() + "\"" + (screen.tap(tap.trim()) ? "" : ": nothing shows it"));
            seen = settle(host, screen, seen);
        }
    }

    private static int settle(Host host, Screen screen, int seen) {
        screen.settle(3000, 15000, true);
        for (; seen < host.outside.size(); seen++) {
            Intent intent = host.outside.get(seen);
            System.out.println("> to another app: " + intent + " " + intent.getExtras());
        }
        return seen;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
