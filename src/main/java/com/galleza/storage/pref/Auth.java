/*
 * Keeps login state and credentials in the auth.pref preferences file, opened through P.getPref,
 * with the preferences and a single editor created lazily and reused. LoggedIn, LoggedOut,
 * putFirstLogin and putUserPWLength commit at once. The other setters only stage their values on
 * the shared editor, which save() or any later committing call writes out together.
 * autoLoginPossible combines the stored id, the OAuth flag, the password and the save options to
 * decide whether login can proceed without input.
 */
package com.galleza.storage.pref;

import android.content.SharedPreferences;

import com.galleza.utils.StringUtils;

import timber.log.Timber;

/**
 * 로그인 아이디/비밀번호를 저장하는 Preference.
 */
public final class Auth {
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;

	public Auth() {
	}

	/**
	 * Requires a non-empty id, then either the OAuth flag or a saved password. A saved password
	 * must be non-empty and must not match the excluded literal id and password values, and both
	 * save options, read via P.auth(), must be set. With only an id stored, IsOAuth defaults to
	 * true, so the result is true.
	 */
	public boolean autoLoginPossible() {
		final String id = getUserID();
		final boolean isOAuth = getIsOAuth();
		final String pw = getUserPW();
		final boolean savedLogin = !StringUtils.isNullOrEmpty(pw) && !"demo_user".equals(id) && !"PLACEHOLDER_PASSWORD".equals(pw) && P.auth().getIDSaveOption() && P.auth().getPWSaveOption();

		return !StringUtils.isNullOrEmpty(id) && (isOAuth || savedLogin);
	}

	public void LoggedIn() {
		// Both flags are written together, so after this method or LoggedOut they always hold
		// opposite values.
		getEditor().putBoolean("LoggedIn", true);
		getEditor().putBoolean("LoggedOut", false);
		getEditor().commit();

		Timber.v("LoggedIn: true");
	}

	/**
	 * @return reporting whether login info has been set after last session
	 */
	public boolean wasLoggedIn() {
		final boolean loggedIn = getPref().getBoolean("LoggedIn", false);

		Timber.v("LoggedIn: %b", loggedIn);

		return loggedIn;
	}

	/**
	 * 로그아웃 상태로 설정.
	 */
	public void LoggedOut() {
		getEditor().putBoolean("LoggedIn", false);
		getEditor().putBoolean("LoggedOut", true);
		getEditor().commit();

		Timber.v("LoggedOut: true");
	}

	public void putFirstLogin(boolean isFirstLogin) {
		getEditor().putBoolean("IsFirstLogin", isFirstLogin);
		getEditor().commit();

		Timber.v("IsFirstLogin: %b", isFirstLogin);
	}

	public boolean isFirstLogin() {
		final boolean isFirstLogin = getPref().getBoolean("IsFirstLogin", true);

		Timber.v("IsFirstLogin: %b", isFirstLogin);

		return isFirstLogin;
	}

	/**
	 * Null or blank codes are ignored and a non-blank code is stored trimmed; nothing is committed
	 * here.
	 */
	public void putSiteCode(String code) {
		if (code != null && code.trim().length() > 0) {
			getEditor().putString("SiteCode", code.trim());
		}
	}

	public String getSiteCode() {
		// Falls back to a fixed default code when none has been stored.
		final String code = getPref().getString("SiteCode", "galleza");

		return code;
	}

	public void putIsOAuth(boolean isOAuth) {
		getEditor().putBoolean("IsOAuth", isOAuth);

		Timber.v("IsOAuth: %b", isOAuth);
	}

	public boolean getIsOAuth() {
		// Defaults to true when never stored, which lets autoLoginPossible succeed on an id alone.
		final boolean isOAuth = getPref().getBoolean("IsOAuth", true);

		Timber.v("IsOAuth: %b", isOAuth);

		return isOAuth;
	}

	public void putSNSType(String snsType) {
		if (snsType != null && snsType.trim().length() > 0) {
			getEditor().putString("SnsType", snsType.trim());
		}
	}

	public String getSnsType() {
		return getPref().getString("SnsType", "");
	}

	public void putUserID(String id) {
		getEditor().putString("UserID", id);

		Timber.v("UserID: %s", id);
	}

	public String getUserID() {
		final String id = getPref().getString("UserID", "");

		Timber.v("UserID: %s", id);

		return id;
	}

	public void putUserPW(String pw) {
		getEditor().putString("UserPW", pw);

		// Only a mask is logged, not the password value.
		Timber.v("UserPW: ***");
	}

	public String getUserPW() {
		final String pw = getPref().getString("UserPW", "");

		Timber.v("UserPW: ***");

		return pw;
	}

	public void putUserPWLength(int pwLength) {
		// Stored under the key LogLength; getUserPWLength reads the same key and returns 0 when it
		// is absent.
		getEditor().putInt("LogLength", pwLength);

		Timber.v("Password Length: %d", pwLength);
		getEditor().commit();
	}

	public int getUserPWLength() {
		final int pwLength = getPref().getInt("LogLength", 0);

		Timber.v("Password Length: %d", pwLength);

		return pwLength;
	}

	public void putIDSaveOption(boolean idSaveOption) {
		getEditor().putBoolean("IDSaveOption", idSaveOption);

		Timber.v("IDSaveOption: %b", idSaveOption);
	}

	public boolean getIDSaveOption() {
		final boolean idSaveOption = getPref().getBoolean("IDSaveOption", true);

		Timber.v("IDSaveOption: %b", idSaveOption);

		return idSaveOption;
	}

	public void putPWSaveOption(boolean pwSaveOption) {
		getEditor().putBoolean("PWSaveOption", pwSaveOption);

		Timber.v("PWSaveOption: %b", pwSaveOption);
	}

	public boolean getPWSaveOption() {
		final boolean pwSaveOption = getPref().getBoolean("PWSaveOption", true);

		Timber.v("PWSaveOption: %b", pwSaveOption);

		return pwSaveOption;
	}

	public void putLastOnLineLoginTime(long currentTimeMillis) {
		getEditor().putLong("LastOnLineLoginTime", currentTimeMillis);

		Timber.v("LastOnLineLoginTime: %d", currentTimeMillis);
	}

	public long getLastOnLineLoginTime() {
		final long milli = getPref().getLong("LastOnLineLoginTime", 0);

		Timber.v("LastOnLineLoginTime: %d", milli);

		return milli;
	}

	private SharedPreferences.Editor getEditor() {
		// Created once and reused, so values staged by different setters accumulate in this one
		// editor until a commit.
		if (editor == null)
			editor = P.getPref(prefFileName()).edit();
		return editor;
	}

	private SharedPreferences getPref() {
		if (pref == null)
			pref = P.getPref(prefFileName());
		return pref;
	}

	public void save() {
		getEditor().commit();
	}

	private String prefFileName() {
		return "auth.pref";
	}
}
