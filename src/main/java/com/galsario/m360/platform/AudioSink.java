/*
 * Destination for PCM bytes, set up with rate, sample bits, period frames and channel count.
 */
package com.galsario.m360.platform;

public abstract class AudioSink {
  public abstract void write(byte[] data, int offset, int len);

  public abstract void configure(int sampleRate, int bitsPerSample, int framePerPeriod, int channelCount);
}
