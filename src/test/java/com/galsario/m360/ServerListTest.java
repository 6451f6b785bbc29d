/*
 * Tests the receiver list on MainActivity: discovered receivers shown as rows with their video and
 * audio kinds, the list emptying and refilling as Wi-Fi goes and returns, and the refresh spinner.
 * It also covers merging the two record types of one receiver, and the recent-receivers grid
 * backed by RecentServerStore. start connects a Wi-Fi network named "Home Net" before launching,
 * and shows matches whole lines of the screen description. Stored AirplayServer rows are found by
 * device id. Every read of them after the app has run is preceded by clearCache.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.galsario.m360.dialog.HelpDialog;
import com.galsario.m360.recent.RecentServerStore;
import com.galsario.m360.recent.dao.AirplayServer;
import com.galsario.m360.tx.pro.R;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import stubs.host.Host;
import stubs.host.Screen;
import stubs.receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private final Host host = new Host();
    private final Screen screen = new Screen(host);

    private void await(String what, BooleanSupplier done) {
        assertTrue(what + "\n" + screen.describe(), host.await(done));
    }

    private Activity start() throws Exception {
        host.wifi("Home Net");
        return host.start(MainActivity.class.getName());
    }

    /**
     * The trailing newline stops "row: Den / Video" from matching a longer "row: Den / Video /
     * Audio".
     */
    private boolean shows(String line) {
        return screen.describe().contains(line + "\n");
    }

    @Test
    public void listsReceiversByNameAndDropsLostOnes() throws Exception {
        Activity activity = start();
        await("empty at start", () -> shows("  No receiver found. Tap here for help."));
        Receiver kitchen = new Receiver("Kitchen"), den = new Receiver("Den");
        // Kitchen is audio only, Den has both; Attic is a bare airplay record with no TXT entries
        // and lists as Video only.
        kitchen.publish(host, false, true);
        den.publish(host, true, true);
        host.publish("Attic", "_airplay._tcp", 7000, Map.of());
        // Rows come sorted by name, not in publish order.
        await("listed", () -> shows("  row: Attic / Video\n  row: Den / Video / Audio\n  row: Kitchen / Audio"));
        assertFalse(shows("  No receiver found. Tap here for help."));
        // The header line shows the address and the Wi-Fi name.
        assertTrue(screen.describe().startsWith("[MainActivity]\n  127.0.0.1 (Home Net)\n"));

        // the Wi-Fi goes and comes back: the list empties, then discovery finds them again
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("emptied", () -> shows("  No receiver found. Tap here for help."));
        host.wifi("Home Net");
        await("listed again", () -> shows("  row: Attic / Video\n  row: Den / Video / Audio\n  row: Kitchen / Audio"));

        kitchen.unpublish(host);
        den.unpublish(host);
        host.unpublish("Attic", "_airplay._tcp");
        await("empty", () -> shows("  No receiver found. Tap here for help."));
        // The empty-list row opens HelpDialog under the tag DIALOG_HELP.
        assertTrue(screen.tap("No receiver found. Tap here for help."));
        host.pump();
        assertTrue(activity.getFragmentManager().findFragmentByTag("DIALOG_HELP") instanceof HelpDialog);
    }

    @Test
    public void refreshRestartsDiscoveryWithSpinner() throws Exception {
        Activity activity = start();
        host.pump();
        // Keeps the discovery listeners from before the refresh; a different list afterwards shows
        // discovery was restarted.
        ShadowNsdManager nsd = shadowOf((NsdManager) host.app.getSystemService(Context.NSD_SERVICE));
        List<?> listening = nsd.getDiscoveryListeners("_airplay._tcp");
        assertTrue(screen.tap("Refresh"));
        host.pump();
        // A non-null action view on the refresh item is the spinner; after 5000 ms of advanced
        // time it is gone.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getActionView());
        assertNotEquals(listening, nsd.getDiscoveryListeners("_airplay._tcp"));
        host.advance(5000);
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getActionView());
    }

    @Test
    public void serverTypesMergeByNameAndUpdateInPlace() throws Exception {
        RecentServerStore store = new RecentServerStore(host.app);
        // Stored with an upper-case device id, name "Old", RAOP port 47000, AirPlay port 0 and 3
        // launches; the published TXT gives the id in lower case.
        store.insert(new AirplayServer(null, "AA:BB:CC:DD:EE:09", "Old", 47000, 0, "127.0.0.2", false, 3, System.currentTimeMillis()));
        host.publish("attic", "_airplay._tcp", 7000, Map.of("deviceid", "aa:bb:cc:dd:ee:09"));
        start();
        await("listed", () -> shows("  row: attic / Video / Audio"));
        // The RAOP record's name starts with the device id without colons; the AirPlay record is
        // then republished on port 7001.
        host.publish("AABBCCDDEE09@Attic", "_raop._tcp", 7002, Map.of());
        host.publish("attic", "_airplay._tcp", 7001, Map.of("deviceid", "aa:bb:cc:dd:ee:09"));
        // The RAOP port reaching 7002 shows the second record was merged into the stored entry.
        await("updated", () -> { store.clearCache(); return store.findByDeviceId("AA:BB:CC:DD:EE:09").getRaopPort() == 7002; });
        // One row in the grid (the recent entry) and one in the list.
        assertTrue(screen.describe().contains("  Recent receivers\n  row: Attic / Video / Audio\n  row: Attic / Video / Audio\n  menu:"));
        AirplayServer stored = store.findByDeviceId("AA:BB:CC:DD:EE:09");
        // After the merge the name is "Attic" rather than "Old" or "attic", the AirPlay port is
        // 7001, and launches stay at 3 because no session ran.
        assertEquals("Attic 7001 127.0.0.1 3", stored.getName() + " " + stored.getAirplayPort() + " " + stored.getAddress() + " " + stored.getLaunches());
    }

    @Test
    public void sessionsCountUpTheRecentServer() throws Exception {
        Receiver den = new Receiver("Den");
        // Den is published with video only.
        den.publish(host, true, false);
        start();
        RecentServerStore store = new RecentServerStore(host.app);
        for (int launches = 1; launches <= 2; launches++) {
            await("listed", () -> shows("  row: Den / Video"));
            assertTrue(screen.tap("Den"));
            // Copies the loop counter into an effectively final local for the lambda.
            int expected = launches;
            // Each tap on Den adds one launch, so the stored count goes 1 and then 2.
            await("launch " + launches, () -> {
                store.clearCache();
                AirplayServer stored = store.findByDeviceId(den.deviceId());
                return stored != null && stored.getLaunches() == expected;
            });
            await("mirroring", () -> den.frames() > 0);
            // The page switch's animation ends before the stop (a stop within it leaves the list hidden).
            host.advance(1000);
            host.service().stop();
            await("stopped", () -> !host.service().isActive());
        }
        await("recent grid", () -> shows("  Recent receivers\n  row: Den / Video"));
    }

    private static int icon(GridView grid, int position) {
        // Builds the tile view for a grid position and returns the drawable resource its bitmap
        // was created from.
        ImageView icon = grid.getAdapter().getView(position, null, grid).findViewById(R.id.item_icon);
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void recentTilesShowWhetherSeenAndALaunchRefreshesLastAppear() throws Exception {
        Receiver den = new Receiver("Den");
        RecentServerStore store = new RecentServerStore(host.app);
        // Twenty-nine days is within the 30-day window, so start keeps both entries.
        long daysAgo29 = System.currentTimeMillis() - 29 * 24 * 60 * 60 * 1000L;
        store.insert(new AirplayServer(null, den.deviceId(), "Den", 0, den.airplayPort(), "127.0.0.1", false, 4, daysAgo29));
        store.insert(new AirplayServer(null, "AA:BB:CC:DD:EE:0A", "Away", 0, 7000, "127.0.0.2", false, 2, daysAgo29));
        den.publish(host, true, false);
        Activity activity = start();
        // The grid holds Den and then Away, followed by the list row for the published Den.
        await("listed", () -> shows("  Recent receivers\n  row: Den / Video\n  row: Away / Video\n  row: Den / Video"));
        GridView grid = activity.findViewById(R.id.main_recent_grid);
        // Den is being published, so its tile uses the on icon; Away is not, so its tile uses the
        // off icon.
        assertEquals(R.drawable.ic_server_on, icon(grid, 0));
        assertEquals(R.drawable.ic_server_off, icon(grid, 1));

        assertTrue(screen.tap("Den"));
        // The stored launch count goes from 4 to 5.
        await("launched", () -> { store.clearCache(); return store.findByDeviceId(den.deviceId()).getLaunches() == 5; });
        // The launch also moves lastAppear from 29 days ago to within the last minute.
        assertTrue(store.findByDeviceId(den.deviceId()).getLastAppear() > System.currentTimeMillis() - 60_000);
        host.advance(1000);
        host.service().stop();
        await("stopped", () -> !host.service().isActive());
        // Closed explicitly because den is not held in try-with-resources.
        den.close();
    }

    @Test
    public void startRemovesServersUnseenFor30Days() throws Exception {
        RecentServerStore store = new RecentServerStore(host.app);
        long day = 24 * 60 * 60 * 1000L;
        // Thirty-one days unseen is past the limit, so "Gone" is removed; "Kept", at 29 days,
        // stays and shows as Video / Audio.
        store.insert(new AirplayServer(null, "AA:BB:CC:DD:EE:07", "Gone", 47000, 7000, "127.0.0.1", false, 9, System.currentTimeMillis() - 31 * day));
        store.insert(new AirplayServer(null, "AA:BB:CC:DD:EE:08", "Kept", 47000, 7000, "127.0.0.1", false, 1, System.currentTimeMillis() - 29 * day));
        start();
        host.pump();
        store.clearCache();
        assertNull(store.findByDeviceId("AA:BB:CC:DD:EE:07"));
        assertTrue(shows("  Recent receivers\n  row: Kept / Video / Audio"));
    }
}
