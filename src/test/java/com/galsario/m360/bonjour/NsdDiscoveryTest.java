/*
 * Checks that NsdDiscovery asks the platform again for RAOP discovery after a failed start, and
 * that a RAOP service with no TXT fields gets default channel, sample-rate and sample-size values.
 * The stub host publishes the service, and the Robolectric NsdManager shadow exposes the discovery
 * listeners that were registered.
 */
package com.galsario.m360.bonjour;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class NsdDiscoveryTest {
    @Test
    public void failedStartIsAskedAgainAndRaopGetsItsDefaults() throws Exception {
        Host host = new Host();
        List<String> seen = new CopyOnWriteArrayList<>();
        NsdDiscovery discovery = new NsdDiscovery(host.app);
        discovery.setListener(new BonjourDiscovery.Listener() {
            @Override public void onAirPlayDevice(BonjourDiscovery.AirPlayDeviceInfo d) {
            }
            @Override public void onRaopDevice(BonjourDiscovery.RaopDeviceInfo d) {
                seen.add(d.name + " " + d.deviceId + " ch" + d.channel + " sr" + d.sampleRate + " ss" + d.sampleSize);
            }
            @Override public void onServiceLost(String name, String type) {
            }
        });
        discovery.start(null);
        // the platform could not start the RAOP discovery; the next start asks for it again
        NsdManager nsd = (NsdManager) host.app.getSystemService(Context.NSD_SERVICE);
        shadowOf(nsd).getDiscoveryListeners("_raop._tcp").get(0).onStartDiscoveryFailed("_raop._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        discovery.start(null);
        // With an empty TXT map, the expected line shows channel 2, 48000 Hz and 16-bit samples as
        // defaults, and the ID comes from the name before '@'.
        host.publish("AABBCCDDEE01@Den", "_raop._tcp", 7001, Map.of());
        // host.await polls until the report arrives or gives up, and the assertion message shows
        // what was seen.
        assertTrue(seen.toString(), host.await(() -> seen.contains("Den AA:BB:CC:DD:EE:01 ch2 sr48000 ss16")));
        discovery.stop();
    }
}
