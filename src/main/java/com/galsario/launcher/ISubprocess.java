/*
 * Binder interface through which a client controls a subprocess: attachToClient hands it the
 * client's binder, exit ends it, and bindService asks it for a service binder that comes back
 * through an IServiceConnection. Stub decodes each transaction code and calls the matching
 * abstract method; Proxy encodes the same fields in the same order. Each Proxy call is one-way, so
 * the caller does not wait and gets no result or remote exception.
 */
package com.galsario.launcher;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISubprocess extends IInterface {
	public void attachToClient(IBinder subprocessClient) throws RemoteException;
	public void exit() throws RemoteException;
	public void bindService(Intent intent, IServiceConnection connection) throws RemoteException;
	
	public abstract static class Stub extends Binder implements ISubprocess {
		private static final String DESCRIPTOR = "com.galsario.streamer.subprocess.ISubprocess";

	    /**
	     * Codes start at FIRST_CALL_TRANSACTION and must match on both sides; renumbering one side
	     * would make one call run as another.
	     */
	    static final int TRANSACTION_attachToClient = IBinder.FIRST_CALL_TRANSACTION;
	    static final int TRANSACTION_exit = IBinder.FIRST_CALL_TRANSACTION + 1;
	    static final int TRANSACTION_bindService = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISubprocess asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}
			
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof ISubprocess) {
				return (ISubprocess)iface;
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
			
			case TRANSACTION_attachToClient:
				data.enforceInterface(DESCRIPTOR);
				this.attachToClient(data.readStrongBinder());
				return true;
				
			case TRANSACTION_exit:
				data.enforceInterface(DESCRIPTOR);
				this.exit();
				return true;
				
			case TRANSACTION_bindService:
				data.enforceInterface(DESCRIPTOR);
				Intent intent;
				// The int is the presence flag written by Proxy.bindService: 1 means an Intent
				// follows, 0 means the intent is null.
				if(data.readInt() != 0) {
					intent = Intent.CREATOR.createFromParcel(data);
				}
				else {
					intent = null;
				}
				// The connection binder is wrapped with asInterface, so a null binder gives a null
				// connection.
				this.bindService(intent, IServiceConnection.Stub.asInterface(data.readStrongBinder()));
				return true;
			}
			
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISubprocess {
			private IBinder remote;

			public Proxy(IBinder remote) {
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
			public void attachToClient(IBinder subprocessClient) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(subprocessClient);
					remote.transact(TRANSACTION_attachToClient, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
				
			}

			@Override
			public void exit() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_exit, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void bindService(Intent service, IServiceConnection connection) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Write order must match onTransact: token, presence flag, the Intent if
					// present, then the connection binder.
					if(service != null) {
						data.writeInt(1);
						service.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					data.writeStrongBinder(connection != null ? connection.asBinder() : null);
					remote.transact(TRANSACTION_bindService, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}
			
		}
	}
}
