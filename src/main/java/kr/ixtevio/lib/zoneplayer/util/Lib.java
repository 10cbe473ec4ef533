package kr.ixtevio.lib.zoneplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers of the player library: device, network, text formatting, toasts and logging.
 */
public class Lib {
    private static final String TAG = "zoneplayer";

    private Lib() {
    }

    /**
     * @return true on a real device, false on an emulator or virtual device (told from the Build
     *         properties generic emulator images and Genymotion set)
     */
    public static boolean checkVirtual() {
        String fingerprint = Build.FINGERPRINT.toLowerCase(Locale.ROOT);
        String model = Build.MODEL.toLowerCase(Locale.ROOT);
        String product = Build.PRODUCT.toLowerCase(Locale.ROOT);
        String hardware = Build.HARDWARE.toLowerCase(Locale.ROOT);

        boolean emulator = fingerprint.startsWith("generic") || fingerprint.contains("vbox")
                || model.contains("emulator") || model.contains("android sdk built for") || model.equals("google_sdk")
                || model.startsWith("sdk_gphone")
                || product.startsWith("sdk") || product.equals("google_sdk") || product.contains("vbox")
                || hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.contains("vbox")
                || Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("genymotion")
                || (Build.BRAND.toLowerCase(Locale.ROOT).startsWith("generic") && Build.DEVICE.toLowerCase(Locale.ROOT).startsWith("generic"));
        return !emulator;
    }

    /**
     * Rounds to two decimals (a zoom scale).
     */
    public static float formatFloat(float value) {
        return Math.round(value * 100f) / 100f;
    }

    /**
     * A play rate with one decimal, e.g. "1.0"; Float.parseFloat reads it back in any locale.
     */
    public static String formatRateString(float rate) {
        return String.format(Locale.US, "%.1f", rate);
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * @return the versionName, or "" when the package cannot be read
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Set<String> getQueryParameterNames(Uri uri) {
        return uri.getQueryParameterNames();
    }

    /**
     * True unless the device has hardware Back and Home keys.
     */
    public static boolean hasNavBar() {
        return !(KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether a process of that name runs (the system lists only the processes this app may
     * see).
     */
    public static boolean isRunningProcess(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * Time label text: "m:ss", or "h:mm:ss" from one hour on; negative times get a "-".
     */
    public static String millisToString(long millis) {
        String sign = millis < 0 ? "-" : "";
        long seconds = Math.abs(millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, seconds / 60, seconds % 60);
    }

    public static String millisToString(int millis) {
        return millisToString((long) millis);
    }

    public static void toaster(Context context, String msg) {
        toaster(context, msg, Toast.LENGTH_SHORT);
    }

    public static void toaster(Context context, int resId) {
        toaster(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    /**
     * Shows a toast; callers on a background thread (download tasks) get it posted to the main
     * thread.
     */
    public static void toaster(final Context context, final String msg, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }
}
