/*
 * Binder interface with one call, registerSubprocess, by which a subprocess passes its own
 * ISubprocess to the client. Unlike the other interfaces here the call is two-way: the Stub writes
 * writeNoException after the method returns, and the Proxy waits for that reply and rethrows any
 * reported exception through readException.
 */
package com.galsario.launcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISubprocessClient extends IInterface {
	void registerSubprocess(ISubprocess subprocess) throws RemoteException;

	public abstract static class Stub extends Binder implements ISubprocessClient {
		static final int TRANSACTION_registerSubprocess = IBinder.FIRST_CALL_TRANSACTION;
		
		private static final String DESCRIPTOR = "com.galsario.streamer.subprocess.ISubprocessClient";

	    public Stub() {
	        this.attachInterface(this, DESCRIPTOR);
	    }

	    public static ISubprocessClient asInterface(IBinder obj) {
	        if (obj == null) {
	            return null;
	        }
	        IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
	        if (iface != null && iface instanceof ISubprocessClient) {
	            return (ISubprocessClient)iface;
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
	    		
	    	case TRANSACTION_registerSubprocess:
	    		data.enforceInterface(DESCRIPTOR);
	    		// The received binder is wrapped with asInterface, giving a Proxy when it comes
	    		// from another process.
	    		this.registerSubprocess(ISubprocess.Stub.asInterface(data.readStrongBinder()));
	    		reply.writeNoException();
	    		return true;
	    	}
	    	return super.onTransact(code, data, reply, flags);
	    }
		
		private static class Proxy implements ISubprocessClient {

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
			public void registerSubprocess(ISubprocess subprocess) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(subprocess != null ? subprocess.asBinder() : null);
					// Flags of 0 make the call synchronous, so the calling thread blocks until the
					// client's onTransact has returned.
					remote.transact(TRANSACTION_registerSubprocess, data, reply, 0);
					reply.readException();
				}
				finally {
					// Both parcels are recycled even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}
			
		}
	}
}
