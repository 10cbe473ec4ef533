package com.galleza.utils;

import android.annotation.SuppressLint;
import android.provider.Settings;

import com.galleza.App;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import timber.log.Timber;

/**
 * Identifies the device in request signatures: its id and a local IP address.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Settings.Secure.ANDROID_ID: 64-bit hex, stable per app signing key, user and device.
     * May be null on a device that has none.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceID() {
        return Settings.Secure.getString(App.i().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * First non-loopback address of any interface, in dotted form (IPv4) or in upper-case hex
     * with any zone suffix such as "%wlan0" dropped (IPv6). "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    String host = addr.getHostAddress();
                    boolean isIPv4 = addr instanceof Inet4Address;
                    if (useIPv4 && isIPv4) {
                        return host;
                    }
                    if (!useIPv4 && !isIPv4) {
                        int zone = host.indexOf('%');
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.ENGLISH);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return "";
    }
}
