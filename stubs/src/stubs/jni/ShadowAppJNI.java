package stubs.jni;

import android.content.Context;

import com.galsario.m360.AppJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library stm360tx behind AppJNI. The product check and the licence
 * signature always refuse.
 */
@Implements(AppJNI.class)
public class ShadowAppJNI {
    /** AppContext.CheckResult.INVALID */
    static final int CHECK_INVALID = 2;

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
}
