/*
 * Gives quick access to the download, Wi-Fi and telephony system services through the application
 * instance, and reports whether an active network is usable. hasNetwork uses NetworkCapabilities
 * from API 23 and the older NetworkInfo before that.
 */
package com.galleza.utils;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.galleza.App;

public class NetworkUtils {

    public static DownloadManager downloadManager() {
        return (DownloadManager) App.i().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static WifiManager wifiManager() {
        // Unlike the other two services, the Wi-Fi service is taken from the application context.
        return (WifiManager) App.i().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static TelephonyManager telephonyManager() {
        return (TelephonyManager) App.i().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public static boolean hasNetwork(Context context) {
        if (context == null) return false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) return false;

        // From API 23 the active network counts if it uses cellular, Wi-Fi or VPN transport; with
        // no active network the capabilities are null and false is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities =
                    cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (capabilities == null) return false;
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) return false;

            int type = info.getType();
            // Before API 23 only connected, available mobile or Wi-Fi networks count, so VPN and
            // other types give false.
            return info.isConnected()
                    && info.isAvailable()
                    && (type == ConnectivityManager.TYPE_MOBILE
                    || type == ConnectivityManager.TYPE_WIFI);
        }
    }
}
