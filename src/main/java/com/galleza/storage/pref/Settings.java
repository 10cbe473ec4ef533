package com.galleza.storage.pref;

import android.content.SharedPreferences;

import com.galleza.data.SettingsItem;

/**
 * App options of the settings screen and the versions of what the user has already seen.
 */
public final class Settings {
	private static final int EULA_CURRENT = 1;
	private static final int INTRO_CURRENT = 1;
	private static final int COACH_MARK_CURRENT = 1;
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * Last version the compatibility updaters ran for; 0 on a fresh install.
	 */
	public int getAppVersion() {
		return getPref().getInt("AppVersion", 0);
	}

	public void putAppVersion(int version) {
		getEditor().putInt("AppVersion", version);
		getEditor().commit();
	}

	public int getCoachMarkVersion() {
		return getPref().getInt("CoachMarkVersion", 0);
	}

	public int getCoachMarkCurrent() {
		return COACH_MARK_CURRENT;
	}

	public void putCoachMarkVersion(int version) {
		getEditor().putInt("CoachMarkVersion", version);
		getEditor().commit();
	}

	/**
	 * Mobile data use; off until the user allows it, as the player's Wi-Fi-only flag is on by
	 * default.
	 */
	public boolean getDataEnabled() {
		return getPref().getBoolean("DataEnabled", false);
	}

	public void putDataEnabled(boolean enabled) {
		getEditor().putBoolean("DataEnabled", enabled);
		getEditor().commit();
	}

	public int getEULAVersion() {
		return getPref().getInt("EULAVersion", 0);
	}

	public int getEULACurrent() {
		return EULA_CURRENT;
	}

	public void putEULAVersion(int version) {
		getEditor().putInt("EULAVersion", version);
		getEditor().commit();
	}

	public long getEventLocalVersion() {
		return getPref().getLong("EventLocalVersion", 0);
	}

	public void putEventLocalVersion(long version) {
		getEditor().putLong("EventLocalVersion", version);
		getEditor().commit();
	}

	public long getEventRemoteVersion() {
		return getPref().getLong("EventRemoteVersion", 0);
	}

	public void putEventRemoteVersion(long version) {
		getEditor().putLong("EventRemoteVersion", version);
		getEditor().commit();
	}

	/**
	 * Index of the storage volume for downloads (SettingsItem.filesLocationOptions); 0 is the
	 * primary one.
	 */
	public int getFilesLocationIndex() {
		return getPref().getInt("FilesLocationIndex", 0);
	}

	public void putFilesLocationIndex(int index) {
		getEditor().putInt("FilesLocationIndex", index);
		getEditor().commit();
	}

	public int getIntroVersion() {
		return getPref().getInt("IntroVersion", 0);
	}

	public int getIntroCurrent() {
		return INTRO_CURRENT;
	}

	public void putIntroVersion(int version) {
		getEditor().putInt("IntroVersion", version);
		getEditor().commit();
	}

	/**
	 * Index into SettingsItem.orientationOptions: 0 free, 1 portrait, 2 landscape.
	 */
	public int getOrientationLockIndex() {
		return getPref().getInt("OrientationLock", 0);
	}

	public void putOrientationLock(int index) {
		getEditor().putInt("OrientationLock", index);
		getEditor().commit();
	}

	/**
	 * Player rotation handed to the player on start; 0 (auto) as in its own configuration.
	 */
	public int getRotation() {
		return getPref().getInt("Rotation", 0);
	}

	/**
	 * True when downloads go to a volume other than the primary one (see PathUtils).
	 */
	public boolean useExtSDCard() {
		return getFilesLocationIndex() > 0;
	}

	/**
	 * Base URL of the server; the first of SettingsItem.networkServersUrls unless another was set.
	 */
	public String getServerURL() {
		return getPref().getString("ServerURL", SettingsItem.networkServersUrls[0]);
	}

	public void putServerURL(String url) {
		getEditor().putString("ServerURL", url);
		getEditor().commit();
	}

	/**
	 * Index into SettingsItem.themeOptions: 0 automatic, 1 light (MODE_NIGHT_NO), 2 dark
	 * (MODE_NIGHT_YES).
	 */
	public int getTheme() {
		return getPref().getInt("Theme", 0);
	}

	public void putTheme(int theme) {
		getEditor().putInt("Theme", theme);
		getEditor().commit();
	}

	private SharedPreferences.Editor getEditor() {
		if (editor == null)
			editor = P.getPref(prefFileName()).edit();
		return editor;
	}

	private SharedPreferences getPref() {
		if (pref == null)
			pref = P.getPref(prefFileName());
		return pref;
	}

	private String prefFileName() {
		return "settings.pref";
	}
}
