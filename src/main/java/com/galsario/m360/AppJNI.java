/*
 * Java side of the native library: static wrappers and native declarations for context setup,
 * signature checks and RAOP connection control. It also has two hooks the native side uses, a
 * Handler that receives messages and a provider that supplies audio capture objects. Both hooks
 * live in static fields and must be set before native code uses them.
 */
package com.galsario.m360;

import android.content.Context;
import android.os.Handler;

import com.galsario.m360.platform.AudioCallback;
import com.galsario.m360.platform.AudioCaptureBridge;
import com.galsario.m360.security.AuthBean;

import common.Keep;
import common.jni.CalledByNative;
import common.jni.NativeClass;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeClass
@Keep
public class AppJNI {

    private static final Logger sLogger = LoggerFactory.getLogger("ST-M360");
    private static Handler sHandler;
    private static Provider<AudioCallback> sAudioCaptureProvider;

    static {
        // A load failure is only logged, so the nativeClassInitialize call below then raises
        // UnsatisfiedLinkError during class initialization.
        try {
            System.loadLibrary("stm360tx");
        } catch (UnsatisfiedLinkError e) {
            sLogger.error("Failed to load library.", e);
        }

        nativeClassInitialize();
    }

    /**
     * The result is used by AppContext as an index into CheckResult.
     */
    public static int setContext(Context context) {
        return nativeSetContext(context);
    }

    public static boolean verifySignature(String key, String base64Sig) {
        return nativeVerifySignature(key, base64Sig);
    }

    public static native void nativeDaemonTerminate();

    private native static void nativeClassInitialize();

    public native static void nativeRaopStart();

    public native static void nativeRaopPause();

    public native static void nativeRaopResume();

    public native static boolean nativeRaopConnect(
            String address,
            int port,
            boolean isUdp,
            byte audioVolume,
            String devModel,
            String devId,
            String sessionKey,
            long startTimestamp,
            int sampleRate,
            AuthBean authBean);

    public native static boolean nativeRaopDisconnect();

    public native static boolean nativeRaopSetVolume(byte volume);

    public native static int nativeRaopGetConnErr();

    public native static boolean nativeRaopGetAuthInfo(String[] key);

    private native static int nativeSetContext(Context context);

    private native static boolean nativeVerifySignature(String key, String base64Sig);

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    /**
     * Messages are dropped without error while no Handler is set; with one, the three ints become
     * a Message and are queued to its target.
     */
    @Keep
    public static void sendMessage(int what, int arg1, int arg2) {
        sLogger.trace("what:{}, arg1:{}, arg2:{}", what, arg1, arg2);

        if (sHandler != null) {
            sHandler.obtainMessage(what, arg1, arg2).sendToTarget();
        }
    }

    public static void setAudioCapture(Provider<AudioCallback> provider) {
        sAudioCaptureProvider = provider;
    }

    /**
     * Each call asks the provider for a fresh AudioCallback and wraps it in a new bridge. It
     * returns null when either the provider or what it supplies is missing.
     */
    @CalledByNative
    private static AudioCaptureBridge createAudioCapture() {
        if (sAudioCaptureProvider == null) {
            sLogger.error("no audio capture provider");
            return null;
        }
        AudioCallback capture = sAudioCaptureProvider.get();
        if (capture == null) {
            sLogger.error("unable to create the audio capture instance");
            return null;
        }
        AudioCaptureBridge bridge = new AudioCaptureBridge();
        bridge.setCallback(capture);
        return bridge;
    }

}
