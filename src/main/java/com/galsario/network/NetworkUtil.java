package com.galsario.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the local address and Wi-Fi network name of this device.
 */
public class NetworkUtil {

    private static final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * Returns this device's IPv4 address on the active network, falling back to the first
     * non-loopback IPv4 address of an interface that is up, or null if there is none.
     */
    public static InetAddress getLocalAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork needs API 23; older devices use the interface scan below.
        Network network = cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? null : cm.getActiveNetwork();
        LinkProperties props = network == null ? null : cm.getLinkProperties(network);
        if (props != null) {
            for (LinkAddress linkAddress : props.getLinkAddresses()) {
                if (linkAddress.getAddress() instanceof Inet4Address) {
                    return linkAddress.getAddress();
                }
            }
        }

        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.isUp() || intf.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr;
                    }
                }
            }
        } catch (SocketException e) {
            log.warn("Failed to list network interfaces {}", e.toString());
        }
        return null;
    }

    /**
     * Returns the name of the connected Wi-Fi network as WifiInfo gives it, or "" without one.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // The caller strips the quotes that WifiInfo puts around a UTF-8 name.
        return info == null ? "" : info.getSSID();
    }
}
