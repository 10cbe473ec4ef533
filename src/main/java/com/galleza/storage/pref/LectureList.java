/*
 * Stores lecture list settings for one user in a preferences file named after the user id, so each
 * user keeps separate values. Each key joins a short prefix with the subject and section, a photo
 * URL, or a year and term. That lets one file hold video play dates, favourite and hidden flags,
 * professor image cache times and lecture filters. Every setter commits at once through the one
 * lazily created editor.
 */
package com.galleza.storage.pref;

import android.content.SharedPreferences;

import com.galleza.data.LectureFilter;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class LectureList {
	private static final String FILTER_GROUP = "fg";
	private static final String FILTER_SUBJECT = "fs";
	private static final String FILTER_PROFESSOR = "fp";
	private static final String FILTER_CATEGORY = "fc";
	private static final String PROFESSOR_SELECTION_NOTIFY_COUNT = "ProfSelNotifyCount";
	private final String userId;
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;

	public LectureList(String id) {
		userId = id;
	}

	public void setVideoPlayedDate(String subject, String section, long date) {
		getEditor().putLong(getVideoPlayedTag(subject, section), date);
		getEditor().commit();
	}

	public long getVideoPlayedDate(String subject, String section) {
		// Returns 0 when no play date is stored for this subject and section.
		return getPref().getLong(getVideoPlayedTag(subject, section), 0);
	}

	private String getVideoPlayedTag(String subject, String section) {
		// Example: subject M1 and section 02 give vpd_M1_02; a null part is formatted as the text
		// null.
		return String.format("vpd_%s_%s", subject, section);
	}

	public void setProfessorSelectionNotifyCount(int count) {
		getEditor().putInt(PROFESSOR_SELECTION_NOTIFY_COUNT, count);
		getEditor().commit();
	}

	public int getProfessorSelectionNotifyCount() {
		return getPref().getInt(PROFESSOR_SELECTION_NOTIFY_COUNT, 0);
	}

	public void setProfessorImageCacheTime(String photoUrl, long timeMillis) {
		getEditor().putLong(getPProfessorImageCacheTag(photoUrl), timeMillis);
		getEditor().commit();
	}

	public boolean professorImageCacheElapsed(String photoUrl) {
		// True once more than 8 hours have passed since the stored time; with no stored time the
		// base is 0, so an uncached URL always reads as elapsed.
		return System.currentTimeMillis() - getPref().getLong(getPProfessorImageCacheTag(photoUrl), 0) > TimeUnit.HOURS.toMillis(8);
	}

	private String getPProfessorImageCacheTag(String photoUrl) {
		return String.format(Locale.ENGLISH, "pict_%s", photoUrl);
	}

	public void setFilter(int year, int term, LectureFilter filter) {
		final SharedPreferences.Editor editor = getEditor();
		editor.putString(getFilterKey(FILTER_GROUP, year, term), filter.getGroup());
		editor.putString(getFilterKey(FILTER_SUBJECT, year, term), filter.getSubject());
		editor.putString(getFilterKey(FILTER_PROFESSOR, year, term), filter.getProfessor());
		editor.putString(getFilterKey(FILTER_CATEGORY, year, term), filter.getCategory());
		// The local editor and getEditor() are the same cached instance, so this single commit
		// writes all four filter keys.
		getEditor().commit();
	}

	private String getFilterKey(String base, int year, int term) {
		// Example: base fs, year 5 and term 2 give fs_5_2, so each year and term pair keeps its
		// own filter.
		return String.format(Locale.ENGLISH, "%s_%d_%d", base, year, term);
	}

	public LectureFilter getFilter(int year, int term) {
		final SharedPreferences pref = getPref();

		// Any filter part that is not stored falls back to the same fixed default label; the term
		// is passed into the filter, while the year only selects the keys.
		return new LectureFilter(term,
				pref.getString(getFilterKey(FILTER_GROUP, year, term), "전체"),
				pref.getString(getFilterKey(FILTER_SUBJECT, year, term), "전체"),
				pref.getString(getFilterKey(FILTER_PROFESSOR, year, term), "전체"),
				pref.getString(getFilterKey(FILTER_CATEGORY, year, term), "전체"));
	}

	private String getFavoriteTag(String subject, String section) {
		return String.format("f_%s_%s", subject, section);
	}

	public boolean getFavorite(String subject, String section) {
		// A hidden lecture is never reported as a favourite, even when its favourite flag is
		// stored as true.
		return !getHidden(subject, section) && getPref().getBoolean(getFavoriteTag(subject, section), false);
	}

	public void putFavorite(String subject, String section, boolean favorite) {
		getEditor().putBoolean(getFavoriteTag(subject, section), favorite);
		getEditor().commit();
	}

	private String getHiddenTag(String subject, String section) {
		return String.format("h_%s_%s", subject, section);
	}

	public boolean getHidden(String subject, String section) {
		return getPref().getBoolean(getHiddenTag(subject, section), false);
	}

	public void putHidden(String subject, String section, boolean hidden) {
		getEditor().putBoolean(getHiddenTag(subject, section), hidden);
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
		return String.format(Locale.ENGLISH, "%s.crs.pref", userId);
	}
}
