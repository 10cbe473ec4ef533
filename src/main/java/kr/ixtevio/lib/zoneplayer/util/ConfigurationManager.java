/*
 * Stores and reads the player's settings as typed values in the app's default SharedPreferences,
 * with one setter and one getter per key. Each setter opens an editor, writes one value and calls
 * apply(), which updates the in-memory map at once and writes to disk in the background, so a
 * getter called right after it sees the new value. Each getter returns a fixed default when its
 * key is absent, except the decoder mode, whose default depends on the platform level and an
 * application-wide field. Two setters clamp their input into a range before storing it. The class
 * holds no state of its own, so every caller with a Context reads and writes the same shared
 * preference file.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import kr.ixtevio.lib.zoneplayer.IMGApplication;

public class ConfigurationManager {

	/**
	 * These strings are the names under which values are persisted. Renaming one leaves earlier
	 * saved values unread, and the matching getter falls back to its default.
	 */
	private static final String KEY_WIFI_ONLY = "wifi_only";
	private static final String KEY_RESTORE_HARDWARE_SETTINGS = "restore_hardware_settings";
	private static final String KEY_MODE_VERSION = "mode_version";
	/**
	 * alreadyDecoderMode tests for this exact key, so changing it makes every install look as if
	 * no decoder mode was ever chosen.
	 */
	private static final String KEY_PLAYER_MODE = "player_mode_2";
	private static final String KEY_ROTATION = "rotation";
	private static final String KEY_USE_EXT_SDCARD = "use_ext_sdcard";
	private static final String KEY_ALLOW_MIRACAST = "allow_miracast";
	private static final String KEY_ALLOW_CAPTURE = "allow_capture";
	private static final String KEY_ALLOW_RATE4X = "allow_rate4x";
	private static final String KEY_ALLOW_NON_DRM_AUTH = "allow_non_drm_auth";

	/**
	 * Keys from here on hold playback state and viewer preferences rather than feature
	 * permissions.
	 */
	private static final String KEY_PAUSE_PROGRESS = "pause_progress";
	private static final String KEY_SUBTITLES_FILE = "subtitles_file";
	private static final String KEY_STUDY_TIME_PERIOD = "study_time_period";
	private static final String KEY_TOUCH_OFFSET = "touch_offset";
	private static final String KEY_OVERLAY_TIMEOUT = "overlay_timeout";
	private static final String KEY_FAST_SEEK_TIME = "fast_seek_time";
	private static final String KEY_USE_SUBTITLES = "use_subtitles";

	private static final String KEY_PLAY_RATE = "play_rate";
	private static final String KEY_PLAY_BRIGHTNESS = "play_brightness";
	private static final String KEY_FIRST_WINDOW_PLAYER = "first_window_player";

	private static final String KEY_SCREEN_OFF_PLAY = "screen_off_play";
	private static final String KEY_HOME_KEY_CLOSE = "home_key_close";

	private static final String KEY_WINDOW_PLAYER = "window_player";
	private static final String KEY_DEBUG = "debug";
	private static final String KEY_ERROR_ON = "error_on";
	private static final String KEY_ERROR_URL = "error_url";

	private static final String KEY_IS_SEEK_LOADING = "is_seek_loading";
	private static final String KEY_CONTENT_SERVER_URL = "content_server_url";


	public static void setWiFiOnly(Context context, boolean isWiFiOnly) {
		// Same shape as every setter below: a fresh editor per call and apply(), which returns
		// without waiting for the disk write.
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_WIFI_ONLY, isWiFiOnly);
		editor.apply();
	}

	/**
	 * Defaults to true, so Wi-Fi-only stays on until a caller explicitly stores false.
	 */
	public static boolean getWiFiOnly(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_WIFI_ONLY, true);
	}

	public static void setRestoreHardwareSettings(Context context, boolean isRestore) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_RESTORE_HARDWARE_SETTINGS, isRestore);
		editor.apply();
	}

	public static boolean getRestoreHardwareSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_RESTORE_HARDWARE_SETTINGS, false);
	}

	public static void setModeVersion(Context context, int newMode) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putInt(KEY_MODE_VERSION, newMode);
		editor.apply();
	}

	/**
	 * Returns 99 when nothing was saved. A caller can only tell that apart from a stored value if
	 * it never stores 99 itself.
	 */
	public static int getModeVersion(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(KEY_MODE_VERSION, 99);
	}

	/**
	 * After the first call, alreadyDecoderMode returns true for this install.
	 */
	public static void setDecoderMode(Context context, int newMode) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putInt(KEY_PLAYER_MODE, newMode);
		editor.apply();
	}

	/**
	 * contains() separates "never chosen" from "chosen and equal to the default", which
	 * getDecoderMode cannot do because it always returns some value.
	 */
	public static boolean alreadyDecoderMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.contains(KEY_PLAYER_MODE);
	}

	public static int getDecoderMode(Context context) {
		// A stored value always wins in every branch below; only the fallback for an absent key
		// changes.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// From Android M on, the application's decoder mode supplies the default
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// If the application-wide decoderMode has not been set, this branch is skipped even on
			// M or later, and the fallback becomes 0.
			if (IMGApplication.decoderMode != null) {
				return pref.getInt(KEY_PLAYER_MODE, IMGApplication.decoderMode.defaultValue);
			}
		}
		// Reached below M, or when decoderMode is null. For example, on API 22 with nothing stored
		// this returns 0 whatever decoderMode holds.
		return pref.getInt(KEY_PLAYER_MODE, 0);
	}

	public static void setRotation(Context context, int newRotation) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putInt(KEY_ROTATION, newRotation);
		editor.apply();
	}

	/**
	 * Returns 0 when no rotation was stored.
	 */
	public static int getRotation(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(KEY_ROTATION, 0);
	}

	public static void setUseExtSDCard(Context context, boolean newUseExtSDCard) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_USE_EXT_SDCARD, newUseExtSDCard);
		editor.apply();
	}

	public static boolean getUseExtSDCard(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_USE_EXT_SDCARD, false);
	}

	public static void setAllowMiracast(Context context, boolean newMiracast) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_ALLOW_MIRACAST, newMiracast);
		editor.apply();
	}

	public static boolean getAllowMiracast(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_ALLOW_MIRACAST, false);
	}

	public static void setAllowCapture(Context context, boolean newCapture) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_ALLOW_CAPTURE, newCapture);
		editor.apply();
	}

	public static boolean getAllowCapture(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_ALLOW_CAPTURE, false);
	}

	public static void setAllowRate4x(Context context, boolean newAllow4x) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_ALLOW_RATE4X, newAllow4x);
		editor.apply();
	}

	public static boolean getAllowRate4x(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_ALLOW_RATE4X, false);
	}

	public static void setAllowNonDRMAuth(Context context, boolean newAllowNonDRMAuth) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_ALLOW_NON_DRM_AUTH, newAllowNonDRMAuth);
		editor.apply();
	}

	public static boolean getAllowNonDRMAuth(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_ALLOW_NON_DRM_AUTH, false);
	}

	public static void setPauseProgress(Context context, long newPauseProgress) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putLong(KEY_PAUSE_PROGRESS, newPauseProgress);
		editor.apply();
	}

	/**
	 * Returns 0 when no progress was stored, so a caller cannot tell "never paused" from a saved
	 * progress of 0.
	 */
	public static long getPauseProgress(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getLong(KEY_PAUSE_PROGRESS, 0);
	}

	public static void setSubTitlesFile(Context context,
																			String newSubTitlesFile) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		// Under the SharedPreferences contract, putting null removes the key, after which
		// getSubtitlesFile returns the empty default.
		editor.putString(KEY_SUBTITLES_FILE, newSubTitlesFile);
		editor.apply();
	}

	/**
	 * Reads the same KEY_SUBTITLES_FILE entry that setSubTitlesFile writes, despite the different
	 * capitalisation in the two method names.
	 */
	public static String getSubtitlesFile(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_SUBTITLES_FILE, "");
	}

	public static void setStudyTimePeriod(Context context, int newStudyTime) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putInt(KEY_STUDY_TIME_PERIOD, newStudyTime);
		editor.apply();
	}

	/**
	 * Defaults to 30 when unset.
	 */
	public static int getStudyTimePeriod(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(KEY_STUDY_TIME_PERIOD, 30);
	}

	public static void setTouchOffset(Context context, float touchOffset) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Values above 10 become 10, but values below 0.1 become 1, not 0.1. For example, 12 is
		// stored as 10, 0.05 as 1, and 0.1 unchanged. NaN fails both comparisons and is stored as
		// is.
		if (touchOffset > 10)
			touchOffset = 10;
		else if (touchOffset < 0.1f)
			touchOffset = 1;
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(KEY_TOUCH_OFFSET, touchOffset);
		editor.apply();
	}

	public static float getTouchOffset(Context context) {
		// The default of 1 matches the value that the low clamp in setTouchOffset substitutes.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getFloat(KEY_TOUCH_OFFSET, 1);
	}

	public static void setOverlayTimeout(Context context,
																			 int overlayInterval) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Clamps into 1 to 20 inclusive. For example, 0 is stored as 1, 25 as 20, and 7 unchanged.
		// Values stored by this setter are always in that range.
		if (overlayInterval > 20)
			overlayInterval = 20;
		else if (overlayInterval < 1)
			overlayInterval = 1;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_OVERLAY_TIMEOUT, overlayInterval);
		editor.apply();
	}

	public static int getOverlayTimeout(Context context) {
		// Returns 4 when unset, which lies inside the range the setter enforces.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(KEY_OVERLAY_TIMEOUT, 4);
	}

	/**
	 * Unlike the overlay timeout, any int is stored unchanged, including zero or negative values.
	 */
	public static void setFastSeekTime(Context context, int fastSeekTime) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putInt(KEY_FAST_SEEK_TIME, fastSeekTime);
		editor.apply();
	}

	public static int getFastSeekTime(Context context) {
		// Defaults to 10 when unset.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(KEY_FAST_SEEK_TIME, 10);
	}

	public static void setUseSubtitles(Context context, boolean newParam) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_USE_SUBTITLES, newParam);
		editor.apply();
	}

	public static boolean getUseSubtitles(Context context) {
		// Defaults to true, so subtitles are used until a caller stores false.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_USE_SUBTITLES, true);
	}

	public static void setPlayRate(Context context, float newParam) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		// Stored without any range check. The allow_rate4x flag is kept separately and is not
		// consulted here.
		editor.putFloat(KEY_PLAY_RATE, newParam);
		editor.apply();
	}

	public static float getPlayRate(Context context) {
		// Returns 1.0 when no rate was stored.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getFloat(KEY_PLAY_RATE, 1.0f);
	}

	public static void setPlayBrightness(Context context, float newParam) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putFloat(KEY_PLAY_BRIGHTNESS, newParam);
		editor.apply();
	}

	public static float getPlayBrightness(Context context) {
		// Returns 0 when nothing was stored, so callers see 0 both for "never set" and for an
		// explicitly saved 0.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getFloat(KEY_PLAY_BRIGHTNESS, 0);
	}

	/**
	 * Defaults to false when unset.
	 */
	public static boolean getFirstWindowPlayer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_FIRST_WINDOW_PLAYER, false);
	}

	public static void setFirstWindowPlayer(Context context, boolean newParam) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_FIRST_WINDOW_PLAYER, newParam);
		editor.apply();
	}

	public static void setScreenOffPlay(Context context, boolean newParam) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_SCREEN_OFF_PLAY, newParam);
		editor.apply();
	}

	public static boolean getScreenOffPlay(Context context) {
		// Defaults to false when unset.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_SCREEN_OFF_PLAY, false);
	}

	public static void setHomeKeyClose(Context context, boolean newParam) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_HOME_KEY_CLOSE, newParam);
		editor.apply();
	}

	public static boolean getHomeKeyClose(Context context) {
		// Defaults to true, unlike most flags here, which default to false.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_HOME_KEY_CLOSE, true);
	}

	public static void setWindowPlayer(Context context, boolean newParam) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_WINDOW_PLAYER, newParam);
		editor.apply();
	}

	public static boolean getWindowPlayer(Context context) {
		// Defaults to false when unset.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_WINDOW_PLAYER, false);
	}

	public static void setDebug(Context context, boolean newDebug) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_DEBUG, newDebug);
		editor.apply();
	}

	public static boolean getDebug(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_DEBUG, false);
	}

	public static boolean getErrorNoticeOn(Context context) {
		// Defaults to false. The value is stored under KEY_ERROR_ON.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_ERROR_ON, false);
	}

	public static void setErrorNoticeOn(Context context, boolean newDebug) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_ERROR_ON, newDebug);
		editor.apply();
	}

	public static String getErrorNoticeUrl(Context context) {
		// Returns the built-in URL until a value is stored. Storing null removes the key, which
		// brings that default back.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_ERROR_URL, "examplelink://guide.example/playerguide.asp");
	}

	public static void setErrorNoticeUrl(Context context, String newDebug) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putString(KEY_ERROR_URL, newDebug);
		editor.apply();
	}

	public static boolean getIsSeekLoading(Context context) {
		// Defaults to true when unset.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_IS_SEEK_LOADING, true);
	}

	public static void setIsSeekLoading(Context context, boolean newIsSeekLoading) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_IS_SEEK_LOADING, newIsSeekLoading);
		editor.apply();
	}

	/**
	 * Base URL of the content server (certificate and thumbnail downloads), without a trailing
	 * slash.
	 */
	public static String getContentServerUrl(Context context) {
		// Returns the built-in base URL until one is stored. setContentServerUrl stores its
		// argument unchanged and does not strip a trailing slash.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_CONTENT_SERVER_URL, "http://api.media-license.example");
	}

	public static void setContentServerUrl(Context context, String url) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		// Passing null removes the key, so getContentServerUrl falls back to the built-in URL.
		editor.putString(KEY_CONTENT_SERVER_URL, url);
		editor.apply();
	}
}
