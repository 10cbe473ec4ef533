package com.galleza.storage.pref;

import android.content.SharedPreferences;

/**
 * State for studying without a network.
 */
public final class Offline {
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * Time in ms of the last course list update; offline play is allowed for CrsLimitTime hours
	 * after it.
	 */
	public long getLastRateUpdateTime() {
		return getPref().getLong("LastRateUpdateTime", 0);
	}

	public void putLastRateUpdateTime(long timeMillis) {
		getEditor().putLong("LastRateUpdateTime", timeMillis);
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
		return "offline.pref";
	}
}
