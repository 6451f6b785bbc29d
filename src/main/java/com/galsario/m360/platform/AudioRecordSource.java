/*
 * Wraps an Android AudioRecord as an IAudioRecord binder object, so another process can drive
 * local recording through the stub's transactions. Each interface method forwards directly to the
 * matching AudioRecord call.
 */
package com.galsario.m360.platform;

import android.media.AudioRecord;

public class AudioRecordSource extends IAudioRecord.AudioRecordStub {

    private final AudioRecord record;

    public AudioRecordSource(
            int audioSource,
            int sampleRate,
            int channelConfig,
            int audioFormat,
            int bufferSize
    ) {
        this.record = new AudioRecord(
                audioSource,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
        );
    }

    /**
     * Not part of IAudioRecord; the creator uses it locally to reject a record that failed to
     * initialize.
     */
    public int getState() {
        return this.record.getState();
    }

    @Override
    public void start() {
        this.record.startRecording();
    }

    @Override
    public int read(byte[] data, int offset, int len) {
        // Returns the AudioRecord's byte count or negative error code, which the capture loop
        // treats as the end of capture.
        return this.record.read(data, offset, len);
    }

    @Override
    public void stop() {
        this.record.stop();
    }

    @Override
    public void release() {
        this.record.release();
    }
}
