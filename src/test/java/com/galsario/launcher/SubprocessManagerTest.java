/*
 * Robolectric tests for SubprocessManager using a fake ProcessLauncher and an in-process
 * SubprocessService, both writing to one shared events list. Calls to the manager and to the
 * subprocess go through Binder proxies made by PlatformBinderTest.remote, and idling the main
 * looper runs whatever the manager has posted to its handler. The final contents of events
 * therefore fix the order of launches, attach, bind requests, release, exit and waits.
 */
package com.galsario.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galsario.m360.platform.PlatformBinderTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class SubprocessManagerTest {
    private final List<Object> events = new ArrayList<>();
    private final IBinder service = new Binder();
    /**
     * When set, the fake start records "start" and then throws it, so a failed launch still shows
     * in events.
     */
    private IOException launchFailure;

    private final SubprocessManager manager = new SubprocessManager(new SubprocessManager.SubprocessListener() {
        @Override
        public void onAttached(SubprocessManager process) {
            events.add("attached");
        }

        @Override
        public void onReleased(SubprocessManager process) {
            events.add("released");
        }
    }, new Handler(Looper.getMainLooper()), new ProcessLauncher() {
        @Override
        public int getUid() {
            return 0;
        }

        @Override
        public void start() throws IOException {
            events.add("start");
            if (launchFailure != null) {
                throw launchFailure;
            }
        }

        @Override
        public void waitFor() {
            events.add("waitFor");
        }
    });

    /** The subprocess's side; the manager reaches it through Binder proxies. */
    private final SubprocessService subprocess = new SubprocessService() {
        @Override
        protected IBinder getServiceBinder(Intent intent) {
            events.add(intent.getAction());
            // Only the "provider" action yields a binder, so only that bind delivers one to the
            // connection; the "other" bind records its action and nothing more.
            return "provider".equals(intent.getAction()) ? service : null;
        }

        @Override
        public void exit() {
            events.add("exit");
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            events.add(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Sets the calling uid the manager will see, then registers the subprocess through the client
     * interface as another process would, and idles the looper so any posted work runs.
     */
    private void register(int uid) throws Exception {
        ShadowBinder.setCallingUid(uid);
        ISubprocessClient.Stub.asInterface(PlatformBinderTest.remote(manager))
                .registerSubprocess(ISubprocess.Stub.asInterface(PlatformBinderTest.remote(subprocess)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statesFollowStartAttachDeathAndRelease() throws Exception {
        // A release before any start records nothing.
        manager.release();
        register(0);
        // The launcher's IOException reaches the caller of start, and a later start still goes
        // ahead.
        launchFailure = new IOException("no su");
        try {
            manager.start();
            fail();
        } catch (IOException expected) {
        }
        launchFailure = null;
        manager.start();
        // A second start while running throws without reaching the launcher; events show only the
        // two starts before the attach.
        try {
            manager.start();
            fail();
        } catch (IllegalStateException expected) {
        }
        // Both the registration before start and the one from uid 1234 leave no "attached" event;
        // only this uid 0 registration after a start does.
        register(1234);
        register(0);
        assertTrue(manager.bind(new Intent("provider"), connection));
        // The death leads to "released" and then "waitFor"; the release that follows adds nothing,
        // and start launches again.
        manager.binderDied();
        shadowOf(Looper.getMainLooper()).idle();
        manager.release();
        manager.start();
        assertEquals(List.of("start", "start", "attached", "provider", service, "released", "waitFor", "start"), events);
    }

    @Test
    public void clientBinderAttachesAndReleaseEndsTheSubprocess() throws Exception {
        ShadowBinder.setCallingUid(0);
        manager.start();
        // Here the subprocess binder arrives as an Intent extra rather than through a registration
        // call, and it still produces "attached".
        Bundle extras = new Bundle();
        extras.putBinder(SubprocessService.EXTRA_SUBPROCESS, PlatformBinderTest.remote(subprocess));
        manager.sendClientBinder(new Intent().putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        manager.bind(new Intent("other"), connection);
        // Release with an attached subprocess records "exit" and "waitFor" but no "released", and
        // the later death notice adds none either.
        manager.release();
        // the exited process's death notice comes after the release: no second release, and a restart works
        manager.binderDied();
        shadowOf(Looper.getMainLooper()).idle();
        manager.start();
        assertEquals(List.of("start", "attached", "other", "exit", "waitFor", "start"), events);
    }

    @Test
    public void serviceConnectionHandsOverTheBinder() throws Exception {
        IBinder[] connected = new IBinder[1];
        // Sends a call through a Binder proxy to check that the stub hands on the very same
        // IBinder object.
        IServiceConnection.Stub.asInterface(PlatformBinderTest.remote(new IServiceConnection.Stub() {
            @Override
            public void onConnected(IBinder binder) {
                connected[0] = binder;
            }
        })).onConnected(service);
        assertSame(service, connected[0]);
    }
}
