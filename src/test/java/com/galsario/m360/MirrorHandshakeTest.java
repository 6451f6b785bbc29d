package com.galsario.m360;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mirroring handshake with receivers whose answers are out of the ordinary. */
@RunWith(RobolectricTestRunner.class)
public class MirrorHandshakeTest {
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
            + "<key>height</key><integer>720</integer><key>width</key><integer>1280</integer>"
            + "<key>version</key><string>150.33</string></dict>" + " ".repeat(9000) + "</plist>\n";
    private static final String OK = "HTTP/1.1 200 OK\r\nContent-Length: " + PLIST.length() + "\r\n\r\n";
    private static final String ERROR = "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n";

    @Test
    public void answersThatEndOrCompleteTheHandshake() throws Exception {
        // a long description that comes in two parts
        assertEquals(List.of("1280x720"), handshake("001122334455", false, OK + PLIST.substring(0, 100), PLIST.substring(100)));
        // the receiver hangs up within the headers
        assertEquals(List.of("stopped"), handshake("001122334455", true, "HTTP/1.1 200 OK\r\nContent-Le"));
        // a server error to both requests
        assertEquals(List.of("stopped"), handshake("001122334455", false, ERROR, ERROR));
        // a device id that is not hex fails once the timing server runs
        assertEquals(List.of("stopped"), handshake("not-hex", false, OK + PLIST));
    }

    /**
     * Runs the handshake against a receiver that answers each request with the next reply that
     * starts with HTTP (a part that does not goes out after a pause, as a later TCP segment) and,
     * when hangUp is set, closes the connection after the last. Returns what the listener heard
     * first.
     */
    private static List<String> handshake(String deviceId, boolean hangUp, String... replies) throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    for (int i = 0; i < replies.length; i++) {
                        if (replies[i].startsWith("HTTP")) {
                            // a request ends with its blank line (the GETs have no body)
                            for (int ends = 0; ends < 4; ) {
                                int c = in.read();
                                ends = c == '\r' || c == '\n' ? ends + 1 : c < 0 ? 4 : 0;
                            }
                        } else {
                            Thread.sleep(200);
                        }
                        socket.getOutputStream().write(replies[i].getBytes(UTF_8));
                        socket.getOutputStream().flush();
                    }
                    while (!hangUp && in.read() >= 0) {
                        // the stream's POST and frames, until it closes
                    }
                } catch (Exception ignored) {
                    // the stream went away
                }
            });
            peer.setDaemon(true);
            peer.start();
            AirPlayMirrorStream stream = new AirPlayMirrorStream("M360", "1", deviceId);
            stream.setListener(new AirPlayMirrorStream.MirrorListener() {
                @Override
                public void onResolution(int width, int height) {
                    events.add(width + "x" + height);
                }

                @Override
                public void onAuthChallenge(String realm, String nonce) {
                    events.add("auth");
                }

                @Override
                public void onRejected() {
                    events.add("rejected");
                }

                @Override
                public void onStopped() {
                    events.add("stopped");
                }
            });
            stream.start("127.0.0.1", server.getLocalPort(), null);
            for (int i = 0; i < 100 && events.isEmpty(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(200);
            List<String> heard = new ArrayList<>(events);
            stream.close();
            return heard;
        }
    }
}
