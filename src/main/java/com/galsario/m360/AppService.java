/*
 * Android service behind a local binder that connects to a receiver, streams screen video and
 * audio to it, and reports each session's state to registered listeners. startSession marks
 * STARTING on the caller's thread and queues the rest on the single worker thread. Video waits for
 * the mirror stream's onResolution; that step starts the encoder, the heart beat and any audio,
 * then marks STARTED. An audio-only session instead reaches STARTED through the RAOP task's
 * onConnected. Frames, codec config and heart beats all go through sendPacket, which holds the
 * packetWriter lock. Every stop funnels into stopSession on the worker, which releases resources
 * in a fixed order and reports STOPPING and then STOPPED with a reason code.
 */
package com.galsario.m360;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Surface;

import com.galsario.m360.licensing.ILicensorService;
import com.galsario.m360.platform.AudioCallback;
import com.galsario.m360.platform.PlatformApplication;
import com.galsario.m360.platform.PlatformMain;
import com.galsario.m360.platform.PlatformServiceConnection;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;
import com.galsario.m3602.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one mirroring session at a time: the video stream to the receiver's AirPlay port, the
 * audio to its RAOP port, and the ongoing notification. Session work runs on one worker thread,
 * so a stop reported from the encoder or stream threads never joins the thread it runs on.
 */
public class AppService extends Service {

    /**
     * Handled in onStartCommand: CLOSE ends the session and stops the service, while PAUSE and
     * RESUME toggle the paused flag of a running session.
     */
    public static final String ACTION_CLOSE = "com.galsario.m360.action.CLOSE";
    public static final String ACTION_PAUSE = "com.galsario.m360.action.PAUSE";
    public static final String ACTION_RESUME = "com.galsario.m360.action.RESUME";

    /**
     * onCreate binds to the licensor by this action, limited to this package, and
     * licensorConnection sets the licensed flag from its answer.
     */
    static final String LICENSOR_PACKAGE = "com.galsario.m360.licensor";
    static final String LICENSOR_ACTION = LICENSOR_PACKAGE + ".ILicensorService";

    /** STARTING: waiting for the receiver; arg1 -1 asks for a password. */
    public static final int REASON_PASSWORD = -1;
    /** STOPPING reasons, as MainActivity reads them. */
    public static final int REASON_FAILED = -2;
    /**
     * These reasons travel as arg1 of both STOPPING and STOPPED; LOST means the link dropped after
     * STARTED, while FAILED means it dropped before that point.
     */
    public static final int REASON_LOST = -3;
    public static final int REASON_CLOSED = -4;
    public static final int REASON_REJECTED = -5;

    /**
     * The heart beat runs at a fixed rate on the worker, first one second after the resolution
     * arrives and then every second.
     */
    private static final int HEART_BEAT_SECONDS = 1;

    /**
     * A session moves STOPPED to STARTING to STARTED to STOPPING to STOPPED, and a failed or
     * rejected one goes from STARTING straight to STOPPING.
     */
    public enum SessionState {
        STARTING, STARTED, STOPPING, STOPPED
    }

    /**
     * Called synchronously on the thread that changes the state: the worker, the caller of
     * startSession, or the thread delivering an auth callback.
     */
    public interface StateListener {
        void onStateChanged(SessionState state, int arg1);
    }

    /**
     * Returned by onBind, so an in-process client gets this service object directly.
     */
    public class LocalBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write, so listeners can be added or removed while setState iterates them on another
     * thread.
     */
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One thread runs every queued session task and the heart beat, so session fields change one
     * task at a time.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final NotificationHelper notificationHelper = new NotificationHelper();
    /**
     * Holds the header state, including screen and video size, shared by the worker's heart beat
     * and the encoder's frames; every use locks on it.
     */
    private final PacketWriter packetWriter = new PacketWriter();

    /**
     * These flags are volatile because binder callers, the encoder callbacks and the stream
     * callbacks read them outside the worker.
     */
    private volatile SessionState state = SessionState.STOPPED;
    private volatile boolean licensed;
    private volatile boolean paused;
    /**
     * elapsedRealtime at STARTED, reset to 0 by stopSession.
     */
    private volatile long startTime;

    /**
     * The session fields below are set and cleared on the worker; sendPacket copies mirrorStream
     * into a local before it uses it.
     */
    private SettingsStore settings;
    private PowerManager.WakeLock wakeLock;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private AirPlayMirrorStream mirrorStream;
    private VideoEncoder encoder;
    private RaopConnectTask raopTask;
    private PlatformServiceConnection platformConnection;
    private ScheduledFuture<?> heartBeat;
    private Object sessionData;
    private String address;
    private int airplayPort;
    private int raopPort;
    private String password;
    private Point videoSize;
    /**
     * Reset on each resolution and only logged, at the encoder's end of stream.
     */
    private int frameCount;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new SettingsStore(this);
        // Native events are posted to the main thread, where nativeCallback only logs them.
        AppJNI.setHandler(new Handler(Looper.getMainLooper(), nativeCallback));
        notificationHelper.init(this);
        notificationHelper.show();
        // The service runs in the foreground from creation onward, with the helper's notification.
        startForeground(NotificationHelper.NOTIFICATION_ID, notificationHelper.getNotification());
        // BIND_AUTO_CREATE starts the licensor if needed, and the reply arrives later in
        // licensorConnection.
        bindService(new Intent(LICENSOR_ACTION).setPackage(LICENSOR_PACKAGE), licensorConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent == null ? null : intent.getAction();
        log.debug("action:{}", action);
        if (ACTION_CLOSE.equals(action)) {
            // close only queues a stop on the worker; the stop queued later by onDestroy then
            // finds the session stopped and returns.
            close();
            stopSelf();
        } else if (ACTION_PAUSE.equals(action)) {
            setPaused(true);
        } else if (ACTION_RESUME.equals(action)) {
            setPaused(false);
        } else if (PlatformApplication.ACTION_ATTACH_SUBPROCESS.equals(action)) {
            // Forwarded only while system-audio capture is running; otherwise the intent is
            // dropped.
            PlatformServiceConnection connection = platformConnection;
            if (connection != null) {
                connection.sendIntent(intent);
            }
        }
        // The service is not recreated after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // Unbinding throws IllegalArgumentException when no binding exists, and that is
            // ignored here.
            unbindService(licensorConnection);
        } catch (IllegalArgumentException ignore) {
        }
        // Queued before shutdown, so the executor still runs this task; after shutdown it takes no
        // new tasks.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                stopSession(REASON_CLOSED);
            }
        });
        worker.shutdown();
        stopForeground(true);
        notificationHelper.release();
        // Cleared so that native events no longer reach this service's callback.
        AppJNI.setHandler(null);
        super.onDestroy();
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * STARTING and STOPPING count as active, so startSession is refused until teardown ends.
     */
    public boolean isActive() {
        return state != SessionState.STOPPED;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public Object getSessionData() {
        return sessionData;
    }

    /** Milliseconds since the session reached STARTED, 0 when none runs. */
    public long getElapsedTime() {
        // Example: STARTED at 10000 ms of elapsedRealtime, read at 12500 ms, gives 2500.
        return state == SessionState.STARTED ? SystemClock.elapsedRealtime() - startTime : 0;
    }

    /**
     * Connects to the receiver: video when airplayPort is set (projection required), audio when
     * raopPort is set. An audio-only session passes a null projection and airplay port 0.
     */
    public void startSession(final MediaProjection projection, final String address, final Object sessionData,
                             final int airplayPort, final int raopPort) {
        // The check and the STARTING state below run on the caller's thread, so a second call made
        // before the worker runs is already refused.
        if (isActive()) {
            log.warn("session already active");
            return;
        }
        this.sessionData = sessionData;
        setState(SessionState.STARTING, 0);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                AppService.this.projection = projection;
                AppService.this.address = address;
                AppService.this.airplayPort = airplayPort;
                AppService.this.raopPort = raopPort;
                password = null;
                paused = false;
                // Video needs both a port and a projection. Example: airplayPort 7000 with a null
                // projection and raopPort 5000 becomes an audio-only session; with both ports at 0
                // the session fails at once.
                if (airplayPort > 0 && projection != null) {
                    // Capture needs a callback first; a projection stopped by the system ends
                    // the session.
                    projection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
                    startMirror();
                } else if (raopPort > 0) {
                    startRaop();
                } else {
                    // From STARTING this reports STOPPING and then STOPPED, each with
                    // REASON_FAILED.
                    stopSession(REASON_FAILED);
                }
            }
        });
    }

    /** Retries the connection that asked for a password with its digest. */
    public void setPassword(final String password) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Late passwords are ignored once teardown has begun or the session has ended.
                if (state != SessionState.STARTING && state != SessionState.STARTED) {
                    return;
                }
                AppService.this.password = password;
                // A mirror stream that is not yet active is still waiting at its handshake, so it
                // restarts with the same address and port; otherwise the RAOP task reconnects.
                if (mirrorStream != null && !mirrorStream.isActive()) {
                    mirrorStream.start(address, airplayPort, password);
                } else if (raopTask != null) {
                    raopTask.setRunning(true);
                    raopTask.connect(password);
                }
            }
        });
    }

    /** Ends the session; the service stays for the next one. */
    public void stop() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A session that ends after streaming reports reason 0; one ended before streaming
                // reports REASON_CLOSED.
                stopSession(state == SessionState.STARTED ? 0 : REASON_CLOSED);
            }
        });
    }

    public void close() {
        stop();
    }

    private void setState(SessionState newState, int arg1) {
        log.info("state:{} arg1:{}", newState, arg1);
        // The state is written before listeners run, so a listener calling isActive sees the new
        // value.
        state = newState;
        for (StateListener listener : listeners) {
            listener.onStateChanged(newState, arg1);
        }
    }

    private String getSenderId() {
        // The stream and RAOP headers carry the id as a 48-bit hex number.
        return DeviceInfo.getUniqueId(this).substring(0, 12);
    }

    private void startMirror() {
        // Each attempt gets a new stream; the password is null at first and comes later through
        // setPassword.
        mirrorStream = new AirPlayMirrorStream(getString(R.string.app_name), BuildConfig.VERSION_NAME, getSenderId());
        mirrorStream.setClientName(settings.getDeviceName());
        mirrorStream.setListener(mirrorListener);
        // The outcome comes back through mirrorListener: a resolution, an auth challenge, a
        // rejection or a stop.
        mirrorStream.start(address, airplayPort, password);
    }

    private void startRaop() {
        // A task left from an earlier attempt is stopped before it is replaced.
        if (raopTask != null) {
            raopTask.stop();
        }
        // System audio starts the platform connection first, so the native side has its capture
        // provider before connect runs.
        if (settings.getAudioSource() == SettingsStore.AUDIO_SOURCE_SYSTEM) {
            startPlatform();
        }
        raopTask = new RaopConnectTask(getString(R.string.app_name), BuildConfig.VERSION_NAME, getSenderId());
        raopTask.setAddress(address);
        raopTask.setPort(raopPort);
        raopTask.setAudioSource(settings.getAudioSource() == SettingsStore.AUDIO_SOURCE_SYSTEM
                ? RaopConnectTask.AudioSource.SRC_SUBMIX : RaopConnectTask.AudioSource.SRC_MIC);
        raopTask.setListener(raopListener);
        raopTask.setRunning(true);
        raopTask.connect(password);
    }

    private void startPlatform() {
        if (platformConnection != null) {
            return;
        }
        // Handlers on the main looper deliver the connection's callbacks to the main thread.
        final PlatformServiceConnection connection = new PlatformServiceConnection(this,
                new Handler(Looper.getMainLooper()), PlatformMain.class, PlatformApplication.ACTION_BIND_PLATFORM_PROVIDER);
        platformConnection = connection;
        // The provider asks the connection for a new capture object on each get, so the native
        // side can create captures on demand.
        AppJNI.setAudioCapture(new Provider<AudioCallback>() {
            @Override
            public AudioCallback get() {
                return connection.createAudioCapture();
            }
        });
        // Started only after the provider is installed.
        connection.start();
    }

    /** Runs on the worker: called once the receiver streams. */
    private void onSessionStarted() {
        // The guard lets only the first caller per session pass, since video and audio can both
        // report a start.
        if (state != SessionState.STARTING) {
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        settings.incrementSessionCount();
        // The wake lock is held only when the sleep setting is off; stopSession releases it.
        if (!settings.isSleepEnabled()) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "m360:session");
            wakeLock.acquire();
        }
        notificationHelper.setBusy();
        // STARTED is announced last, after the wake lock and notification are in place.
        setState(SessionState.STARTED, 0);
    }

    /** Runs on the worker. Tears the session down at most once. */
    private void stopSession(int reason) {
        if (state == SessionState.STOPPED || state == SessionState.STOPPING) {
            return;
        }
        // STOPPING goes out first, so listeners learn the reason before teardown begins.
        setState(SessionState.STOPPING, reason);
        if (heartBeat != null) {
            // The heart beat is cancelled before the stream closes, so it writes no more packets.
            heartBeat.cancel(false);
            heartBeat = null;
        }
        if (virtualDisplay != null) {
            // The display is released before the encoder stops, so capture stops feeding the
            // encoder's surface first.
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        if (mirrorStream != null) {
            // Listeners are detached before close and stop, so these objects report nothing back
            // during teardown.
            mirrorStream.setListener(null);
            mirrorStream.close();
            mirrorStream = null;
        }
        if (raopTask != null) {
            raopTask.setListener(null);
            raopTask.stop();
            raopTask = null;
        }
        if (platformConnection != null) {
            // The native capture provider is cleared before its connection stops.
            AppJNI.setAudioCapture(null);
            platformConnection.stop();
            platformConnection = null;
        }
        if (projection != null) {
            // Our own stop needs no callback, which could come after onDestroy.
            projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        paused = false;
        startTime = 0;
        notificationHelper.setIdle();
        // STOPPED repeats the reason given to STOPPING.
        setState(SessionState.STOPPED, reason);
    }

    private void setPaused(final boolean pause) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Pausing works only in STARTED, and a request for the current pause state does
                // nothing.
                if (state != SessionState.STARTED || paused == pause) {
                    return;
                }
                paused = pause;
                // Audio pauses natively, while video pauses when onFrame reads the volatile flag
                // and drops frames.
                if (raopTask != null && raopTask.isRunning()) {
                    if (pause) {
                        AppJNI.nativeRaopPause();
                    } else {
                        AppJNI.nativeRaopResume();
                    }
                }
                if (pause) {
                    notificationHelper.setPaused();
                } else {
                    notificationHelper.refreshBusy();
                }
            }
        });
    }

    /** Writes one 128-byte header and its payload as one unit, so heart beats never split a frame. */
    private void sendPacket(PacketWriter.MessageType type, byte[] payload, int offset, int length) {
        // A local copy, because stopSession may null the field on the worker while the encoder
        // thread is sending.
        AirPlayMirrorStream stream = mirrorStream;
        if (stream == null) {
            return;
        }
        // The clock that NtpTimingServer gives the receiver.
        long ntp = new NtpTimestamp().setMillis(SystemClock.uptimeMillis()).getPacked();
        // The same lock guards the size update in onResolution, so a header never mixes old and
        // new sizes.
        synchronized (packetWriter) {
            try {
                // The payload length goes in the sequence number field, the low 32 bits of the
                // packed time go in the frame number, and the high 32 bits go in the timestamp. A
                // heart beat has length 0 and no payload.
                packetWriter.setType(type).setSeqNo(length)
                        .setFrameNo((int) ntp).setTimestamp((int) (ntp >>> 32))
                        .write(stream);
            } catch (IOException e) {
                log.warn("Failed to write packet {}", e.toString());
                return;
            }
            if (length > 0) {
                stream.write(payload, offset, length);
            }
            stream.flush();
        }
    }

    private final Runnable heartBeatTask = new Runnable() {
        @Override
        public void run() {
            sendPacket(PacketWriter.MessageType.HEART_BEAT, null, 0, 0);
        }
    };

    private final AirPlayMirrorStream.MirrorListener mirrorListener = new AirPlayMirrorStream.MirrorListener() {
        @Override
        public void onResolution(final int width, final int height) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Only the first resolution during STARTING counts; a repeat or a late one is
                    // ignored.
                    if (state != SessionState.STARTING) {
                        return;
                    }
                    mirrorStream.setActive(true);
                    SizeCalculator calculator = new SizeCalculator(AppService.this);
                    calculator.setMaxSize(settings.getVideoResolutionSize());
                    // The size comes from the resolution setting and the current orientation, and
                    // it sizes both the encoder and the virtual display.
                    videoSize = calculator.getAlignedSizeForOrientation(getResources().getConfiguration().orientation);
                    synchronized (packetWriter) {
                        // The sizes go into the writer before the encoder starts, so every header
                        // already carries them.
                        packetWriter.setScreenSize(width, height).setVideoSize(videoSize.x, videoSize.y);
                    }
                    frameCount = 0;
                    encoder = new VideoEncoder();
                    encoder.setQuality(settings.getVideoQuality() == SettingsStore.QUALITY_LEVEL_LOW
                            ? VideoEncoder.Quality.LOW : VideoEncoder.Quality.HIGH);
                    encoder.setListener(encoderListener);
                    encoder.start(videoSize.x, videoSize.y);
                    heartBeat = worker.scheduleAtFixedRate(heartBeatTask, HEART_BEAT_SECONDS, HEART_BEAT_SECONDS, TimeUnit.SECONDS);
                    // Audio joins after video when a RAOP port was given; its onConnected then
                    // finds the session STARTED and does nothing.
                    if (raopPort > 0) {
                        startRaop();
                    }
                    onSessionStarted();
                }
            });
        }

        @Override
        public void onAuthChallenge(String realm, String nonce) {
            // The state stays STARTING, but arg1 REASON_PASSWORD asks the UI for a password that
            // setPassword then uses.
            setState(SessionState.STARTING, REASON_PASSWORD);
        }

        @Override
        public void onRejected() {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    stopSession(REASON_REJECTED);
                }
            });
        }

        @Override
        public void onStopped() {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // LOST if the receiver had been streaming, FAILED if it dropped during setup.
                    stopSession(state == SessionState.STARTED ? REASON_LOST : REASON_FAILED);
                }
            });
        }
    };

    private final VideoEncoder.OutputListener encoderListener = new VideoEncoder.OutputListener() {
        @Override
        public void onSurfaceCreated(Surface surface) {
            // The display mirrors the screen at the encoder's video size into the encoder's input
            // surface.
            if (surface != null && projection != null) {
                virtualDisplay = projection.createVirtualDisplay("m360", videoSize.x, videoSize.y,
                        getResources().getDisplayMetrics().densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            }
        }

        @Override
        public void onFrame(byte[] data, int offset, int length, long presentationTimeUs) {
            // Dropped frames are neither counted nor sent while paused.
            if (paused) {
                return;
            }
            frameCount++;
            // replaceStartCodes edits the data array in place over offset to offset plus length
            // before it is sent.
            AvcConfigRecord.replaceStartCodes(data, offset, offset + length);
            sendPacket(PacketWriter.MessageType.VIDEO_DATA, data, offset, length);
        }

        @Override
        public void onConfig(byte[] sps, byte[] pps) {
            AvcConfigRecord record = new AvcConfigRecord();
            // sps[0] is the NAL header; profile, compatibility and level follow it.
            record.setProfile(sps[1]);
            record.setCompatibility(sps[2]);
            record.setLevel(sps[3]);
            // A value of 3 means each NAL unit is prefixed by a 4-byte length.
            record.setLengthSizeMinusOne(3);
            record.addSps(sps);
            record.addPps(pps);
            // The record's size presizes the buffer for one writeTo.
            ByteArrayOutputStream out = new ByteArrayOutputStream(record.size());
            try {
                record.writeTo(out);
            } catch (IOException e) {
                log.error("Invalid codec config {}", e.toString());
                return;
            }
            byte[] bytes = out.toByteArray();
            sendPacket(PacketWriter.MessageType.VIDEO_CODEC, bytes, 0, bytes.length);
        }

        @Override
        public void onEndOfStream() {
            log.debug("frames sent:{}", frameCount);
        }
    };

    private final RaopConnectTask.Listener raopListener = new RaopConnectTask.Listener() {
        @Override
        public void onConnected() {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // An audio-only session starts here; with video it started already.
                    onSessionStarted();
                }
            });
        }

        @Override
        public void onAuthRequired(String realm, String nonce) {
            // A running video session stays STARTED, and only arg1 asks for the audio password.
            setState(state == SessionState.STARTED ? SessionState.STARTED : SessionState.STARTING, REASON_PASSWORD);
        }

        @Override
        public void onDisconnected() {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Video keeps a session alive without audio.
                    if (airplayPort <= 0) {
                        stopSession(state == SessionState.STARTED ? REASON_LOST : REASON_FAILED);
                    }
                }
            });
        }

        @Override
        public void onNotFound() {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Only an audio-only session ends when the RAOP receiver is not found, and it
                    // reports REASON_REJECTED.
                    if (airplayPort <= 0) {
                        stopSession(REASON_REJECTED);
                    }
                }
            });
        }
    };

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // A projection stopped by the system ends the session through the same worker path as
            // a user stop.
            stop();
        }
    };

    private final Handler.Callback nativeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            log.debug("native event what:{} arg1:{} arg2:{}", msg.what, msg.arg1, msg.arg2);
            // Returning true marks each native message as handled.
            return true;
        }
    };

    private final ServiceConnection licensorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                ILicensorService licensor = ILicensorService.Stub.asInterface(service);
                // asInterface yields null for a null binder, leaving licensed unchanged.
                if (licensor == null) {
                    return;
                }
                String answer = licensor.query(getPackageName(), AppService.class.getName(), licensor.getScore());
                // Licensed only when the licensor answers and the native signature check on that
                // answer passes; a RemoteException keeps the earlier value.
                licensed = answer != null && AppJNI.verifySignature(getPackageName(), answer);
            } catch (RemoteException e) {
                log.warn("Licensor query failed {}", e.toString());
            }
            log.info("licensed:{}", licensed);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
