/*
 * Captures audio for a sink on a background thread. onOpen configures the sink, asks the provider
 * to enable the remote submix and, only if that call succeeds, starts a thread running run. run
 * creates, starts, reads and finally stops and releases a record through the provider. onClose
 * interrupts and joins that thread, then disables the submix. The sink and thread fields are
 * shared between the opener's thread and the capture thread.
 */
package com.galsario.m360.platform;

import android.media.AudioFormat;
import android.os.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioCaptureThread extends AudioCallback implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(AudioCaptureThread.class);

  /**
   * Used both for sink configuration and for the record buffer size passed in run.
   */
  private int sampleRate = 48000;

  private final IDefaultPlatformProvider provider;

  private Thread thread;
  private AudioSink sink;

  public AudioCaptureThread(IDefaultPlatformProvider provider) {
    this.provider = provider;
  }

  @Override
  public void onOpen(AudioSink sink) {

    // The sink is configured before capture starts, so it knows the format before the first write.
    sink.configure(sampleRate, 16, 512, 2);

    boolean enableSubmix = false;
    try {
      provider.enableRemoteSubmix();
      enableSubmix = true;
    } catch (RemoteException e) {
      LOG.error("failed to enable remote submix", e);
    }

    // Assigned before the thread starts, so captureLoop sees the sink.
    this.sink = sink;

    if (enableSubmix) {
      thread = new Thread(this, "Audio");
      thread.start();
    }
  }

  @Override
  public void onClose() {
    if (null != thread) {
      thread.interrupt();
      boolean retry = true;
      // Join is retried until it completes, even if this thread is interrupted while waiting, so
      // the capture thread has ended before the submix is disabled.
      while (retry) {
        try {
          thread.join();
          retry = false;
        } catch (InterruptedException e) {
          retry = true;
        }
      }
    }
    thread = null;

    try {
      // Runs even when no thread was started, for example when enabling failed.
      provider.disableRemoteSubmix();
    } catch (RemoteException e) {
      LOG.error("failed to disable remote submix", e);
    }
  }

  @Override
  public void run() {
    IAudioRecord record = null;
    try {
      // The buffer size argument reuses sampleRate, so with 48000 it asks for 48000 bytes.
      record = provider.createAudioRecord(
              sampleRate,
              AudioFormat.CHANNEL_IN_STEREO,
              AudioFormat.ENCODING_PCM_16BIT,
              sampleRate
      );
    } catch (RemoteException e) {
      LOG.error("open record failure", e);
      return;
    }

    if (null == record) {
      LOG.error("open record failure");
      return;
    }

    boolean started = false;
    try {
      record.start();
      started = true;
    } catch (RemoteException e) {
      LOG.error("start record failure");
    }
    if (started) {
      captureLoop(record);
    }

    // Stop and release run whenever a record was obtained, whether or not start succeeded.
    try {
      record.stop();
    } catch (RemoteException e) {
      LOG.error("stop record failure");
    }

    try {
      record.release();
    } catch (RemoteException e) {
      LOG.error("release record failure");
    }
  }

  private void captureLoop(
          IAudioRecord record
  ) {
    // 2048 bytes of 16-bit stereo is 2048 / 4 = 512 frames, matching the 512 frames per period
    // given to configure.
    int len = 2048;
    byte data[] = new byte[len];
    while (!thread.isInterrupted()) {
      try {
        int nread = record.read(data, 0, data.length);
        // A negative error code ends the capture, as an exception does. Zero-length reads never
        // reach the sink.
        if (nread < 0) {
          break;
        }
        if (0 != nread) {
          sink.write(data, 0, nread);
        }
      }
      catch (Exception e) {
        break;
      }
    }
  }
}
