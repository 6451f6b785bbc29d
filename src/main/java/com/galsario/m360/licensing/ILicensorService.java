/*
 * Declares a Binder interface to a licensor service with two calls: getScore returns a float, and
 * query sends a reply package, a class name and a float and gets a string back. Stub is the
 * service side: a subclass implements both methods, and onTransact unpacks incoming parcels and
 * calls them. asInterface hands callers either the in-process Stub directly or a Proxy that packs
 * each call into parcels and sends it through transact. Both sides must agree on the descriptor,
 * the transaction codes, and the order in which arguments and results are written and read.
 */
package com.galsario.m360.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicensorService extends IInterface {
	public abstract float getScore() throws RemoteException;

	public abstract String query(String replyPkg, String replyClass, float score) throws RemoteException;

	public static abstract class Stub extends Binder implements ILicensorService {
		private static final String DESCRIPTOR = "com.galsario.m360.licensor.ILicensorService";

		/**
		 * Codes must match on both ends: getScore is FIRST_CALL_TRANSACTION and query the next
		 * one.
		 */
		static final int TRANSACTION_getScore = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_query = IBinder.FIRST_CALL_TRANSACTION + 1;
		
		// Constructor
		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface can find it when
			// caller and service share a process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null, a local Stub is returned as is with no parceling, and anything
		 * else is wrapped in a new Proxy.
		 */
		public static ILicensorService asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(iin != null && (iin instanceof ILicensorService)) {
				return (ILicensorService) iin;
			}
			return new Proxy(obj);
		}
		
		private static class Proxy implements ILicensorService {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public float getScore() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				float ret = 0.0f;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getScore, data, reply, 0);
					// readException rethrows on this side an exception the service wrote in place
					// of writeNoException, so the result is read only on success.
					reply.readException();
					ret = reply.readFloat();
				} finally {
					// The finally block recycles both parcels even when transact or readException
					// throws.
					reply.recycle();
					data.recycle();
				}
				return ret;
			}

			@Override
			public String query(String replyPkg, String replyClass, float interval) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String response = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(replyPkg);
					data.writeString(replyClass);
					// Written as package, class, then float, which is exactly the order onTransact
					// reads them back.
					data.writeFloat(interval);
					mRemote.transact(TRANSACTION_query, data, reply, 0);
					reply.readException();
					response = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return response;
			}
			
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the standard descriptor query that Binder clients send.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getScore: {
				// enforceInterface checks the token that Proxy wrote first and throws
				// SecurityException when it does not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				float result = this.getScore();
				reply.writeNoException();
				reply.writeFloat(result);
				return true;
			}
			case TRANSACTION_query: {
				data.enforceInterface(DESCRIPTOR);
				String replyPkg = data.readString();
				String replyClass = data.readString();
				float interval = data.readFloat();
				final String result = this.query(replyPkg, replyClass, interval);
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			}
			// Codes not handled here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
