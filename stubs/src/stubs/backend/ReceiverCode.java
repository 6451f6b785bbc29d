package stubs.backend;

import android.provider.Settings;

import com.galsario.fulong.FulongSession;
import com.galsario.fulong.request.ApiRequest;
import com.galsario.fulong.request.InitDeviceRequest;
import com.galsario.fulong.request.NewTokenRequest;
import com.galsario.fulong.request.UpdateTokenRequest;
import com.galsario.fulong.task.ApiTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.TaskWaiter;
import com.galsario.m3602.ServerConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for a receiver's side of the assistant: the code that a receiver registers at the
 * backend through the fulong client, whose token carries the receiver's interfaces AES-encrypted
 * with the placeholder key that AssistantDialog gives, and the QR code of that payload.
 */
public final class ReceiverCode {
    /** The placeholder key that AssistantDialog.parseScanResult gives AesCipher. */
    private static final String KEY = "AES_KEY_PLACEHOLDER";

    private ReceiverCode() {
    }

    /** A client of the backend, as a receiver or the app sets it up. */
    public static FulongSession session(String user, String password) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0e7d13a4b8");
        FulongSession session = new FulongSession(RuntimeEnvironment.getApplication());
        session.setApiKey("Receiver");
        session.setUsername(user);
        session.setPassword(password);
        session.setHost(ServerConfig.getServerUrl());
        return session;
    }

    /** Registers a code at the backend as a receiver does: its device, a new token, then the token's info. */
    public static void register(String code, String desc) {
        FulongSession receiver = session("receiver@example.test", "receiver-pw");
        call(receiver, new InitDeviceRequest(receiver));
        call(receiver, new NewTokenRequest(receiver,
                NewTokenRequest.CATEGORY_6, NewTokenRequest.MODE_1, NewTokenRequest.KIND_1, NewTokenRequest.STATUS_1, code));
        call(receiver, new UpdateTokenRequest(receiver, code,
                UpdateTokenRequest.KIND_1, UpdateTokenRequest.STATUS_1, "Living Room", desc, 3600));
    }

    private static void call(FulongSession session, ApiRequest request) {
        int result = new TaskWaiter(new ApiTask(session, request)).await();
        if (result != FulongTask.RESULT_SUCCESS) {
            throw new IllegalStateException(request + " failed: " + result);
        }
    }

    /** The receiver's interfaces as its code carries them: AES-encrypted JSON, Base64. */
    public static String payload(String name, int port) throws Exception {
        String json = "{\"code\":\"1\",\"name\":\"" + name + "\",\"port\":" + port
                + ",\"interfaces\":[{\"ip\":\"127.0.0.1\",\"mac\":\"aabbccddee01\"}]}";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY.getBytes(), 16), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes a QR code image of the text, as a receiver's screen would show it. */
    public static File qrImage(String text) throws Exception {
        File image = File.createTempFile("qr-code", ".png");
        ImageIO.write(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)), "png", image);
        return image;
    }
}
