/*
 * Reads and writes per-section values in one preference file for each user and course pair, under
 * keys made from a short prefix and the section number. Each setter commits at once through one
 * shared editor. The last viewed section is stored as a marshalled object, and on reading it gets
 * the given lecture attached and its position refreshed from the separate position key.
 */
package com.galleza.storage.pref;

import android.content.SharedPreferences;

import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;

import java.util.Locale;

/**
 * Per user and course: resume position, bookmarks and dates of each section, and the section
 * viewed last.
 */
public final class SectionList {
	private static final String LAST_VIEWED_SECTION = "LastViewedSection";
	/**
	 * userId and crsCode only pick the file name; they are not part of the keys inside it.
	 */
	private final String userId;
	private final String crsCode;
	/**
	 * Both are created on first use and then kept for the life of this object.
	 */
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;

	public SectionList(String userId, String crsCode) {
		this.userId = userId;
		this.crsCode = crsCode;
	}

	/**
	 * Resume position in ms, as read into SectionListItem.SecPosition.
	 */
	public long getVideoPosition(int secNo) {
		// The key for section 3 is "vp_3"; a section never stored reads as 0.
		return getPref().getLong(getTag("vp", secNo), 0);
	}

	public void setVideoPosition(int secNo, long millis) {
		getEditor().putLong(getTag("vp", secNo), millis);
		getEditor().commit();
	}

	public String getBookmarks(int secNo) {
		// Returns "" when no bookmarks were stored for the section.
		return getPref().getString(getTag("bm", secNo), "");
	}

	public void setBookmarks(int secNo, String bookmarks) {
		getEditor().putString(getTag("bm", secNo), bookmarks);
		getEditor().commit();
	}

	public long getVideoPlayedDate(int secNo) {
		return getPref().getLong(getTag("vpd", secNo), 0);
	}

	public void setVideoPlayedDate(int secNo, long date) {
		getEditor().putLong(getTag("vpd", secNo), date);
		getEditor().commit();
	}

	public long getVideoDownloadDate(int secNo) {
		return getPref().getLong(getTag("vdd", secNo), 0);
	}

	public void setVideoDownloadDate(int secNo, long date) {
		getEditor().putLong(getTag("vdd", secNo), date);
		getEditor().commit();
	}

	public long getDocumentDownloadDate(int secNo) {
		return getPref().getLong(getTag("ddd", secNo), 0);
	}

	public void setDocumentDownloadDate(int secNo, long date) {
		getEditor().putLong(getTag("ddd", secNo), date);
		getEditor().commit();
	}

	/**
	 * @return the section stored by setLastViewedSection, with the lecture attached and the
	 * latest stored position, or null when none was stored
	 */
	public SectionListItem getLastViewedSection(LectureListItem lecture) {
		// No stored value gives "", which unmarshall turns into null.
		final SectionListItem section = P.unmarshall(getPref().getString(LAST_VIEWED_SECTION, ""), SectionListItem.CREATOR);

		if (section != null) {
			section.lectureListItem = lecture;
			// The marshalled copy holds the position from when it was saved, so the current value
			// is read from the position key instead.
			section.SecPosition = getVideoPosition(section.SecNo);
		}
		return section;
	}

	public void setLastViewedSection(SectionListItem section) {
		getEditor().putString(LAST_VIEWED_SECTION, P.marshall(section));
		getEditor().commit();
	}

	private String getTag(String base, int secNo) {
		// Locale.ENGLISH keeps the digits ASCII under locales with other numerals; base "bm" and
		// section 12 give "bm_12".
		return String.format(Locale.ENGLISH, "%s_%d", base, secNo);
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
		// User "u1" and course "C7" give "u1.C7.sec.pref", so each pair has its own file.
		return String.format(Locale.ENGLISH, "%s.%s.sec.pref", userId, crsCode);
	}
}
