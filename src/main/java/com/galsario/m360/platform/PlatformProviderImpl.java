/*
 * Implements the provider inside the platform process. The two submix methods switch the remote
 * submix input device on or off through AudioDeviceCompat and pass its result through. Any
 * Throwable from that call becomes FAILURE. createAudioRecord opens an AudioRecord on the
 * REMOTE_SUBMIX source and returns it as a binder object, or null when it fails to initialize.
 */
package com.galsario.m360.platform;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import compat.audio.AudioDeviceCompat;

public class PlatformProviderImpl extends IDefaultPlatformProvider.IDefaultPlatformProviderStub {

    private static final String TAG = "PlatformProvider";

    @Override
    public int enableRemoteSubmix() {
        int nret;
        try {
            // 0x80000100: remote submix input device, 1: available
            nret = AudioDeviceCompat.setDeviceConnectionState(
                    0x80000100,
                    1,
                    "0",
                    null
            );
        } catch (Throwable throwable) {
            Log.e(TAG, "setDeviceConnectionState", throwable);
            nret = IDefaultPlatformProvider.FAILURE;
        }

        return nret;
    }

    @Override
    public int disableRemoteSubmix() {
        int nret;
        try {
            // 0x80000100: remote submix input device, 0: unavailable
            nret = AudioDeviceCompat.setDeviceConnectionState(
                    0x80000100,
                    0,
                    "0",
                    null
            );
        } catch (Throwable throwable) {
            Log.e(TAG, "setDeviceConnectionState", throwable);
            nret = IDefaultPlatformProvider.FAILURE;
        }
        return nret;
    }

    @Override
    public IAudioRecord createAudioRecord(int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
        AudioRecordSource record = new AudioRecordSource(
                MediaRecorder.AudioSource.REMOTE_SUBMIX,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
        );
        // The caller gets null rather than a record that would fail on start or read.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "unable to initialize AudioRecord");
            record = null;
        }
        // The stub sends null as a null binder, so a remote caller's proxy also returns null.
        return record;
    }
}
