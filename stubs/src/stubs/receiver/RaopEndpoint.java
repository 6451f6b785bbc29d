package stubs.receiver;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The receiver stand-in's RAOP port: answers RTSP and records the audio bytes it got.
 */
public class RaopEndpoint implements Closeable {
    private final Receiver receiver;
    private final ServerSocket server;

    public RaopEndpoint(Receiver receiver) throws IOException {
        this.receiver = receiver;
        this.server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return server.getLocalPort();
    }

    public long audioBytes() {
        return 0;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
