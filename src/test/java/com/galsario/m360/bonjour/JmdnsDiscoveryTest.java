/*
 * Checks JmdnsDiscovery against a real JmDNS responder on the loopback address. Services
 * registered there with TXT records must reach the listener as parsed AirPlay and RAOP device
 * records, and unregistering them must report them lost. The listener flattens each callback into
 * one string in seen, and await polls that list for an exact line. The second part checks that a
 * start issued right after a stop keeps discovery running.
 */
package com.galsario.m360.bonjour;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JmdnsDiscoveryTest {
    private static void await(List<String> seen, String line) throws InterruptedException {
        // It polls every 100 ms for about ten seconds at most, then asserts with the whole list as
        // the message.
        for (int i = 0; i < 100 && !seen.contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(seen.toString(), seen.contains(line));
    }

    @Test
    public void reportsServicesWithTheirTxtFields() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        List<String> seen = new CopyOnWriteArrayList<>();
        JmdnsDiscovery discovery = new JmdnsDiscovery(RuntimeEnvironment.getApplication());
        discovery.setListener(new BonjourDiscovery.Listener() {
            @Override public void onAirPlayDevice(BonjourDiscovery.AirPlayDeviceInfo d) {
                seen.add(d.name + " " + d.port + " " + d.deviceId + " " + Integer.toHexString(d.features) + " " + d.auth);
            }
            @Override public void onRaopDevice(BonjourDiscovery.RaopDeviceInfo d) {
                seen.add(d.name + " " + d.port + " " + d.deviceId + " ch" + d.channel + " sr" + d.sampleRate + " cn" + d.codec + " et" + d.encryption + " md" + d.meta + " " + d.udp + " " + d.auth);
            }
            @Override public void onServiceLost(String name, String type) {
                seen.add("lost " + name);
            }
        });
        // Try-with-resources closes the responder when the test ends.
        try (JmDNS network = JmDNS.create(loopback)) {
            Map<String, String> denTxt = Map.of("deviceid", "aa:bb:cc:dd:ee:01", "features", "0x5A7FFFF7,0x1E", "pw", "YES");
            network.registerService(ServiceInfo.create("_airplay._tcp.local.", "Den", 7000, 0, 0, denTxt));
            // The RAOP name carries the device ID before '@'; the expected line shows the listener
            // reporting the part after '@' as the name and the ID in upper-case colon form.
            network.registerService(ServiceInfo.create("_raop._tcp.local.", "AABBCCDDEE01@Den", 7001, 0, 0,
                    Map.of("cn", "0,1", "et", "0,3,5", "md", "2", "tp", "UDP", "sr", "44100", "ch", "x")));
            discovery.start(loopback);
            // In the expected parse, the unreadable channel "x" gives 2, tp UDP gives udp true,
            // and with no pw field auth is false.
            await(seen, "Den 7001 AA:BB:CC:DD:EE:01 ch2 sr44100 cn3 et21 md4 true false");
            // Only the first word of the features value appears, and pw YES makes auth true.
            await(seen, "Den 7000 AA:BB:CC:DD:EE:01 5a7ffff7 true");
            network.unregisterAllServices();
            await(seen, "lost Den");
            // Clearing the list means the next await passes only on a fresh report.
            seen.clear();

            // started again right after a stop, before the close has run: it stays on and finds Den again
            discovery.stop();
            discovery.start(loopback);
            // The one-second wait gives any close left over from the stop time to run before Den
            // is registered again.
            Thread.sleep(1000);
            network.registerService(ServiceInfo.create("_airplay._tcp.local.", "Den", 7000, 0, 0, denTxt));
            await(seen, "Den 7000 AA:BB:CC:DD:EE:01 5a7ffff7 true");
            discovery.stop();
        }
    }
}
