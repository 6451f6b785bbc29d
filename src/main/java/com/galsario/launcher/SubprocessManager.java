package com.galsario.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the app-side end of a subprocess. State goes from IDLE to STARTED on start, to ATTACHED
 * on registration, and to DEAD when the subprocess dies. release returns it to IDLE.
 */
public final class SubprocessManager extends ISubprocessClient.Stub implements IBinder.DeathRecipient {
	private final Logger logger = LoggerFactory.getLogger("ST-Streamer");
	
	private final SubprocessListener listener;
	private final ProcessLauncher launcher;
	
	// Initially, the subprocess manager is in STATE_IDLE. 
	private int state;
	
	private static final int STATE_IDLE = 0;
	private static final int STATE_STARTED = 1;
	private static final int STATE_ATTACHED = 2;
	private static final int STATE_DEAD = 3;
	
	/**
	 * Handler on which attaching a subprocess registered via {@link #registerSubprocess} and
	 * handling its death are run, off the binder thread.
	 */
	private final Handler handler;
	
	protected int pid;
	protected ISubprocess subprocess;

	public SubprocessManager(SubprocessListener listener, Handler handler, ProcessLauncher launcher) {
		this.state = STATE_IDLE;
		this.handler = handler;
		this.listener = listener;
		this.launcher = launcher;
	}
	
	/**
	 * Start this subprocess manager, using the {@link ProcessLauncher}, which was passed into the class
	 * constructor, as a backend.
	 * @throws IllegalStateException if the manager was already started
	 * @throws IOException if the process cannot be started
	 */
	public synchronized void start() throws IOException {
		// Start is allowed only from IDLE. After release it may be started again.
		if(state != STATE_IDLE) {
			throw new IllegalStateException("already started");
		}
		
		launcher.start();
		// State changes only after launcher.start succeeds, so a failed start leaves the manager
		// in IDLE.
		state = STATE_STARTED;
	}
	
	public boolean bind(Intent bindIntent, ServiceConnection connection) {
		ServiceConnectionAdapter connectionAdapter = new ServiceConnectionAdapter(bindIntent.getComponent(), connection);
		try {
			// Valid only while attached. Before attach or after death, subprocess is null.
			if(this.subprocess == null) {
				return false;
			}
			this.subprocess.bindService(bindIntent, connectionAdapter);
			return true;
		}
		catch(RemoteException e) {
			return false;
		}
	}
	
	private synchronized void handleDeath() {
		// This runs on the handler, like attach. A death notice that comes after release (the
		// process exits on release) finds the state no longer ATTACHED and is dropped.
		if(STATE_ATTACHED != state) {
			return;
		}
		subprocess = null;
		pid = -1;
		state = STATE_DEAD;
		listener.onReleased(this);
	}

	private synchronized void attach(ISubprocess subprocess, int pid) {
		// Registrations before start, or after one has already attached, are logged and dropped.
		if(STATE_STARTED != state) {
			logger.error("subprocess attach in unexpected state: " + state);
		}
		else {
			try {
				subprocess.asBinder().linkToDeath(this, 0);
			} catch (RemoteException e) {				
				// linkToDeath throws when the subprocess binder is already dead.
				logger.error("child process seems to have already died");
				state = STATE_DEAD;
				listener.onReleased(this);
				return;
			}
			
			this.pid = pid;
			this.subprocess = subprocess;
			
			state = STATE_ATTACHED;
			listener.onAttached(this);
		}
	}

	public final synchronized void release() {
		if(STATE_IDLE == state) {
			logger.warn("released called when subprocess not started");
		}
		else {
			// subprocess is null if it never attached or has already died.
			if(subprocess != null) {
				try {
					// N.B. this is defined as an ONEWAY call
					subprocess.exit();
				}
				catch (RemoteException e) {
				}
			}
			
			// Because exit is one-way, this wait is what ensures the process is gone. It blocks
			// the calling thread, and holds off a death notice on the handler until the state is
			// IDLE.
			launcher.waitFor();
			// The state returns to IDLE even from DEAD, which allows a restart.
			state = STATE_IDLE;
		}
	}
	
	public final void sendClientBinder(Intent serviceIntent) {
		// The intent must carry extras holding the subprocess binder, or this throws.
		ISubprocess subprocess = ISubprocess.Stub.asInterface(serviceIntent.getExtras().getBinder(SubprocessService.EXTRA_SUBPROCESS));
		try {
			// The subprocess answers by calling registerSubprocess on this object.
			subprocess.attachToClient(this);
		} catch (RemoteException e) {
			logger.error("failed to send subprocess client", e);
		}
	}
	
	@Override
	public final void registerSubprocess(final ISubprocess subprocess) {
		final int callingUid = Binder.getCallingUid();
		final int callingPid = Binder.getCallingPid();
		
		// The calling uid must equal the one the launcher started the process as.
		if(callingUid != launcher.getUid()) {
			logger.warn("unexpected subprocess from uid: " + callingUid + " pid: " + callingPid);
			return;
		}
		
		// This runs on a binder thread. Attaching is handed to the handler.
		handler.post(new Runnable() {

			@Override
			public void run() {
				attach(subprocess, callingPid);
			}
		});
	}
	
	@Override
	public final void binderDied() {
		// Death notices arrive on a binder thread and are handed to the handler.
		handler.post(new Runnable() {

			@Override
			public void run() {
				handleDeath();
			}
		});
	}
	
	private static final class ServiceConnectionAdapter extends IServiceConnection.Stub {
		private final ComponentName component;
		private final ServiceConnection connection;
		
		public ServiceConnectionAdapter(ComponentName component, ServiceConnection connection) {
			this.component = component;
			this.connection = connection;
		}

		@Override
		public void onConnected(IBinder service) {
			// This is called on the binder thread that delivered the one-way call.
			connection.onServiceConnected(component, service);
		}
		
	}
	
	public static interface SubprocessListener {
		public void onAttached(SubprocessManager process);
		public void onReleased(SubprocessManager process);
	}
}
