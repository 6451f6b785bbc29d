package com.galsario.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import compat.CompatFactory;

/**
 * Base class for implementing services running in separate subprocesses
 * <p>
 * The subprocess hands its binder to a client service, which then attaches to it through
 * {@link #attachToClient(IBinder)}. Lifetime of the subprocess is tracked using that client link:
 * should the client die, the subprocess exits.
 * </p>
 */
public abstract class SubprocessService extends ISubprocess.Stub implements IBinder.DeathRecipient {
	/**
	 * SubprocessManager.sendClientBinder reads the binder under this same key.
	 */
	public static final String EXTRA_SUBPROCESS = "com.galsario.streamer.subproces.EXTRA_SUBPROCESS";
	/**
	 * Each argument is stored as a system property named by this prefix plus its index from 0.
	 */
	private static final String ARGS_PREFIX = "com.galsario.streamer.subprocess.args.";
	private static final String TAG = "Subprocess";
	
	/**
	 * Start the client service named by the intent for the current user, passing it this subprocess.
	 */
    public void launch(Context context, Intent intent) {
        // -2 is the current user
        launchForUser(context, intent, -2);
    }

    /**
     * Start the client service named by the intent for the given user, passing it this subprocess.
     * Exits the process if the service cannot be started.
     */
    public void launchForUser(Context context, Intent intent, int userId) {
		Bundle extra = new Bundle();
		// The subprocess's own binder travels to the client service in the intent extras.
		extra.putBinder(EXTRA_SUBPROCESS, this);
		intent.putExtras(extra);
		try {
			// Only a non-null result counts as started. Otherwise the process exits below, since
			// it has no client.
			if(CompatFactory.getServiceBridge().startService(intent, intent.getType(), "com.android.shell", userId) != null) {
				return;
			}
		} catch (Throwable e1) {
            Log.e(TAG, "unable to start subprocess client service", e1);
			System.exit(0);
			return;
		}
		
        Log.e(TAG, "cannot attach to client process, exiting");
		System.exit(0);
	}
	
	@Override
	public void bindService(Intent intent, IServiceConnection connection) {
		// A null binder means the connection is never called back.
		IBinder binder = getServiceBinder(intent);
		if(binder != null) {
			try {
				connection.onConnected(binder);
			}
			catch(RemoteException e) {
                Log.e(TAG, "service connection link failure", e);
			}
		}
	}

	@Override
	public void exit() {
        Log.i(TAG, "exit on client request");
		System.exit(0);
	}
	
	protected abstract IBinder getServiceBinder(Intent intent);

	@Override
	public void attachToClient(IBinder clientBinder) {	
		try {
			// The subprocess registers first, then watches the client. If the client is already
			// dead, linkToDeath throws and the process exits.
			ISubprocessClient.Stub.asInterface(clientBinder).registerSubprocess(this);
			clientBinder.linkToDeath(this, 0);
		} catch (RemoteException e) {
            Log.e(TAG, "failed to setup client connection");
			System.exit(0);
		}
	}

	@Override
	public void binderDied() {
        Log.i(TAG, "client died, exiting");
		System.exit(0);
	}
	
	static void setArgs(String[] args) {
		for(int i = 0; i < args.length; ++i) {
			// Indices must be contiguous, because getArgs stops at the first missing one.
			System.setProperty(ARGS_PREFIX + i, args[i]);
		}
	}
	
	/**
	 * Get the arguments stored for the subprocess in system properties.
	 * @return the list of arguments passed to the subprocess
	 */
	public static String[] getArgs() {
		ArrayList<String> args = new ArrayList<String>();
		
		// Reading stops at the first index with no property.
		for(int i = 0;; ++i) {
			String arg = System.getProperty(ARGS_PREFIX + i, null);
			if(arg == null) {
				break;
			}
			
			args.add(arg);
		}
		
		return args.toArray(new String[0]);
	}
}
