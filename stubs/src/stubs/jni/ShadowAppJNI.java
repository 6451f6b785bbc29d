package stubs.jni;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galsario.m360.AppJNI;
import com.galsario.m360.platform.AudioCaptureBridge;
import com.galsario.m360.security.AuthBean;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library stm360tx behind AppJNI. The product check and the licence
 * signature always refuse. RAOP speaks RTSP over TCP to the receiver: connect sends OPTIONS and
 * RECORD (with a digest Authorization from the AuthBean, read by field name as the library does),
 * start streams the PCM of the asked source as interleaved frames ('$', channel 0, 16-bit
 * big-endian length, bytes) on the caller's thread until the disconnect, which sends TEARDOWN, or
 * until the receiver closes the connection.
 * One session at a time, as in the library.
 */
@Implements(AppJNI.class)
public class ShadowAppJNI {
    /** AppContext.CheckResult.INVALID */
    static final int CHECK_INVALID = 2;
    /** RaopConnectTask passes its AudioSource as sampleRate: SRC_MIC, else SRC_SUBMIX (AppJNI's audio capture). */
    static final int SRC_MIC = 0;

    private static final Object lock = new Object();
    private static volatile Socket socket;
    private static DataOutputStream out;
    private static BufferedReader in;
    private static AuthBean auth;
    private static String userAgent;
    private static int cseq;
    private static int source;
    private static int connErr;
    private static String realm;
    private static String nonce;
    private static volatile boolean paused;
    /** One period of PCM (512 frames of 16-bit stereo until the capture configures its own). */
    private static volatile int frameBytes = 2048;
    private static volatile int sampleRate;

    @Implementation
    protected static void nativeClassInitialize() {
    }

    @Implementation
    protected static int nativeSetContext(Context context) {
        return CHECK_INVALID;
    }

    @Implementation
    protected static boolean nativeVerifySignature(String key, String base64Sig) {
        return false;
    }

    @Implementation
    protected static boolean nativeRaopConnect(String address, int port, boolean isUdp, byte audioVolume,
                                               String devModel, String devId, String sessionKey,
                                               long startTimestamp, int sampleRate, AuthBean authBean) {
        auth = authBean;
        userAgent = sessionKey;
        source = sampleRate;
        paused = false;
        realm = null;
        nonce = null;
        try {
            Socket s = new Socket(address, port);
            s.setSoTimeout(5000);
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            socket = s;
            connErr = request("OPTIONS");
            if (connErr == 200) {
                connErr = request("RECORD");
            }
        } catch (IOException e) {
            connErr = -1;
        }
        return connErr == 200;
    }

    @Implementation
    protected static int nativeRaopGetConnErr() {
        return connErr;
    }

    @Implementation
    protected static boolean nativeRaopGetAuthInfo(String[] key) {
        key[0] = realm;
        key[1] = nonce;
        return nonce != null;
    }

    @Implementation
    protected static void nativeRaopStart() throws ReflectiveOperationException {
        if (source == SRC_MIC) {
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, 2 * frameBytes);
            record.startRecording();
            byte[] pcm = new byte[frameBytes];
            // A device's read blocks for the period (11.6 ms); Robolectric's returns at once.
            while (sleep(11)) {
                send(pcm, 0, record.read(pcm, 0, pcm.length));
            }
            record.stop();
            record.release();
            return;
        }
        Method create = AppJNI.class.getDeclaredMethod("createAudioCapture");
        create.setAccessible(true);
        AudioCaptureBridge capture;
        // The platform process may attach after the stream starts: ask again until it gives one.
        while ((capture = (AudioCaptureBridge) create.invoke(null)) == null) {
            if (!sleep(500)) {
                return;
            }
        }
        Method open = AudioCaptureBridge.class.getDeclaredMethod("open");
        Method close = AudioCaptureBridge.class.getDeclaredMethod("close");
        open.setAccessible(true);
        close.setAccessible(true);
        // The capture configures the format and writes through ShadowAudioCaptureBridge.
        open.invoke(capture);
        while (sleep(50)) {
        }
        close.invoke(capture);
    }

    @Implementation
    protected static void nativeRaopPause() {
        paused = true;
    }

    @Implementation
    protected static void nativeRaopResume() {
        paused = false;
    }

    @Implementation
    protected static boolean nativeRaopDisconnect() {
        Socket s = socket;
        if (s == null) {
            return false;
        }
        try {
            request("TEARDOWN");
        } catch (IOException gone) {
            // the receiver closed first
        }
        close(s);
        return true;
    }

    /** The PCM format of the capture that writes next (AudioCaptureBridge.nativeConfigure). */
    static void configure(int sampleRate, int bitsPerSample, int framePerPeriod, int channelCount) {
        frameBytes = framePerPeriod * channelCount * bitsPerSample / 8;
        ShadowAppJNI.sampleRate = sampleRate;
    }

    /** The rate that the last capture configured, at which the stream's PCM is played. */
    public static int configuredSampleRate() {
        return sampleRate;
    }

    /** Sends PCM as interleaved frames of at most one period; a broken connection ends the stream. */
    static void send(byte[] data, int offset, int count) {
        Socket s = socket;
        if (s == null || paused) {
            return;
        }
        try {
            synchronized (lock) {
                for (int at = offset; at < offset + count; at += frameBytes) {
                    int n = Math.min(frameBytes, offset + count - at);
                    out.writeByte('$');
                    out.writeByte(0);
                    out.writeShort(n);
                    out.write(data, at, n);
                }
                out.flush();
            }
        } catch (IOException e) {
            close(s);
        }
    }

    /** Sends one request and returns the answer's status; a 401 keeps the digest challenge. */
    private static int request(String method) throws IOException {
        synchronized (lock) {
            StringBuilder request = new StringBuilder(method).append(" * RTSP/1.0\r\nCSeq: ").append(++cseq)
                    .append("\r\nUser-Agent: ").append(userAgent).append("\r\n");
            if (auth != null) {
                String user = field("user");
                String authRealm = field("realm");
                String authNonce = field("nonce");
                String response = md5(md5(user + ":" + authRealm + ":" + field("password")) + ":" + authNonce + ":" + md5(method + ":*"));
                request.append("Authorization: Digest username=\"").append(user).append("\", realm=\"").append(authRealm)
                        .append("\", nonce=\"").append(authNonce).append("\", uri=\"*\", response=\"").append(response).append("\"\r\n");
            }
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String status = line();
            for (String header; !(header = line()).isEmpty(); ) {
                if (header.toLowerCase().startsWith("www-authenticate:")) {
                    realm = quoted(header, "realm");
                    nonce = quoted(header, "nonce");
                }
            }
            return Integer.parseInt(status.split(" ")[1]);
        }
    }

    private static String line() throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new EOFException();
        }
        return line;
    }

    private static String quoted(String header, String name) {
        int start = header.indexOf(name + "=\"") + name.length() + 2;
        return header.substring(start, header.indexOf('"', start));
    }

    private static String field(String name) {
        try {
            Field field = AuthBean.class.getDeclaredField(name);
            field.setAccessible(true);
            return (String) field.get(auth);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits while the stream lasts; false once it ended or the thread was interrupted. */
    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // native code leaves the caller's interrupt as it was
            Thread.currentThread().interrupt();
            return false;
        }
        return socket != null;
    }

    private static void close(Socket s) {
        if (socket == s) {
            socket = null;
        }
        try {
            s.close();
        } catch (IOException ignore) {
        }
    }
}
