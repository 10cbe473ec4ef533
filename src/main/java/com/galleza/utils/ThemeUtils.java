/*
 * Applies the stored theme setting to AppCompat's default night mode and answers whether the UI is
 * currently dark. updateTheme is where the mode is set. On API 21 to 28, init registers a receiver
 * so that toggling power saving re-runs updateTheme, because on those versions automatic mode
 * depends on the time of day and battery saver. isDarkTheme reads the same setting and, in
 * automatic mode, falls back to the applied night mode and the resource configuration.
 */
package com.galleza.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.galleza.App;
import com.galleza.storage.pref.P;

import java.util.Calendar;

public class ThemeUtils {

    /**
     * The receiver is registered on the given context and not unregistered here, so it lives as
     * long as that context.
     */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            IntentFilter powerSaveModeFilter = new IntentFilter();
            powerSaveModeFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ThemeUtils.updateTheme();
                }
            }, powerSaveModeFilter);
        }
    }

    /**
     * Explicit night or day settings are applied directly. Any other value means automatic: up to
     * API 28 the choice is made once per call from isNightOrLowPowerMode, while newer versions
     * defer to the system setting.
     */
    public static void updateTheme() {
        int currentTheme = P.settings().getTheme();

        if (currentTheme == AppCompatDelegate.MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(currentTheme);
        } else if (currentTheme == AppCompatDelegate.MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(currentTheme);
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (isNightOrLowPowerMode()) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        }

    }

    public static boolean isDarkTheme() {

        int currentTheme = P.settings().getTheme();

        // 0 means the theme follows the system / automatic setting
        if (currentTheme == 0) {

            // A default night mode of YES counts as dark whatever the configuration says; an
            // undefined night bit in the configuration ends in false.
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                return true;
            }

            int nightMode = App.i().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    return false;
                case Configuration.UI_MODE_NIGHT_YES:
                    return true;
            }

            return false;

        } else {
            return P.settings().getTheme() == AppCompatDelegate.MODE_NIGHT_YES;
        }

    }


    public static boolean themeChanged(boolean isDarkMode) {
        return isDarkMode != ThemeUtils.isDarkTheme();
    }



    /**
     * Night means hours 0–6 or 20–23: at 19:59 HOUR_OF_DAY is 19 and the check fails, while at
     * 20:00 it passes. In the daytime, battery saver on API 21+ also selects night.
     */
    private static boolean isNightOrLowPowerMode() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        boolean isNight = hour < 7 || hour > 19;

        if (!isNight) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager powerManager = (PowerManager) App.i().getSystemService(Context.POWER_SERVICE);
                isNight = powerManager.isPowerSaveMode();
            }
        }

        return isNight;
    }

}
