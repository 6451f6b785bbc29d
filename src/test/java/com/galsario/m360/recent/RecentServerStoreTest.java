/*
 * Checks RecentServerStore's storage and ranking. Five servers are inserted with distinct launch
 * counts, one is updated and one deleted, and after clearCache the store must return the three
 * most launched with those changes applied. findByDeviceId must return null for a deleted ID and
 * for an ID that differs only in letter case.
 */
package com.galsario.m360.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galsario.m360.recent.dao.AirplayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentServerStoreTest {
    @Test
    public void loadsMostLaunchedWithinLimitAndFindsByDeviceId() {
        RecentServerStore store = new RecentServerStore(RuntimeEnvironment.getApplication());
        // Each server's device ID and name end in its launch count; for example, 7 gives
        // AA:BB:CC:DD:EE:07 and R7.
        for (int launches : new int[] {2, 7, 1, 5, 3}) {
            store.insert(new AirplayServer(null, "AA:BB:CC:DD:EE:0" + launches, "R" + launches, 0, 7000, "127.0.0.1", false, launches, System.currentTimeMillis()));
        }
        AirplayServer one = store.findByDeviceId("AA:BB:CC:DD:EE:01");
        one.setLaunches(6);
        store.update(one);
        store.delete(store.findByDeviceId("AA:BB:CC:DD:EE:03"));
        store.clearCache();
        StringBuilder names = new StringBuilder();
        // Launch counts are now R7 7, R1 6, R5 5 and R2 2, with R3 gone; a limit of 3 keeps the
        // first three in descending order.
        for (AirplayServer server : store.loadRecent(3)) {
            names.append(server.getName()).append(' ').append(server.getLaunches()).append(' ');
        }
        assertEquals("R7 7 R1 6 R5 5 ", names.toString());
        assertNull(store.findByDeviceId("AA:BB:CC:DD:EE:03"));
        // A lookup with lower-case letters finds nothing, so matching is case-sensitive.
        assertNull(store.findByDeviceId("aa:bb:cc:dd:ee:07"));
    }
}
