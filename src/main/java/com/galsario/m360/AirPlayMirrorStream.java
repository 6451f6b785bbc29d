/*
 * Connects to a mirroring receiver over TCP, runs an HTTP-style handshake on a background thread,
 * then exposes the same socket as an OutputStream for the caller's media bytes. start() records
 * the target and launches run(). run() sends GET /stream.xml, sending it once more with a digest
 * Authorization header after a 401 when a password is set. It then reads the plist body for size,
 * version, refresh rate and overscan, starts an NtpTimingServer, and sends POST /stream with a
 * binary plist. Only after that POST does run() hand the socket stream to the write and flush
 * methods and report onResolution. stop() is the one shutdown path shared by run(), write failures
 * and close(); it notifies onStopped and tears down the NTP server and stream.
 */
package com.galsario.m360;

import android.os.Environment;
import android.text.TextUtils;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OutputStream over the mirroring socket. run() performs the GET /stream.xml and POST /stream
 * handshake. Until run() finishes, outputStream is null and every write or flush is silently
 * dropped. Any write failure calls stop(), which reports onStopped once.
 */
public class AirPlayMirrorStream extends OutputStream implements Runnable {
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private static final boolean DUMP_ENABLED = false;

    /**
     * onAuthChallenge, onRejected and onResolution come from the thread running run(). onStopped
     * comes from whichever thread reaches stop(): run(), a failing write or flush, or close().
     */
    public interface MirrorListener {
        void onResolution(int width, int height);
        /**
         * Receives the realm and nonce from the last WWW-Authenticate header seen, or empty
         * strings if there was none. It fires when no password is set or when a digest answer was
         * already refused.
         */
        void onAuthChallenge(String realm, String nonce);
        /**
         * Fires when GET /stream.xml gets a 404.
         */
        void onRejected();
        void onStopped();
    }

    private String host;
    private int port;
    private String password;
    private String clientName;
    private String userAgent;
    /**
     * Hex digits without a 0x prefix: the headers add the prefix, and the POST plist parses the
     * value as base 16.
     */
    private String deviceId;

    private Socket socket;
    /**
     * Non-null from just before the POST until stop(). Its presence tells run()'s RuntimeException
     * handler whether the handshake got past the GET.
     */
    private NtpTimingServer ntpServer;
    /**
     * Set by run() only after the POST body has been sent, and set back to null by stop().
     */
    private OutputStream outputStream;
    private int width;
    private int height;
    private String serverVersion;
    /**
     * Truncated reciprocal of the receiver's refreshRate; stays 0 if the plist has no refreshRate.
     */
    private int frameRate;
    private boolean overscanned;
    private Thread thread;
    /**
     * Tested and set under this object's lock in stop() and read under it in close(); start()
     * resets it so a new session can be stopped again.
     */
    private boolean stopped;
    private MirrorListener listener;
    /**
     * Set by callers through setActive() and cleared by stop(); no other code in this class acts
     * on it.
     */
    private boolean active;

    /**
     * appName and appVer form the User-Agent, e.g. "App" and "2.1" give "App/2.1". devId is kept
     * as given for the headers and the POST plist.
     */
    public AirPlayMirrorStream(String appName, String appVer, String devId) {
        userAgent = String.format(Locale.US, "%s/%s", appName, appVer);
        deviceId = devId;
        active = false;
        log.trace("appName:{} appVer:{} devId:{}", appName, appVer, devId);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Port 7000 or 47000 is replaced by 7100, so start(host, 7000, pw) connects to 7100; any other
     * port is used as given. clientName should be set before this call, because a null name is
     * formatted as the text "null" in both requests.
     */
    public void start(String host, int port, String password) {
        log.trace("+ host:{} port:{}", host, port);

        // Cleared before the thread starts so that run()'s error paths and write failures can
        // reach stop() for this session.
        stopped = false;
        this.host = host;
        this.port = port;

        if (7000 == this.port || 47000 == this.port) {
            this.port = 7100;
        }

        this.password = password;
        thread = new Thread(this);
        thread.start();

        log.trace("-");
    }

    /**
     * Closing the stream and socket first makes a blocking read or write in run() fail, so join()
     * can return. run()'s own error path may then call stop(), and the stopped flag turns the
     * later stop() here into a no-op.
     */
    @Override
    public void close() {
        log.trace("+");

        // Sampled before the teardown, so stop() runs here only if the session was still live when
        // close() began.
        boolean needToStop = false;
        synchronized (this) {
            needToStop = !stopped;
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.warn("Failed to close socket\n", e);
        }
        if (thread != null) {
            try {
                thread.interrupt();
                thread.join();
                thread = null;
            } catch (InterruptedException e) {
                log.warn("Failed to stop mirror thread\n", e);
            }
        }
        if (needToStop) {
            stop();
        }

        log.trace("-");
    }


    /**
     * Errors never reach the caller. After stop() the stream is null, so this write and later ones
     * return without effect.
     */
    @Override
    public void write(byte[] buffer)  {
        try {
            if (outputStream != null) {
                outputStream.write(buffer);
            }
        } catch (IOException e) {
            log.warn("Failed to write mirror stream\n", e);
            stop();
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count)  {
        try {
            if (outputStream != null) {
                outputStream.write(buffer, offset, count);
            }
        } catch (IOException e) {
            log.warn("Failed to write mirror stream\n", e);
            stop();
        }
    }

    @Override
    public void write(int oneByte)  {
        try {
            if (outputStream != null) {
                outputStream.write(oneByte);
            }
        } catch (IOException e) {
            log.warn("Failed to write mirror stream\n", e);
            stop();
        }
    }

    /**
     * Fails the same way as the writes: a flush error ends the session through stop().
     */
    @Override
    public void flush() {
        try {
            if (outputStream != null) {
                outputStream.flush();
            }
        } catch (IOException e) {
            log.warn("Failed to flush mirror stream\n", e);
            stop();
        }
    }

    /**
     * run() and stop() read the listener without locking, so it should be set before start() to
     * receive the handshake callbacks.
     */
    public void setListener(MirrorListener l) {
        listener = l;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Runs at most once per start(). The flag is tested and set under the lock so that run() and
     * write failures cannot both notify the listener. The listener hears onStopped before the NTP
     * server and the stream are torn down.
     */
    private void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }

        log.trace("+");
        if (listener != null) {
            listener.onStopped();
        }
        if (ntpServer != null) {
            ntpServer.stopServing();
            ntpServer = null;
        }
        // Closing a socket's output stream also closes the socket, which ends any pending read in
        // run().
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                log.warn("Failed to close socket\n", e);
            }
            outputStream = null;
        }
        active = false;
        log.trace("-");
    }

    // Return a 32-bit integer
    private long generateSessionId() {
        long session = 0;
        try {
            session = Long.parseLong(UUID.randomUUID().toString().substring(0, 8), 16);
        } catch (Exception e) {
            log.warn("Failed to generate sessionId\n", e);
        }
        return session;
    }

    @Override
    public void run() {
        String realm = "";
        String nonce = "";

        log.info("+ addr:{} port:{}", host, port);

        try {
            socket = new Socket();
            // The connect and every later blocking read time out after 15 s. A timeout surfaces as
            // an IOException and stops the stream. TCP_NODELAY sends small writes such as the
            // headers without delay.
            socket.connect(new InetSocketAddress(host, port), 15000);
            socket.setSoTimeout(15000);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            OutputStream os = socket.getOutputStream();
            // Headers go through this writer in the platform default charset, while the POST body
            // goes straight to os. The writer must therefore be flushed before os.write, or the
            // body could reach the socket ahead of the headers.
            Writer writer = new OutputStreamWriter(os);
            Reader reader;
            String line;

            String response = null;
            int contentLength = 0;
            // Holds one header line at a time and then the response body. It is replaced by a
            // larger array only when Content-Length exceeds 8192.
            char[] buffer = new char[8192];

            // At most two requests: the second one carries the digest authorization
            int attempt = 0;
            // Status codes outside 2xx and 4xx, or a missing status line, fall through to
            // attempt++ and resend the request; a second one ends the handshake as an I/O error.
            requestLoop:
            while (attempt < 2) {
                writer.write("GET /stream.xml HTTP/1.1\r\n");
                writer.write(String.format(Locale.US, "User-Agent: %s\r\n", userAgent));
                writer.write(String.format(Locale.US, "X-Apple-Device-ID: 0x%s\r\n", deviceId));
                writer.write(String.format(Locale.US, "X-Apple-Client-Name: %s\r\n", clientName));
                writer.write("X-Apple-ProtocolVersion: 1\r\n");
                // Only the request sent after a 401 has a non-empty response. If MD5 is
                // unavailable, computeDigestResponse returns "", and that request goes out without
                // this header.
                if (!TextUtils.isEmpty(response)) {
                    writer.write(String.format(Locale.US, "Authorization: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\"\r\n",
                            "AirPlay", realm, nonce, "/stream.xml", response));

                }
                writer.write("rmodel: PC1,1\r\n");
                writer.write("Content-Length: 0\r\n");
                writer.write("\r\n");
                writer.flush();

                reader = new InputStreamReader(socket.getInputStream());

                int statusCode = 0;
                // Write position in buffer for the header line being read.
                int k = 0;
                while (true) {
                    if (k < buffer.length) {
                        // The end of the stream before the headers end is an I/O error.
                        if (reader.read(buffer, k, 1) < 0) {
                            throw new IOException("Connection closed while reading headers");
                        }
                        // A line ends only at a CR directly followed by LF; a lone LF stays inside
                        // the line.
                        if (k < 1 || buffer[k - 1] != '\r' || buffer[k] != '\n') {
                            // Continue reading...
                            ++k;
                            continue;
                        }
                    }
                    ++k;
                    // The line keeps its CR LF, so the blank line that ends the headers equals
                    // "\r\n" exactly. A line that fills the buffer is taken as it is.
                    line = String.copyValueOf(buffer, 0, Math.min(k, buffer.length));
                    if (line.startsWith("HTTP")) {
                        String[] fields = line.split(" ");
                        // "HTTP/1.1 401 Unauthorized" yields the code from fields[1] and only the
                        // first reason word from fields[2], which may be missing.
                        String statusReason = fields.length > 2 ? fields[2] : "";
                        try {
                            // A non-numeric code is logged and leaves statusCode at 0. That
                            // matches neither range, so it counts as a failed attempt.
                            statusCode = Integer.parseInt(fields[1].trim());
                        } catch (Exception e) {
                            log.warn("Failed to parse status code\n", e);
                        }
                        log.debug("statusCode:{} statusReason:{}", statusCode, statusReason);
                    }
                    // For a field such as realm="abc", the value starts seven characters after
                    // realm= (past the name, the '=' and the opening quote) and ends at the
                    // field's last quote, giving abc. The final field also works because its
                    // closing quote comes before the CR LF.
                    if (line.startsWith("WWW-Authenticate")) {
                        int pos = line.indexOf("Digest");
                        if (pos != -1) {
                            String[] fields = line.substring(pos + 6).split(",");
                            for (String field : fields) {
                                if (field.indexOf("realm=") != -1) {
                                    realm = field.substring(field.indexOf("realm=") + 7, field.lastIndexOf('"'));
                                }
                                if (field.indexOf("nonce=") != -1) {
                                    nonce = field.substring(field.indexOf("nonce=") + 7, field.lastIndexOf('"'));
                                }
                            }
                            log.debug("realm:{} nonce:{}", realm, nonce);
                        }
                    }
                    // "Content-Length: 345\r\n" splits on ':' into " 345\r\n", which trims to 345.
                    // A bad value is logged, and contentLength keeps its earlier value, which is 0
                    // unless an earlier response set it.
                    if (line.startsWith("Content-Length")) {
                        try {
                            contentLength = Integer.parseInt(line.split(":")[1].trim());
                        } catch (Exception e) {
                            log.warn("Failed to parse Content-Length field");
                        }
                    }
                    // The blank line ends the headers, so the status and any challenge collected
                    // above are acted on here.
                    if (line.equals("\r\n")) {
                        if (400 <= statusCode && statusCode < 500) {
                            if (401 == statusCode) {
                                // A challenge is answered only once and only with a password;
                                // otherwise the listener gets the realm and nonce and the
                                // handshake ends.
                                if (TextUtils.isEmpty(password) || !TextUtils.isEmpty(response)) {
                                    if (!TextUtils.isEmpty(response)) {
                                        log.trace("already have response, still auth failed");
                                    }
                                    if (listener != null) {
                                        listener.onAuthChallenge(realm, nonce);
                                    }
                                    try {
                                        socket.close();
                                    } catch (IOException e) {

                                    }
                                    throw new RuntimeException("Authentication required");
                                }

                                // The digest uses username AirPlay and the GET uri. The attempt++
                                // below then sends the request again with this answer.
                                response = computeDigestResponse("AirPlay", password, realm, nonce, "/stream.xml", "GET");
                                log.debug("response:{}", response);
                            } else if (404 == statusCode) {
                                if (listener != null) {
                                    listener.onRejected();
                                }
                                try {
                                    socket.close();
                                } catch (IOException e) {

                                }
                                throw new RuntimeException("Rejected by peer");
                            } else {
                                // Any other 4xx ends the handshake at once, without a second
                                // request.
                                throw new IOException("Connection rejected status:" + statusCode);
                            }
                        } else if (200 <= statusCode && statusCode < 300) {
                            // The body overwrites the start of buffer, grown to hold it, and may
                            // come in several reads. The plist parsing below reads its first
                            // contentLength chars.
                            if (contentLength > buffer.length) {
                                buffer = new char[contentLength];
                            }
                            int read = 0;
                            do {
                                // A read of 0 or the end of the stream before contentLength chars
                                // have arrived ends the handshake with an I/O error.
                                int n = reader.read(buffer, read, contentLength - read);
                                if (n <= 0) {
                                    throw new IOException("Failed to read content");
                                }
                                read += n;
                            } while (read < contentLength);
                            // Leaving the loop here skips attempt++, so attempt stays below 2 only
                            // on success.
                            break requestLoop;
                        }

                        attempt++;
                        continue requestLoop;
                    }
                    // Start the next header line
                    k = 0;
                }
            }
            // Neither request got a success status.
            if (attempt >= 2) {
                throw new IOException("No success status from the receiver");
            }

            // The timing server starts only after a 2xx GET. waitReady() blocks until its thread
            // is running, so the server exists before the POST is sent.
            ntpServer = new NtpTimingServer();
            ntpServer.start();
            ntpServer.waitReady();

            // The first contentLength chars of buffer are re-encoded as UTF-8 bytes, the form
            // PropertyListParser.parse reads.
            ByteArrayInputStream bais = new ByteArrayInputStream(new String(buffer, 0, contentLength).getBytes("UTF-8"));
            try {
                // A missing width, height or version key, or a value of another type, throws
                // inside this try. The error is logged, and any field not yet set keeps its
                // earlier value (0 or null at first), so onResolution may report 0 x 0.
                NSDictionary dict = (NSDictionary) PropertyListParser.parse(bais);
                width = ((NSNumber) dict.objectForKey("width")).intValue();
                height = ((NSNumber) dict.objectForKey("height")).intValue();
                serverVersion = ((NSString) dict.objectForKey("version")).toString();

                NSNumber dvalue = (NSNumber) dict.objectForKey("refreshRate");
                if (dvalue != null) {
                    double refreshRate = dvalue.doubleValue();
                    if (refreshRate != 0) {
                        // The reciprocal is truncated: 0.016 gives 62.5, stored as 62, and
                        // 0.0166667 gives 59.99988, stored as 59.
                        frameRate = (int) (1 / refreshRate);
                    } else {
                        frameRate = 30;
                    }
                }
                dvalue = (NSNumber) dict.objectForKey("overscanned");
                if (dvalue != null) {
                    overscanned = dvalue.boolValue();
                }
            } catch (Exception e) {
                log.error("Failed to parse plist\n", e);
                log.warn("plist:{}", String.valueOf(buffer, 0, contentLength));
            }
            log.info("width:{} height:{} version:{} frameRate:{} overscanned:{}", width, height, serverVersion, frameRate, overscanned);

            // Fixed label lists, sent unchanged in the POST plist under fpsInfo and timestampInfo.
            NSArray fpsEventList = new NSArray(8);
            fpsEventList.setValue(0, "SubS");
            fpsEventList.setValue(1, "B4En");
            fpsEventList.setValue(2, "EnDp");
            fpsEventList.setValue(3, "IdEn");
            fpsEventList.setValue(4, "IdDp");
            fpsEventList.setValue(5, "EQDp");
            fpsEventList.setValue(6, "QueF");
            fpsEventList.setValue(7, "Sent");

            NSArray tsEventList = new NSArray(7);
            tsEventList.setValue(0, "SubSu");
            tsEventList.setValue(1, "BePxT");
            tsEventList.setValue(2, "AfPxt");
            tsEventList.setValue(3, "BefEn");
            tsEventList.setValue(4, "EmEnc");
            tsEventList.setValue(5, "QueFr");
            tsEventList.setValue(6, "SndFr");

            NSDictionary dict = new NSDictionary();
            // deviceId must be plain hex, without the "0x" that the headers prepend. A non-hex or
            // too-long value throws NumberFormatException, which is caught below and stops the
            // stream.
            dict.put("deviceID", Long.parseLong(deviceId, 16));
            // latencyMs and version are fixed values, while sessionID is a new random value for
            // each handshake.
            dict.put("latencyMs", 50);
            dict.put("sessionID", generateSessionId());
            dict.put("version", "150.33");
            dict.put("fpsInfo", fpsEventList);
            dict.put("timestampInfo", tsEventList);

            // The Content-Length header below counts these binary plist bytes.
            byte[] bytes = BinaryPropertyListWriter.writeToArray(dict);

            writer.write("POST /stream HTTP/1.1\r\n");
            writer.write(String.format(Locale.US, "User-Agent: %s\r\n", userAgent));
            writer.write(String.format(Locale.US, "X-Apple-Device-ID: 0x%s\r\n", deviceId));
            writer.write(String.format(Locale.US, "X-Apple-Client-Name: %s\r\n", clientName));
            writer.write("X-Apple-ProtocolVersion: 1\r\n");
            writer.write("Content-Type: application/x-apple-binary-plist\r\n");
            writer.write("Content-Length: " + Integer.toString(bytes.length) + "\r\n");
            writer.write("\r\n");
            writer.flush();

            os.write(bytes);
            os.flush();

            // Publishing os only now keeps media bytes from reaching the socket before the POST
            // body.
            outputStream = os;

            if (listener != null) {
                // The stream is already published when this runs, so the listener may start
                // writing inside the callback.
                listener.onResolution(width, height);
            }

        } catch (IOException e) {
            // Connection and protocol I/O errors stop the stream and notify the listener. The
            // RuntimeException branch below stops it only once the NTP server runs: before that
            // it ends an answered challenge or rejection, whose listener was already told.
            log.error("Failed to connect device\n", e);
            stop();
        } catch (RuntimeException e) {
            log.error("Failed to connect device\n", e);
            if (ntpServer != null) {
                stop();
            }
        }

        log.info("-");
    }

    /**
     * Digest form without qop: A1 = MD5(username:realm:password), A2 = MD5(method:uri), and the
     * result is MD5(A1:nonce:A2), each as 32 lowercase hex chars. Strings become bytes in the
     * platform default charset. On NoSuchAlgorithmException it returns "", which run() treats as
     * having no answer.
     */
    private String computeDigestResponse(String username, String password, String realm, String nonce, String uri, String method) {
        MessageDigest digester;
        String A1;
        String A2;
        String response = "";

        try {
            digester = MessageDigest.getInstance("MD5");

            digester.update(username.getBytes());
            digester.update(":".getBytes());
            digester.update(realm.getBytes());
            digester.update(":".getBytes());
            digester.update(password.getBytes());
            A1 = toHex(digester.digest());
            digester.reset();

            digester.update(method.getBytes());
            digester.update(":".getBytes());
            digester.update(uri.getBytes());
            A2 = toHex(digester.digest());
            digester.reset();

            digester.update(A1.getBytes());
            digester.update(":".getBytes());
            digester.update(nonce.getBytes());
            digester.update(":".getBytes());
            digester.update(A2.getBytes());

            response = toHex(digester.digest());
        } catch (NoSuchAlgorithmException e) {
            log.error("Failed to generate authorization response", e);
        }

        return response;
    }

    /**
     * Formatting a byte with %02x yields its unsigned value, so -1 gives "ff" and 15 gives "0f"; a
     * 16-byte MD5 digest becomes 32 chars.
     */
    private String toHex(byte[] input) {
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < input.length; i++) {
            String hex = String.format(Locale.US, "%02x", input[i]);
            hexString.append(hex);
        }

        return hexString.toString();
    }

    /**
     * Writes the given bytes to dump.plist in the external storage root, replacing any earlier
     * file; failures only print a stack trace.
     */
    @SuppressWarnings("ConstantConditions")
    private void dumpPlist(byte[] plist) {
        try {
            FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "dump.plist");
            fos.write(plist);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
