package stubs.jni;

import com.galsario.m360.platform.AudioCaptureBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of AudioCaptureBridge in the library stm360tx: the capture's format
 * and PCM go to the one RAOP stream of ShadowAppJNI (so the native pointer stays 0).
 */
@Implements(AudioCaptureBridge.class)
public class ShadowAudioCaptureBridge {

    @Implementation
    protected static void nativeClassInitialize() {
    }

    @Implementation
    protected static void nativeConfigure(long nptr, int sampleRate, int bitsPerSample, int framePerPeriod, int channelCount) {
        ShadowAppJNI.configure(sampleRate, bitsPerSample, framePerPeriod, channelCount);
    }

    @Implementation
    protected static void nativeWrite(long nptr, byte[] data, int offset, int count) {
        ShadowAppJNI.send(data, offset, count);
    }
}
