/*
 * Binder interface for a remote audio record with start, read, stop and release. AudioRecordStub
 * receives transactions, checks the interface token and calls the local implementation.
 * AudioRecordProxy marshals the same calls into parcels and sends them to a remote binder.
 * asInterface picks between the local object and a proxy. The stub and the proxy must agree on
 * each transaction code and on the order of parcel fields.
 */
package com.galsario.m360.platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAudioRecord extends IInterface {
    void start() throws RemoteException;

    int read(byte[] data, int offset, int len) throws RemoteException;

    void stop() throws RemoteException;

    void release() throws RemoteException;

    abstract class AudioRecordStub extends Binder implements IAudioRecord {

        private static final String DESCRIPTOR = "com.galsario.m360.platform.IAudioRecord";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in method order; proxy and stub share these
         * constants, so renumbering one side alone would dispatch calls to the wrong method.
         */
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_read = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 3;

        public AudioRecordStub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object in the same process, and otherwise a
         * new proxy.
         */
        public static IAudioRecord asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IAudioRecord) {
                return (IAudioRecord) iface;
            } else {
                return new AudioRecordProxy(binder);
            }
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
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_read: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] in = null;
                    // Request layout is array length (-1 for null), offset, len; the first length
                    // only sizes the buffer that the stub allocates here.
                    int len = data.readInt();
                    if (len >= 0) {
                        in = new byte[len];
                    }
                    int offset = data.readInt();
                    len = data.readInt();
                    // The local read fills the stub's own buffer, whose contents are then copied
                    // back to the caller in the reply.
                    int nread = this.read(in, offset, len);
                    reply.writeNoException();
                    reply.writeInt(nread);
                    // The full buffer is returned, not just nread bytes, because the proxy's
                    // readByteArray needs the length it sent.
                    reply.writeByteArray(in);
                    return true;
                }

                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    // No reply header is written, matching the proxy, which sends release one-way
                    // and reads no reply.
                    this.release();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class AudioRecordProxy implements IAudioRecord {

            private IBinder remote;

            AudioRecordProxy(IBinder remote) {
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
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_start, data, reply, 0);
                    // Rethrows an exception that the stub recorded in the reply.
                    reply.readException();
                } finally {
                    // Parcels come from a shared pool and are returned in finally, even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int read(byte[] data, int offset, int len) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Stays 0 only if no count was read, but an exception then leaves the method, so
                // callers get the remote count.
                int nread = 0;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null == data) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(data.length);
                    }
                    _data.writeInt(offset);
                    _data.writeInt(len);
                    remote.transact(TRANSACTION_read, _data, _reply, 0);
                    _reply.readException();
                    nread = _reply.readInt();
                    // Copies the returned bytes into the caller's array in place; the reply order
                    // is header, count, then array.
                    _reply.readByteArray(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return nread;
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One-way: the call returns without waiting for the remote release, and no
                    // reply parcel is used.
                    remote.transact(TRANSACTION_release, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
