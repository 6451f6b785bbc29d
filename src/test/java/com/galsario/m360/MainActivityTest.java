/*
 * Starts MainActivity on a Robolectric host and checks its first state: the assistant view is
 * visible, no session is active, and the default device name is built from the model and serial. A
 * second test checks that finishing the activity still unbinds each of its service connections
 * after every one was told the service disconnected. Build.SERIAL is a static field shared with
 * other tests, so the first test restores it in finally.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.view.View;

import com.galsario.m360.preference.SettingsStore;
import com.galsario.m360.tx.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsServerListWithNoSession() throws Exception {
        // a serial shorter than six characters stays whole in the default device name
        String serial = Build.SERIAL;
        // "a1b2" appears upper-cased as "A1B2", joined to Build.MODEL with a hyphen.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "a1b2");
        try {
            Host host = new Host();
            MainActivity activity = (MainActivity) host.start(MainActivity.class.getName());
            host.pump();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.main_assistant).getVisibility());
            assertFalse(host.service().isActive());
            assertEquals(Build.MODEL + "-A1B2", new SettingsStore(activity).getDeviceName());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
        }
    }

    @Test
    public void destroyAfterTheServiceWentAwayStillUnbinds() throws Exception {
        Host host = new Host();
        // Binding the service first puts the host's own connection into before, so only the
        // screens' connections remain after removeAll.
        host.service();
        List<ServiceConnection> before = new ArrayList<>(shadowOf(host.app).getBoundServiceConnections());
        MainActivity activity = (MainActivity) host.start(MainActivity.class.getName());
        host.pump();
        // the activity's, the server list's and the session page's connections
        List<ServiceConnection> screens = new ArrayList<>(shadowOf(host.app).getBoundServiceConnections());
        screens.removeAll(before);
        assertEquals(3, screens.size());
        // Every connection hears that the service went away before finish, so destroy has to
        // unbind connections that no longer hold a service.
        for (ServiceConnection connection : screens) {
            connection.onServiceDisconnected(new ComponentName(host.app, AppService.class));
        }
        activity.finish();
        host.pump();
        // containsAll requires all three to have been unbound, not just one.
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().containsAll(screens));
    }
}
