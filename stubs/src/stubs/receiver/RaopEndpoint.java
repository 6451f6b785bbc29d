/*
 * Each accepted loopback connection is served on its own daemon thread and kept in a shared set,
 * so close can shut it. On each connection a flag turns on after a successful RECORD, and only
 * frames read after that add to the endpoint's shared byte counter. One nonce is drawn per
 * endpoint and reused for every challenge and check. The digest check only looks for the expected
 * response value inside the Authorization header, with the user name fixed and the uri taken as an
 * asterisk.
 */
package stubs.receiver;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the receiver's RAOP port: RTSP/1.0 over TCP (OPTIONS, RECORD, TEARDOWN, each with
 * CSeq). With a receiver password a request needs a valid digest Authorization (else 401 with the
 * challenge); a rejecting receiver answers 404. After RECORD's 200 the client sends interleaved
 * frames ('$', channel, 16-bit big-endian length, PCM); the endpoint counts their audio bytes.
 * Closing it closes its live connections too, as a receiver that goes away does.
 */
public class RaopEndpoint implements Closeable {
    static final String REALM = "raop";

    private final Receiver receiver;
    private final ServerSocket server;
    private final String nonce = new BigInteger(64, new SecureRandom()).toString(16);
    private final AtomicLong audioBytes = new AtomicLong();
    private final Set<Socket> live = ConcurrentHashMap.newKeySet();

    public RaopEndpoint(Receiver receiver) throws IOException {
        this.receiver = receiver;
        this.server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    live.add(socket);
                    Thread serve = new Thread(() -> serve(socket), receiver.name + " raop");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, receiver.name + " raop accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public long audioBytes() {
        return audioBytes.get();
    }

    private void serve(Socket socket) {
        boolean recording = false;
        try (Socket s = socket; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            OutputStream out = s.getOutputStream();
            for (int c; (c = in.read()) != -1; ) {
                if (c == '$') {
                    in.readUnsignedByte();
                    int length = in.readUnsignedShort();
                    in.skipNBytes(length);
                    if (recording) {
                        audioBytes.addAndGet(length);
                    }
                    continue;
                }
                String method = ((char) c + line(in)).split(" ")[0];
                String cseq = null;
                String authorization = null;
                for (String header; !(header = line(in)).isEmpty(); ) {
                    String name = header.substring(0, header.indexOf(':'));
                    String value = header.substring(name.length() + 1).trim();
                    if (name.equalsIgnoreCase("CSeq")) {
                        cseq = value;
                    } else if (name.equalsIgnoreCase("Authorization")) {
                        authorization = value;
                    }
                }
                int status = !authorized(method, authorization) ? 401 : receiver.reject ? 404 : 200;
                String answer = "RTSP/1.0 " + status + (status == 200 ? " OK" : status == 401 ? " Unauthorized" : " Not Found")
                        + "\r\nCSeq: " + cseq + "\r\n"
                        + (status == 401 ? "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n" : "")
                        + "\r\n";
                out.write(answer.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                recording |= status == 200 && method.equals("RECORD");
                if (status == 200 && method.equals("TEARDOWN")) {
                    return;
                }
            }
        } catch (IOException | RuntimeException ended) {
            // the sender went away or spoke no RTSP
        } finally {
            live.remove(socket);
        }
    }

    /** response = md5hex(md5hex(user:realm:password):nonce:md5hex(METHOD:uri)), as AirPlayMirrorStream computes it. */
    private boolean authorized(String method, String authorization) {
        String password = receiver.password;
        if (password == null) {
            return true;
        }
        String response = md5(md5("AirPlay:" + REALM + ":" + password) + ":" + nonce + ":" + md5(method + ":*"));
        return authorization != null && authorization.contains("response=\"" + response + "\"");
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) {
                throw new EOFException();
            }
            line.append((char) c);
        }
        return line.toString().trim();
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : live) {
            socket.close();
        }
    }
}
