/*
 * Copies the app's saved settings into the player library's ConfigurationManager, and every call
 * passes App.i() as the context. init applies user choices (external SD card, mobile data use,
 * rotation, background playback) together with fixed values. It then stores a default decoder mode
 * only when none has been saved yet. The other public setters let code push a single setting at a
 * later time.
 */
package com.galleza;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galleza.storage.pref.P;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

public class PlayerUtils {
    public static void init(Context context) {
        // apply preferences from preferences manager to player component
        setUseExtSDCard(P.settings().useExtSDCard());
        setAllowRate4x(true);
        // Inverted on purpose: when mobile data use is off in settings the player is set to Wi-Fi
        // only, and when it is on Wi-Fi only is cleared.
        setWiFiOnly(!P.settings().getDataEnabled());
        setRotation(P.settings().getRotation());
        // Fixed at 600 here rather than read from settings.
        setStudyTimePeriod(600);
        setHomeKeyClose(false);
        setScreenOffPlay(P.player().isBackgroundPlayback());
        setIsSeekLoading(false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        // decoder mode not stored yet: set the default
        if (sp.getInt("player_mode_2", -1) == -1) {
            ed.putInt("player_mode_2", 1);
        }
        // Called even when nothing was put, in which case nothing new is written; apply saves
        // asynchronously.
        ed.apply();
    }

    public static void setUseExtSDCard(boolean use) {
        ConfigurationManager.setUseExtSDCard(getContext(), use);
    }

    public static void setFastSeekTime(int seconds) {
        ConfigurationManager.setFastSeekTime(getContext(), seconds);
    }

    public static void setAllowRate4x(boolean allow) {
        ConfigurationManager.setAllowRate4x(getContext(), allow);
    }

    public static void setWiFiOnly(boolean allow) {
        ConfigurationManager.setWiFiOnly(getContext(), allow);
    }

    public static void setRotation(int rotation) {
        ConfigurationManager.setRotation(getContext(), rotation);
    }

    public static void setStudyTimePeriod(int period) {
        ConfigurationManager.setStudyTimePeriod(getContext(), period);
    }

    /**
     * Private, so home-key close is set only by init, and always to false.
     */
    private static void setHomeKeyClose(boolean homeKeyClose) {
        ConfigurationManager.setHomeKeyClose(getContext(), homeKeyClose);
    }

    public static void setScreenOffPlay(boolean screenOffPlay) {
        ConfigurationManager.setScreenOffPlay(getContext(), screenOffPlay);
    }

    public static void setDecoderMode(int arg) {
        ConfigurationManager.setDecoderMode(getContext(), arg);
    }

    public static int getDecoderMode() {
        return ConfigurationManager.getDecoderMode(getContext());
    }

    public static void setIsSeekLoading(boolean state) {
        ConfigurationManager.setIsSeekLoading(getContext(), state);
    }

    /**
     * Depends on App's constructor having run; every setter in this class goes through this
     * context.
     */
    private static Context getContext() {
        return App.i();
    }
}
