/*
 * Each AirPlay connection is served on its own daemon thread, which reads HTTP requests with their
 * bodies until a stream request passes its plist check. That socket then becomes the mirror
 * connection, and the thread switches to reading binary packets until a read fails. Counters, the
 * probe list and the last header of each type are shared with callers through atomics, a
 * copy-on-write list and the object lock. The digest check for the stream description recomputes
 * the response from the username, realm and uri the client sends, with GET as the method, and
 * requires the receiver's own nonce.
 */
package stubs.receiver;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.host.Host;

/**
 * Stand-in for an AirPlay receiver on loopback: the mirroring HTTP endpoint on its AirPlay port
 * (GET /stream.xml with digest auth or a 404 reject, POST /stream, then 128-byte packet headers
 * with their payloads; POST /probe-m360) and RTSP on its RAOP port (RaopEndpoint). It records
 * what it received. As a receiver does, it takes only an avcC codec record (version 1) and counts
 * frames only after one.
 */
public class Receiver implements Closeable {
    private static final AtomicInteger COUNT = new AtomicInteger();
    public static final int WIDTH = 1920;
    public static final int HEIGHT = 1080;

    public final String name;
    /** A password asked by both ports (digest), or null for none. */
    public volatile String password;
    /** Answers 404 to the stream request and to RTSP. */
    public volatile boolean reject;
    private final RaopEndpoint raop;
    private final ServerSocket airplay;
    private final String deviceId = String.format("AA:BB:CC:DD:EE:%02X", COUNT.incrementAndGet());
    private final String nonce = new BigInteger(64, new SecureRandom()).toString(16);
    private final List<String> probes = new CopyOnWriteArrayList<>();
    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicInteger heartBeats = new AtomicInteger();
    private final byte[][] headers = new byte[3][];
    private volatile byte[] codecRecord;
    private volatile Socket mirror;

    public Receiver(String name) throws IOException {
        this.name = name;
        this.raop = new RaopEndpoint(this);
        this.airplay = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!airplay.isClosed()) {
                try {
                    Socket socket = airplay.accept();
                    Thread serve = new Thread(() -> serve(socket), name + " airplay");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, name + " accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int airplayPort() {
        return airplay.getLocalPort();
    }

    public int raopPort() {
        return raop.port();
    }

    public String deviceId() {
        return deviceId;
    }

    /** Announces the receiver's services as a device on the network does. */
    public void publish(Host host, boolean video, boolean audio) {
        Map<String, String> txt = new HashMap<>();
        if (password != null) {
            txt.put("pw", "yes");
        }
        if (audio) {
            host.publish(deviceId.replace(":", "") + "@" + name, "_raop._tcp", raopPort(), txt);
        }
        if (video) {
            txt.put("deviceid", deviceId);
            txt.put("features", "0x5A7FFFF7,0x1E");
            host.publish(name, "_airplay._tcp", airplayPort(), txt);
        }
    }

    public void unpublish(Host host) {
        host.unpublish(name, "_airplay._tcp");
        host.unpublish(deviceId.replace(":", "") + "@" + name, "_raop._tcp");
    }

    /** The last codec record (VIDEO_CODEC payload), or null. */
    public byte[] codecRecord() {
        return codecRecord;
    }

    /** VIDEO_DATA packets whose payload is whole length-prefixed NAL units. */
    public int frames() {
        return frames.get();
    }

    public int heartBeats() {
        return heartBeats.get();
    }

    /** The last 128-byte header received of a packet type (0 video, 1 codec, 2 heart beat). */
    public synchronized byte[] header(int type) {
        return headers[type];
    }

    /** Bodies of the POST /probe-m360 requests. */
    public List<String> probes() {
        return probes;
    }

    public long audioBytes() {
        return raop.audioBytes();
    }

    /** Closes the live mirroring connection, as a receiver that goes away does. */
    public void drop() throws IOException {
        Socket socket = mirror;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void close() throws IOException {
        airplay.close();
        drop();
        raop.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String request = line(in);
                if (request == null) {
                    return;
                }
                Map<String, String> fields = new HashMap<>();
                for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
                    int colon = header.indexOf(':');
                    fields.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
                byte[] body = new byte[Integer.parseInt(fields.getOrDefault("content-length", "0"))];
                in.readFully(body);
                if (request.startsWith("POST /probe-m360 ")) {
                    probes.add(new String(body, StandardCharsets.ISO_8859_1));
                    answer(out, "200 OK", "");
                } else if (request.startsWith("GET /stream.xml ")) {
                    if (password != null && !authorized(fields.get("authorization"))) {
                        answer(out, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"airplay\", nonce=\"" + nonce + "\"\r\n");
                    } else if (reject) {
                        answer(out, "404 Not Found", "");
                    } else {
                        NSDictionary info = new NSDictionary();
                        info.put("width", WIDTH);
                        info.put("height", HEIGHT);
                        info.put("refreshRate", 1.0 / 60);
                        info.put("version", "150.33");
                        byte[] xml = info.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
                        answer(out, "200 OK", "Content-Type: text/x-apple-plist+xml\r\nContent-Length: " + xml.length + "\r\n", xml);
                    }
                } else if (request.startsWith("POST /stream ")) {
                    NSDictionary stream = (NSDictionary) PropertyListParser.parse(body);
                    if (stream.objectForKey("deviceID") == null || stream.objectForKey("sessionID") == null) {
                        throw new IOException("stream request without device or session");
                    }
                    mirror = s;
                    packets(in);
                    return;
                } else {
                    answer(out, "404 Not Found", "");
                }
            }
        } catch (Exception e) {
            // the sender closed or sent something this receiver does not take
        }
    }

    private void packets(DataInputStream in) throws IOException {
        byte[] header = new byte[128];
        boolean configured = false;
        while (true) {
            in.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            byte[] payload = new byte[fields.getInt(0)];
            int type = fields.getShort(4);
            in.readFully(payload);
            synchronized (this) {
                headers[type] = header.clone();
            }
            if (type == 1 && payload.length > 0 && payload[0] == 1) {
                codecRecord = payload;
                configured = true;
            } else if (type == 2) {
                heartBeats.incrementAndGet();
            } else if (type == 0 && configured && wholeNalUnits(payload)) {
                frames.incrementAndGet();
            }
        }
    }

    private static boolean wholeNalUnits(byte[] payload) {
        ByteBuffer nal = ByteBuffer.wrap(payload);
        while (nal.remaining() >= 4) {
            int length = nal.getInt();
            if (length <= 0 || length > nal.remaining()) {
                return false;
            }
            nal.position(nal.position() + length);
        }
        return payload.length > 0 && !nal.hasRemaining();
    }

    private boolean authorized(String authorization) throws NoSuchAlgorithmException {
        if (authorization == null) {
            return false;
        }
        Map<String, String> digest = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (m.find()) {
            digest.put(m.group(1), m.group(2));
        }
        String ha1 = md5(digest.get("username") + ":" + digest.get("realm") + ":" + password);
        String expected = md5(ha1 + ":" + nonce + ":" + md5("GET:" + digest.get("uri")));
        return nonce.equals(digest.get("nonce")) && expected.equals(digest.get("response"));
    }

    static String md5(String text) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, hash));
    }

    private static void answer(OutputStream out, String status, String headers, byte[]... body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n" + (headers.contains("Content-Length") ? headers : headers + "Content-Length: 0\r\n") + "\r\n";
        byte[] bytes = head.getBytes(StandardCharsets.ISO_8859_1);
        if (body.length > 0) {
            bytes = ByteBuffer.allocate(bytes.length + body[0].length).put(bytes).put(body[0]).array();
        }
        out.write(bytes);
        out.flush();
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
}
