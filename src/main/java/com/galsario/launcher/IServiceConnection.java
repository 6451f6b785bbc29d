/*
 * Binder interface with one one-way call, onConnected, which hands a service binder back to the
 * side that asked for it. Stub is the receiving end: onTransact decodes the transaction and calls
 * the subclass's onConnected. Proxy is the sending end: it writes the interface token and the
 * binder into a parcel and sends it without waiting. asInterface picks between them, returning the
 * local object when the binder lives in the same process and a Proxy otherwise.
 */
package com.galsario.launcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceConnection extends IInterface {

	public static abstract class Stub extends Binder implements
			IServiceConnection {
		

	    private static final String DESCRIPTOR = "com.galsario.streamer.subprocess.IServiceConnection";

	    static final int TRANSACTION_onConnected = IBinder.FIRST_CALL_TRANSACTION;
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IServiceConnection asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof IServiceConnection) {
				return (IServiceConnection)iface;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			
			case TRANSACTION_onConnected:
				// enforceInterface checks the token Proxy writes first, so both sides must use the
				// same descriptor string.
				data.enforceInterface(DESCRIPTOR);
				this.onConnected(data.readStrongBinder());
				return true;
			}
			
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IServiceConnection {
			private IBinder remote;
			
			Proxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onConnected(IBinder service) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(service);
					// One-way, so no reply parcel is passed and an exception in the receiver is
					// not reported back.
					remote.transact(TRANSACTION_onConnected, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}
			
		}
		
	}

	public abstract void onConnected(IBinder service) throws RemoteException;
}
