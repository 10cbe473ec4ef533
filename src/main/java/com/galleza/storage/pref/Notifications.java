/*
 * Keeps push notification settings in notify.pref: per-tag badge records, site code, user token,
 * last message id, and three string sets of channels and subjects. A badge record is a
 * semicolon-separated string that setBadge writes with two fields and hideBadge extends with a
 * third marker. showBadge reads that shape to decide visibility. Every public method that writes
 * commits at once.
 */
package com.galleza.storage.pref;

import android.content.SharedPreferences;

import com.galleza.utils.NumberUtils;
import com.galleza.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

public final class Notifications {
	public static final String BADGE_NOTICE = "notice";
	public static final String BADGE_NEWS = "news";
	public static final String BADGE_EVENT = "event";
	public static final String BADGE_QNA = "qna";
	public static final String BADGE_PQNA = "pqna";
	public static final String BADGE_DTEST = "dtest";
	public static final String BADGE_GUIDE = "guide";
	public static final String BADGE_FCRS = "fcrs";

	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;

	public Notifications() {
	}

	/**
	 * Shows only a two-field record whose first field parses to 1 and whose second is positive:
	 * 1;3 gives true, 0;3 and 1;0 give false, and a hidden 1;3;shown has three fields and gives
	 * false.
	 */
	public boolean showBadge(String tag) {
		final String key = "badge_" + tag;
		final String b = getPref().getString(key, "");

		boolean state = false;

		if (StringUtils.isNotEmpty(b)) {
			final String[] sz = b.split(";");
			if (sz.length == 2) {
				state = NumberUtils.getIntOrZero(sz[0]) == 1 && NumberUtils.getIntOrZero(sz[1]) > 0;
			}
		}

		return state;
	}

	/**
	 * Appends the shown marker only to a two-field record, so a record that is already hidden or
	 * has another shape is left unchanged.
	 */
	public void hideBadge(String tag) {
		final String key = "badge_" + tag;
		final String b = getPref().getString(key, "");

		if (StringUtils.isNotEmpty(b)) {
			final String[] sz = b.split(";");
			if (sz.length == 2) {
				getEditor().putString(key, sz[0] + ";" + sz[1] + ";" + "shown");
				getEditor().commit();
			}
		}
	}

	/**
	 * Skips the write when the stored record, hidden or not, already has the same two fields, so a
	 * hidden badge stays hidden. With 1;3;shown stored, setBadge(tag, "1", "3") changes nothing,
	 * while setBadge(tag, "1", "4") stores 1;4 and the badge shows again.
	 */
	public void setBadge(String tag, String lr, String pr) {
		if (StringUtils.isBlank(tag) || StringUtils.isBlank(lr) || StringUtils.isBlank(pr))
			return;

		final String key = "badge_" + tag;
		final String b = getPref().getString(key, "");

		if (StringUtils.isNotEmpty(b)) {
			final String[] sz = b.split(";");
			if (sz.length == 2 || sz.length == 3) {
				if (StringUtils.isNotEmpty(sz[0]) || StringUtils.isNotEmpty(sz[1])) {
					if (lr.equals(sz[0]) && pr.equals(sz[1]))
						return;
				}
			}
		}

		getEditor().putString(key, lr + ";" + pr);
		getEditor().commit();
	}


	public void putSiteCode(String code) {
		if (code != null && code.trim().length() > 0) {
			getEditor().putString("SiteCode", code.trim());
			getEditor().commit();
		}
	}

	public String getSiteCode() {
		return getPref().getString("SiteCode", "galleza");
	}

	public void putUserToken(String token) {
		getEditor().putString("userToken", token);
		getEditor().commit();
	}

	public String getUserToken() {
		return getPref().getString("userToken", "");
	}

	public void putLastMessageId(String id) {
		getEditor().putString("lastMessageId", id);
		getEditor().commit();
	}

	public String getLastMessageId() {
		return getPref().getString("lastMessageId", "");
	}

	public void putStaticChannels(Set<String> channels) {
		putStringSet("staticChannels", channels);
		getEditor().commit();
	}

	public Set<String> getStaticChannels() {
		return getStringSet("staticChannels");
	}

	public void putUserChannels(Set<String> channels) {
		putStringSet("userChannels", channels);
		getEditor().commit();
	}

	public Set<String> getUserChannels() {
		return getStringSet("userChannels");
	}

	public void putSubjects(Set<String> subjects) {
		putStringSet("subjects", subjects);
		getEditor().commit();
	}

	public Set<String> getSubjects() {
		return getStringSet("subjects");
	}


	private void putStringSet(String key, Set<String> set) {
		getEditor().putStringSet(key, set);
	}

	private Set<String> getStringSet(String key) {
		final SharedPreferences pref = getPref();
		// The empty set is the default when the key is absent, so callers get a set rather than
		// null.
		Set<String> value = new HashSet<>();

		value = pref.getStringSet(key, value);

		return value;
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
		return "notify.pref";
	}
}
