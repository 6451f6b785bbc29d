/*
 * Connects a native audio consumer to Java capture code. Native code calls open and close, which
 * forward to the current AudioCallback. That callback configures the sink and pushes PCM back
 * through write, which forwards to native along with the stored native pointer. With no callback
 * set, a default one only configures the sink and never writes.
 */
package com.galsario.m360.platform;

import common.jni.AccessedByNative;

final public class AudioCaptureBridge extends AudioSink {

  static {
    // Native class setup runs once, when the class loads, before any instance can reach a native
    // method.
    nativeClassInitialize();
  }

  /**
   * Used whenever no callback is set: 48000 Hz, 16-bit, 512 frames per period, 2 channels, and no
   * data is produced.
   */
  private static final AudioCallback DEFAULT_CALLBACK = new AudioCallback() {
    @Override
    public void onOpen(AudioSink sink) {
      sink.configure(48000, 16, 512, 2);
    }

    @Override
    public void onClose() {
    }
  };

  /**
   * Never null, because setCallback maps null back to the default.
   */
  private AudioCallback callback = DEFAULT_CALLBACK;

  @SuppressWarnings("unused")
  private @AccessedByNative
  long mNativePtr;

  public void setCallback(AudioCallback callback) {
    if (null == callback) {
      this.callback = DEFAULT_CALLBACK;
    }
    else {
      this.callback = callback;
    }
  }


  @Override
  public void write(byte[] data, int offset, int count) {
    nativeWrite(mNativePtr, data, offset, count);
  }

  @Override
  public void configure(int sampleRate, int bitsPerSample, int framePerPeriod, int channelCount) {
    nativeConfigure(mNativePtr, sampleRate, bitsPerSample, framePerPeriod, channelCount);
  }


  /**
   * Called from native; returns true even when the callback fails to start capture.
   */
  @SuppressWarnings("unused")
  private @AccessedByNative
  boolean open() {
    callback.onOpen(this);
    return true;
  }

  @SuppressWarnings("unused")
  private @AccessedByNative
  void close() {
    callback.onClose();
  }


  private static native void nativeWrite(long nptr, byte data[], int offset, int count);

  private static native void nativeConfigure(
          long nptr,
          int sampleRate,
          int bitsPerSample,
          int framePerPeriod,
          int channelCount
  );

  private static native void nativeClassInitialize();
}
