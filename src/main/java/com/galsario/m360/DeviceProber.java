/*
 * Checks whether a receiver answers by POSTing a form carrying the device name to /probe-m360 on a
 * background thread, then reports the HTTP status through ProbeListener. probe() stores the target
 * and starts the task. The task keeps its open connection in a field so that cancel() can
 * disconnect it from another thread, and clears the field when done. The device ID and MAC address
 * are stored only for callers to read back through the getters; the probe request does not send
 * them.
 */
package com.galsario.m360;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceProber {
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private static final String BODY_CHARSET = "ISO-8859-1";
    private static final String FORM_CHARSET = "ISO-8859-1";
    private static final String PAIR_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";
    public static final int LONG_TIMEOUT_MS = 30000;
    /**
     * Used as both the connect and the read timeout of the probe.
     */
    public static final int CONNECT_TIMEOUT_MS = 5000;
    private String host;
    private int port;
    private String deviceName;
    /**
     * Set and cleared by the probe thread; read by cancel().
     */
    private HttpURLConnection connection;
    private String deviceId;
    private String macAddress;

    /**
     * Called on the probe thread. Code 0 with "Connect failed" stands for any IOException;
     * otherwise the HTTP response code and message are passed through.
     */
    public interface ProbeListener {
        void onProbeResult(DeviceProber prober, int code, String message);
    }

    private ProbeListener listener;

    public DeviceProber(ProbeListener l) {
        listener = l;
    }

    /**
     * Ports 0, −1, 7000 and 47000 become 7100, so probe(h, n, -1) targets 7100. Each call starts a
     * new thread, which reads the fields set here.
     */
    public void probe(String host, String deviceName, int port) {
        this.host = host;
        this.deviceName = deviceName;
        this.port = port;

        if (0 == this.port || -1 == this.port || 7000 == this.port || 47000 == this.port) {
            this.port = 7100;
        }

        log.trace("addr:{} port:{} deviceName:{}", this.host, this.port, this.deviceName);

        new Thread(probeTask).start();
    }

    /**
     * Has no effect once the task has finished and cleared the connection.
     */
    public void cancel() {
        log.trace("");
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * A 12-character value without colons is split into colon-separated uppercase pairs, e.g.
     * a1b2c3d4e5f6 becomes A1:B2:C3:D4:E5:F6. Any other value, including null, is stored
     * unchanged.
     */
    public void setMacAddress(String macAddress) {
        if (macAddress != null && macAddress.length() == 12 && macAddress.indexOf(':') == -1) {
            macAddress = String.format(Locale.US, "%s:%s:%s:%s:%s:%s",
                    macAddress.substring(0, 2),
                    macAddress.substring(2, 4),
                    macAddress.substring(4, 6),
                    macAddress.substring(6, 8),
                    macAddress.substring(8, 10),
                    macAddress.substring(10, 12))
                    .toUpperCase(Locale.US);
        }
        this.macAddress = macAddress;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Each key and value is URL-encoded and the pairs are joined with &, e.g. DeviceName and
     * "Living Room" give DeviceName=Living+Room.
     */
    private String encodeForm(List<AbstractMap.SimpleEntry<String, String>> params, String charset)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        for (AbstractMap.SimpleEntry<String, String> ent : params) {
            if (sb.length() > 0) {
                sb.append(PAIR_SEPARATOR);
            }
            sb.append(URLEncoder.encode(ent.getKey(), charset));
            sb.append(KEY_VALUE_SEPARATOR);
            sb.append(URLEncoder.encode(ent.getValue(), charset));
        }

        return sb.toString();
    }

    private Runnable probeTask = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] bytes;
                // The URL and body come from the fields probe() set before starting this thread.
                URL url = new URL(String.format(Locale.US, "http://%s:%d/probe-m360", host, port));
                List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<>();
                params.add(new AbstractMap.SimpleEntry<>("DeviceName", deviceName));
                bytes = encodeForm(params, FORM_CHARSET).getBytes(BODY_CHARSET);

                connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(CONNECT_TIMEOUT_MS);
                connection.setDoOutput(true);
                // Fixed-length mode sends a Content-Length equal to the body size and streams the
                // body without buffering it.
                connection.setFixedLengthStreamingMode(bytes.length);
                // getOutputStream() already opens the connection, so the connect() call that
                // follows has no further effect.
                connection.getOutputStream().write(bytes);

                connection.connect();

                if (listener != null) {
                    // getResponseCode() waits for the reply, bounded by the 5 s read timeout.
                    listener.onProbeResult(DeviceProber.this, connection.getResponseCode(), connection.getResponseMessage());
                }
            } catch (IOException e) {
                log.warn("Failed to probe device {}:{} for {}", host, port, e.toString());
                if (listener != null) {
                    listener.onProbeResult(DeviceProber.this, 0, "Connect failed");
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }
    };
}
