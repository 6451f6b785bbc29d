/*
 * Round-trips the two platform binder interfaces through a real marshalling path. remote wraps a
 * stub in a plain Binder with no attached interface, so asInterface finds no local object and
 * builds a proxy. Each call is then written to a Parcel and replayed through the stub's transact.
 * The record field is a stub shared by both tests that logs each call in calls and writes one byte
 * on read, and the tests compare return values and the logged arguments in order.
 */
package com.galsario.m360.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformBinderTest {
    /** The binder as another process sees it: no local interface, so every call goes through a proxy and a Parcel. */
    public static IBinder remote(final IBinder stub) {
        // A bare Binder has no attached interface, so queryLocalInterface returns null and callers
        // must go through transact.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The transaction goes unchanged to the stub, which reads the arguments from data
                // and writes the result into reply.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    private final List<String> calls = new ArrayList<>();

    private final IAudioRecord.AudioRecordStub record = new IAudioRecord.AudioRecordStub() {
        @Override
        public void start() {
            calls.add("start");
        }

        @Override
        public int read(byte[] data, int offset, int len) {
            calls.add("read " + data.length + " " + offset + " " + len);
            // It writes 7 at the given offset and reports one byte read, so the test can see which
            // slot was copied back to the caller.
            data[offset] = 7;
            return 1;
        }

        @Override
        public void stop() {
            calls.add("stop");
        }

        @Override
        public void release() {
            calls.add("release");
        }
    };

    @Test
    public void providerCallsRoundTrip() throws Exception {
        IDefaultPlatformProvider provider = IDefaultPlatformProvider.IDefaultPlatformProviderStub.asInterface(
                remote(new IDefaultPlatformProvider.IDefaultPlatformProviderStub() {
                    @Override
                    public int enableRemoteSubmix() {
                        return 3;
                    }

                    @Override
                    public int disableRemoteSubmix() {
                        return FAILURE;
                    }

                    @Override
                    public IAudioRecord createAudioRecord(int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
                        calls.add(sampleRate + " " + channelConfig + " " + audioFormat + " " + bufferSize);
                        // A sample rate of 0 returns null, which checks that a null interface
                        // crosses the Parcel as null.
                        return sampleRate > 0 ? record : null;
                    }
                }));
        assertEquals(3, provider.enableRemoteSubmix());
        assertEquals(IDefaultPlatformProvider.FAILURE, provider.disableRemoteSubmix());
        assertNull(provider.createAudioRecord(0, 12, 2, 4096));
        // The assertion requires asBinder of the returned interface to be the record stub itself.
        assertSame(record, provider.createAudioRecord(48000, 12, 2, 48000).asBinder());
        // Both calls reached the stub with their arguments intact, the null case included.
        assertEquals(List.of("0 12 2 4096", "48000 12 2 48000"), calls);
    }

    @Test
    public void audioRecordCallsRoundTrip() throws Exception {
        IAudioRecord proxy = IAudioRecord.AudioRecordStub.asInterface(remote(record));
        byte[] data = new byte[4];
        proxy.start();
        // The read covers 2 bytes at offset 2 of a 4-byte array, and the stub's 7 at index 2 must
        // reach the caller's array.
        assertEquals(1, proxy.read(data, 2, 2));
        proxy.stop();
        proxy.release();
        assertArrayEquals(new byte[] {0, 0, 7, 0}, data);
        assertEquals(List.of("start", "read 4 2 2", "stop", "release"), calls);
    }
}
