/*
 * Binder interface through which the app process asks the platform process to enable or disable
 * the remote submix and to create audio records. IDefaultPlatformProviderStub dispatches incoming
 * transactions to the local implementation; IDefaultPlatformProviderProxy marshals calls to a
 * remote binder. createAudioRecord crosses the boundary as a binder, which the caller wraps with
 * IAudioRecord.AudioRecordStub.asInterface. The int results are passed through unchanged.
 */
package com.galsario.m360.platform;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDefaultPlatformProvider extends IInterface {

    /**
     * Status values; FAILURE is what the implementation returns when the device call throws.
     */
    int SUCCESS = 0;
    int FAILURE = -1;

    int enableRemoteSubmix() throws RemoteException;

    int disableRemoteSubmix() throws RemoteException;

    /**
     * May return null when no record could be initialized.
     */
    IAudioRecord createAudioRecord(int sampleRate, int channelConfig, int audioFormat, int bufferSize) throws RemoteException;

    abstract class IDefaultPlatformProviderStub extends android.os.Binder implements IDefaultPlatformProvider {

        private static final String DESCRIPTOR = "com.galsario.m360.platform.IDefaultPlatformProvider";

        /**
         * Must match between stub and proxy; they share these constants, numbered from
         * FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_enableRemoteSubmix = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_disableRemoteSubmix = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_createAudioRecord = IBinder.FIRST_CALL_TRANSACTION + 2;

        public IDefaultPlatformProviderStub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface can return it
            // directly within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process, calls go straight to the implementation with no parceling;
         * otherwise they go through a proxy.
         */
        public static IDefaultPlatformProvider asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IDefaultPlatformProvider) return (IDefaultPlatformProvider) iface;
            return new IDefaultPlatformProviderProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the interface descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_enableRemoteSubmix: {
                    // Rejects a parcel whose interface token is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.enableRemoteSubmix();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_disableRemoteSubmix: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.disableRemoteSubmix();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_createAudioRecord: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the four ints in the order the proxy writes them: sample rate, channel
                    // config, format, buffer size.
                    int sampleRate = data.readInt();
                    int channelConfig = data.readInt();
                    int audioFormat = data.readInt();
                    int bufferSize = data.readInt();
                    IAudioRecord record = this.createAudioRecord(
                            sampleRate,
                            channelConfig,
                            audioFormat,
                            bufferSize
                    );
                    reply.writeNoException();
                    // A null record is sent as a null binder, which the proxy's asInterface turns
                    // back into null.
                    reply.writeStrongBinder(null != record ? record.asBinder() : null);
                    return true;
                }
                // Unknown codes fall through to Binder's default handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }


        private static class IDefaultPlatformProviderProxy implements IDefaultPlatformProvider {
            private IBinder remote;

            IDefaultPlatformProviderProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int enableRemoteSubmix() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int nret;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_enableRemoteSubmix, data, reply, 0);
                    // Rethrows an exception that the stub recorded before reading the result int.
                    reply.readException();
                    nret = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return nret;
            }

            @Override
            public int disableRemoteSubmix() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int nret;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_disableRemoteSubmix, data, reply, 0);
                    reply.readException();
                    nret = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return nret;
            }

            @Override
            public IAudioRecord createAudioRecord(int sampleRate, int channelConfig, int audioFormat, int bufferSize) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Arguments are written in the same order the stub reads them.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sampleRate);
                    data.writeInt(channelConfig);
                    data.writeInt(audioFormat);
                    data.writeInt(bufferSize);
                    remote.transact(TRANSACTION_createAudioRecord, data, reply, 0);
                    reply.readException();
                    // Read before finally recycles the reply; the returned binder object stays
                    // usable after recycling.
                    IBinder binder = reply.readStrongBinder();
                    // Yields null for a null binder, the local object in the same process, or an
                    // IAudioRecord proxy otherwise.
                    return IAudioRecord.AudioRecordStub.asInterface(binder);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
