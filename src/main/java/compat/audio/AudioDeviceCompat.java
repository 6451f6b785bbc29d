package compat.audio;

/**
 * Connects and disconnects audio devices through the hidden AudioSystem API.
 */
public final class AudioDeviceCompat {

    /** AudioSystem.AUDIO_FORMAT_DEFAULT */
    private static final int AUDIO_FORMAT_DEFAULT = 0;

    private AudioDeviceCompat() {
    }

    /**
     * Returns AudioSystem's status, 0 on success. A null name leaves the device unnamed.
     */
    public static int setDeviceConnectionState(int device, int state, String address, String name)
            throws ReflectiveOperationException {
        Class<?> attributesClass = Class.forName("android.media.AudioDeviceAttributes");
        Object attributes = (name != null)
                ? attributesClass.getConstructor(int.class, String.class, String.class)
                        .newInstance(device, address, name)
                : attributesClass.getConstructor(int.class, String.class)
                        .newInstance(device, address);
        return (Integer) Class.forName("android.media.AudioSystem")
                .getMethod("setDeviceConnectionState", attributesClass, int.class, int.class)
                .invoke(null, attributes, state, AUDIO_FORMAT_DEFAULT);
    }
}
