package stubs.receiver;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for an AirPlay receiver on loopback: the mirroring HTTP endpoint on its AirPlay port and
 * RTSP on its RAOP port (RaopEndpoint). It records what it received.
 */
public class Receiver implements Closeable {
    public final String name;
    /** A password asked by both ports (digest), or null for none. */
    public volatile String password;
    /** Answers 404 to the stream request and to RTSP. */
    public volatile boolean reject;
    private final RaopEndpoint raop;

    public Receiver(String name) throws IOException {
        this.name = name;
        this.raop = new RaopEndpoint(this);
    }

    public int raopPort() {
        return raop.port();
    }

    @Override
    public void close() throws IOException {
        raop.close();
    }
}
