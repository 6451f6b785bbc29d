/*
 * Exercises audio streaming end to end under Robolectric. A stub receiver is published through the
 * host's discovery, MainActivity is started, and the test taps the listed name. The receiver's
 * audio byte count then tells whether audio flows, pauses, resumes or stops. Every test shares the
 * per-instance host and screen, and await turns a false host.await into a failure that carries the
 * screen description. One test drives RaopConnectTask directly against a receiver's port and
 * checks the listener callbacks in order. Another switches to system audio and attaches a root
 * platform subprocess over Binder proxies, so a remote submix capture feeds the stream.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.galsario.launcher.SubprocessService;
import com.galsario.m360.platform.PlatformApplication;
import com.galsario.m360.platform.PlatformBinderTest;
import com.galsario.m360.platform.PlatformProviderImpl;
import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBinder;
import org.slf4j.LoggerFactory;

import stubs.host.Host;
import stubs.host.Screen;
import stubs.jni.ShadowAppJNI;
import stubs.receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final Host host = new Host();
    private final Screen screen = new Screen(host);
    /**
     * The message expected only when a session ends because the receiver went away; the
     * tap-to-stop test checks that it is absent.
     */
    private static final String LOST = "The connection to the receiver was lost.";

    /**
     * The failure message puts the name of the awaited step first and then the whole screen
     * description, so a wait that times out shows what was on screen.
     */
    private void await(String what, BooleanSupplier done) {
        assertTrue(what + "\n" + screen.describe(), host.await(done));
    }

    /**
     * Publishes a receiver with the given password (null for none), starts MainActivity and
     * returns once the name is on screen. In publish, the first flag leaves video off and the
     * second turns audio on, matching the row labels ServerListTest expects for the same flags.
     */
    private Receiver audioOnly(String name, String password) throws Exception {
        Receiver receiver = new Receiver(name);
        receiver.password = password;
        receiver.publish(host, false, true);
        host.start(MainActivity.class.getName());
        // Tapping the name before discovery has listed it would find nothing to tap, so this wait
        // has to come first.
        await("listed", () -> screen.describe().contains(name));
        return receiver;
    }

    @Test
    public void audioOnlyReceiverGetsTheMicOnTap() throws Exception {
        try (Receiver receiver = audioOnly("Kitchen", null)) {
            screen.tap("Kitchen");
            await("audio", () -> receiver.audioBytes() > 0);
            // Pause reaches AppService as a start intent carrying ACTION_PAUSE, made explicit with
            // the service class, rather than through a tap.
            host.app.startService(new Intent(AppService.ACTION_PAUSE).setClass(host.app, AppService.class));
            // Paused means the byte count holds still across 300 ms of advanced time; while it
            // still grows within that window, the check fails and is retried.
            await("paused", () -> {
                long before = receiver.audioBytes();
                host.advance(300);
                return before == receiver.audioBytes();
            });
            // Taken after the pause has settled, so the resume check needs bytes beyond this
            // count.
            long paused = receiver.audioBytes();
            host.app.startService(new Intent(AppService.ACTION_RESUME).setClass(host.app, AppService.class));
            await("resumed", () -> receiver.audioBytes() > paused);
            screen.tap("Stop");
            // A stop from the user must end the service without the lost message, which the next
            // line checks.
            await("stopped", () -> !host.service().isActive());
            assertFalse(screen.describe().contains(LOST));
        }
    }

    @Test
    public void audioOnlyReceiverThatGoesAwayEndsTheSessionAsLost() throws Exception {
        // Not in try-with-resources, because the test closes the receiver itself in the middle of
        // the session.
        Receiver receiver = audioOnly("Porch", null);
        screen.tap("Porch");
        await("audio", () -> receiver.audioBytes() > 0);
        // The session runs a second of advanced time before the receiver closes.
        host.advance(1000);
        receiver.close();
        // Lost means three things at once: the service is inactive, the LOST message is shown, and
        // the SERVERS fragment is visible again.
        await("lost", () -> !host.service().isActive() && screen.describe().contains(LOST)
                && host.top().getFragmentManager().findFragmentByTag("SERVERS").isVisible());
    }

    @Test
    public void passwordReceiverStreamsAfterTheDialog() throws Exception {
        try (Receiver receiver = audioOnly("Den", "secret")) {
            screen.tap("Den");
            // The tap alone must not stream; the password dialog's text appears first.
            await("dialog", () -> screen.describe().contains("This receiver needs a password."));
            ((EditText) Screen.dialogs().get(0).findViewById(R.id.edit_password)).setText("secret");
            screen.tap("OK");
            await("audio", () -> receiver.audioBytes() > 0);
            // Stops through the service directly instead of the Stop button.
            host.service().stop();
            await("stopped", () -> !host.service().isActive());
        }
    }

    @Test
    public void raopConnectRetriesOnceThenReportsChallengeRejectAndFailure() throws Exception {
        // A thread-safe list, because the awaits read it while the task's callbacks add to it.
        List<String> events = new CopyOnWriteArrayList<>();
        RaopConnectTask task = new RaopConnectTask("M360", "1", "001122334455");
        task.setListener(new RaopConnectTask.Listener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onAuthRequired(String realm, String nonce) {
                events.add("auth " + realm);
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onNotFound() {
                events.add("notFound");
            }
        });
        // The receiver is never published; only its RAOP port is used, so no UI is involved.
        Receiver receiver = new Receiver("Hall");
        receiver.password = "secret";
        task.setAddress("127.0.0.1");
        task.setPort(receiver.raopPort());
        task.setRunning(true);
        // With the receiver holding a password, a connect without one brings a single
        // onAuthRequired with realm "raop".
        task.connect(null);
        await("challenge", () -> events.size() == 1);
        // A wrong password is answered with a second challenge, not a failure, so the count
        // reaches two.
        task.connect("wrong");
        await("refused digest", () -> events.size() == 2);
        // Clearing the password and setting reject makes the next connect report onNotFound and
        // then onDisconnected, bringing the count to four.
        receiver.password = null;
        receiver.reject = true;
        task.connect(null);
        await("rejected", () -> events.size() == 4);
        // With the receiver closed, a connect reports only onDisconnected, the fifth event.
        receiver.close();
        task.connect(null);
        await("failed", () -> events.size() == 5);
        // Checks the order as well as the count of all five callbacks.
        assertEquals(List.of("auth raop", "auth raop", "notFound", "disconnected", "disconnected"), events);
    }

    @Test
    public void systemAudioStreamsTheCaptureOfThePlatformProcess() throws Exception {
        // commit writes synchronously, so the system source is stored before the activity starts
        // and the session reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(SettingsStore.AUDIO_SOURCE_KEY, String.valueOf(SettingsStore.AUDIO_SOURCE_SYSTEM)).commit();
        List<String> logged = new CopyOnWriteArrayList<>();
        // Collects every formatted log message. The appender must be started before it is
        // attached, and the finally block detaches it so later tests do not keep adding to this
        // list.
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                logged.add(event.getFormattedMessage());
            }
        };
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        appender.setContext(context);
        appender.start();
        context.getLogger("ROOT").addAppender(appender);
        // submix counts bytes read from remote-submix recordings; recordedRate keeps the sample
        // rate those recordings were made with.
        AtomicLong submix = new AtomicLong();
        AtomicInteger recordedRate = new AtomicInteger();
        // What the remote submix device hears, at its pace.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Recordings from other sources are read too, but they leave both counters alone.
                if (record.getAudioSource() == MediaRecorder.AudioSource.REMOTE_SUBMIX) {
                    recordedRate.set(record.getSampleRate());
                    submix.addAndGet(size);
                }
                try {
                    // Returning size after the sleep reports every read as full.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the capturing thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // A one-element array so the anonymous subprocess can record that it was told to exit.
        boolean[] exited = new boolean[1];
        try (Receiver receiver = audioOnly("Attic", null)) {
            screen.tap("Attic");
            // Elapsed time above zero shows the session began even though no audio can flow yet.
            await("started", () -> host.service().getElapsedTime() > 0);
            // su and app_process can't start the platform process here: no capture, no audio.
            await("logged", () -> logged.contains("unable to create the audio capture instance"));
            // Without a capture, the receiver has had no audio at all so far.
            assertEquals(0, receiver.audioBytes());

            // The platform process (root) attaches as PlatformApplication does, over Binder proxies.
            SubprocessService subprocess = new SubprocessService() {
                @Override
                protected IBinder getServiceBinder(Intent intent) {
                    return PlatformApplication.ACTION_BIND_PLATFORM_PROVIDER.equals(intent.getAction())
                            ? PlatformBinderTest.remote(new PlatformProviderImpl()) : null;
                }

                @Override
                public void exit() {
                    exited[0] = true;
                }
            };
            Bundle extras = new Bundle();
            // The subprocess itself travels to AppService as a remote Binder under
            // EXTRA_SUBPROCESS.
            extras.putBinder(SubprocessService.EXTRA_SUBPROCESS, PlatformBinderTest.remote(subprocess));
            // Uid 0 is the calling uid AppService sees for the attach intent that follows.
            ShadowBinder.setCallingUid(0);
            host.app.startService(new Intent(PlatformApplication.ACTION_ATTACH_SUBPROCESS)
                    .setClassName(host.app, AppService.class.getName()).putExtras(extras));
            // Both counts must grow, bytes at the receiver and bytes read from the submix, showing
            // the stream comes from this capture.
            await("audio", () -> receiver.audioBytes() > 0 && submix.get() > 0);
            // the receiver plays the PCM at the rate the capture configured: the recording's
            assertEquals(recordedRate.get(), ShadowAppJNI.configuredSampleRate());

            // Stopping must also make the service call exit on the attached subprocess, which is
            // why the wait checks exited too.
            host.service().stop();
            await("stopped", () -> !host.service().isActive() && exited[0]);
        } finally {
            context.getLogger("ROOT").detachAppender(appender);
        }
    }
}
