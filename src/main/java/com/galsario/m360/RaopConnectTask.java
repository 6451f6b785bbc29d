/*
 * Drives one outgoing audio-streaming connection through native AppJNI calls on its own thread and
 * reports the outcome to a Listener. connect() stores the password and starts run() on a new
 * thread only if setRunning(true) was called first. run() connects natively and, on success,
 * streams until the native start call returns. A 401 reply leads to one retry with an AuthBean
 * built from the returned realm and nonce. A 404 is reported as not found, and other failures end
 * in onDisconnected. stop() interrupts and joins the thread, then disconnects. The stopped flag,
 * guarded by this object's lock, keeps disconnect() from doing its work twice.
 */
package com.galsario.m360;

import android.os.SystemClock;
import android.text.TextUtils;

import com.galsario.m360.security.AuthBean;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaopConnectTask implements Runnable {

    private String        password;
    private String        address;
    private int           port;
    /**
     * A byte, so DEFAULT_VOLUME 100 fits, but values above 127 cannot be stored.
     */
    private byte          volume;
    /**
     * Gates whether connect() starts a thread at all. disconnect() resets it to false.
     */
    private boolean       running;
    private String        userAgent;
    private String        deviceId;
    private String        user;
    private Codec         codec;
    private AudioSource   audioSource;
    private Listener      listener;
    private Thread        thread;
    /**
     * Set by disconnect() and by run()'s failure path, and cleared by connect(). stop() reads it
     * to decide whether disconnect() is still needed.
     */
    private boolean       stopped;

    /**
     * connect() also uses this value, 5000, as the port when none has been set.
     */
    private final static int TIMEOUT_MS = 5000;
    private final static int DEFAULT_VOLUME = 100;

    private final Logger log = LoggerFactory.getLogger("ST-M360");

    public enum Codec {
        CODEC_ALAC,
        CODEC_AACELD
    }

    public enum AudioSource {
        SRC_MIC,
        SRC_SUBMIX
    }

    public RaopConnectTask(String appName, String appVer, String devId) {
        if (BuildConfig.TRACE_ENABLED) {
            log.trace("appName:{} appVer:{} devId:{}", appName, appVer, devId);
        }

        // Gives "name/version"; deviceId below gives "0x" plus devId, e.g. "1A2B" becomes
        // "0x1A2B".
        userAgent   = String.format(Locale.US, "%s/%s", appName, appVer);
        deviceId    = String.format(Locale.US, "0x%s", devId);
        volume      = DEFAULT_VOLUME; // default volume
        running     = false;
        codec       = Codec.CODEC_AACELD;
        thread      = null;
        audioSource = AudioSource.SRC_MIC;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAddress(String addr) {
        address = addr;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public void setCodec(Codec codec) {
        this.codec = codec;
    }

    public void setVolume(byte v) {
        volume = v;
    }

    public void setAudioSource(AudioSource type) {
        if (BuildConfig.TRACE_ENABLED) {
            log.trace("type:{}", type);
        }
        audioSource = type;
    }

    public void connect(String password) {
        if (BuildConfig.TRACE_ENABLED) {
            log.trace("password set:{}", !TextUtils.isEmpty(password));
        }

        stopped = false;
        this.password = password;
        if (port == 0) {
            port = TIMEOUT_MS;
        }

        // Without setRunning(true) beforehand, no thread starts and nothing connects.
        if(isRunning()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        if (BuildConfig.TRACE_ENABLED) {
            log.trace("+");
        }

        boolean needDisconnect;
        synchronized (this) {
            // Only the read is locked. stop() then joins without holding the lock, which run()
            // needs inside disconnect().
            needDisconnect = !stopped;
        }

        if (thread != null) {
            try {
                // The interrupt flag is what run() checks after the native start call returns, so
                // run() skips its own disconnect() when a stop was asked for.
                thread.interrupt();
                if(isRunning()) {
                    AppJNI.nativeRaopDisconnect();
                }
                thread.join();
                thread = null;
            } catch (InterruptedException ex) {
                log.warn("Failed to stop raop thread\n", ex);
            }
        }

        if (needDisconnect) {
            disconnect();
        }

        if (BuildConfig.TRACE_ENABLED) {
            log.trace("-");
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        public void onConnected();
        public void onAuthRequired(String realm, String nonce);
        public void onDisconnected();
        public void onNotFound();
    }

    public void setUser(final String user) {
        this.user = user;
    }

    private void disconnect() {

        synchronized (this) {
            // A second call returns here, so the native disconnect and onDisconnected happen only
            // once until the next connect().
            if(stopped) {
                return;
            }
            if ((thread != null) && isRunning()) {
                AppJNI.nativeRaopDisconnect();
            }
            stopped = true;
        }

        if (BuildConfig.TRACE_ENABLED) {
            log.trace("");
        }

        if (listener != null) {
            listener.onDisconnected();
        }

        // A later connect() needs setRunning(true) again.
        running = false;
    }

    @Override
    public void run() {

        String realm = null;
        String nonce = null;

        if (BuildConfig.TRACE_ENABLED) {
            log.info("+ addr:{} port:{}", address, port);
        }

        // At most two attempts. The break at the end stops the loop unless the 401 branch
        // continues to the retry.
        for (int i = 0; i < 2; i++) {
            try {
                AuthBean authBean = null;
                // On the first attempt nonce is still null, so the first attempt never carries an
                // AuthBean.
                if ((!TextUtils.isEmpty(password)) && (!TextUtils.isEmpty(nonce))) {
                    authBean = new AuthBean("AirPlay", password, realm, nonce);
                }

                // Passes ALAC as a boolean flag, the audio source as its ordinal, and the current
                // uptime in milliseconds.
                if (AppJNI.nativeRaopConnect(address, port,
                        (codec == Codec.CODEC_ALAC), volume, deviceId, user, userAgent,
                        SystemClock.uptimeMillis(), audioSource.ordinal(), authBean)) {

                    if (listener != null) {
                        listener.onConnected();
                    }

                    // run() executes on thread, so this reads the interrupt flag that stop() sets.
                    if (!thread.isInterrupted()) {
                        AppJNI.nativeRaopStart();
                        // The stream ended with no stop() asked: the receiver went away.
                        if (!thread.isInterrupted()) {
                            disconnect();
                        }
                    }
                } else {
                    int statusCode = AppJNI.nativeRaopGetConnErr();
                    log.error("statusCode:{}", statusCode);
                    if (401 == statusCode) {
                        String[] info = new String[2];
                        // The native call fills info with the realm at index 0 and the nonce at
                        // index 1.
                        AppJNI.nativeRaopGetAuthInfo(info);
                        realm = info[0];
                        nonce = info[1];
                        log.info("realm:{} nonce:{}", info[0], info[1]);

                        AppJNI.nativeRaopDisconnect();

                        // retry once with the credentials from the challenge
                        if (i == 0 && (!TextUtils.isEmpty(password)) && (!TextUtils.isEmpty(nonce))) {
                            continue;
                        }
                        // Without a password, or when the retry was refused too, the listener gets
                        // the realm and nonce so it can ask for one.
                        if (listener != null) {
                            listener.onAuthRequired(realm, nonce);
                        }
                    } else {
                        // A 404 is reported as not found and then also as disconnected below.
                        if (404 == statusCode) {
                            if (listener != null) {
                                listener.onNotFound();
                            }
                        }
                        AppJNI.nativeRaopDisconnect();
                        // Marked stopped, so a later stop() does not report it again.
                        synchronized (this) {
                            stopped = true;
                        }
                        if (listener != null) {
                            listener.onDisconnected();
                        }
                    }
                }
            } catch (Exception ex) {
                log.error("Failed to connect device\n", ex);
                disconnect();
            }

            break;
        }

        if (BuildConfig.TRACE_ENABLED) {
            log.info("-");
        }
    } /* end of run() */

}
