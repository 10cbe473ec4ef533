package com.galleza.storage.pref;

import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.galleza.PlayerUtils;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.SettingsItem;

/**
 * Player options of the settings screen and the lecture now playing.
 */
public final class Player {
	private static final String PLAYING_LECTURE = "PlayingLecture";
	private static final String PLAYING_SECTION = "PlayingSection";
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * Kept in the preference file, not in memory, so StudyTimeReceiver still finds it after the
	 * process was restarted.
	 */
	public void setPlayingLecture(LectureListItem lecture, SectionListItem section) {
		getEditor().putString(PLAYING_LECTURE, P.marshall(lecture));
		getEditor().putString(PLAYING_SECTION, P.marshall(section));
		getEditor().commit();
	}

	public void clearPlayingLecture() {
		getEditor().remove(PLAYING_LECTURE);
		getEditor().remove(PLAYING_SECTION);
		getEditor().commit();
	}

	/**
	 * @return the lecture and section set by setPlayingLecture, or null when nothing plays
	 */
	public Pair<LectureListItem, SectionListItem> getPlayingLecture() {
		final LectureListItem lecture = P.unmarshall(getPref().getString(PLAYING_LECTURE, ""), LectureListItem.CREATOR);
		final SectionListItem section = P.unmarshall(getPref().getString(PLAYING_SECTION, ""), SectionListItem.CREATOR);

		if (lecture == null || section == null)
			return null;

		section.lectureListItem = lecture;
		return new Pair<>(lecture, section);
	}

	/**
	 * Index into SettingsItem.hwAccelerationOptions; the default is the one PlayerUtils.init gives
	 * the player. Also handed to the player, which reads only its own configuration.
	 */
	public int getDecoderMode() {
		return getPref().getInt("DecoderMode", 1);
	}

	public void putDecoderMode(int mode) {
		getEditor().putInt("DecoderMode", mode);
		getEditor().commit();
		PlayerUtils.setDecoderMode(mode);
	}

	/**
	 * Seek step in seconds (10 to 120 on the settings screen); also handed to the player.
	 */
	public int getSkipDuration() {
		return getPref().getInt("SkipDuration", 10);
	}

	public void putSkipDuration(int seconds) {
		getEditor().putInt("SkipDuration", seconds);
		getEditor().commit();
		PlayerUtils.setFastSeekTime(seconds);
	}

	/**
	 * Index into SettingsItem.videoDefinition: 0 medium, 1 high.
	 */
	public int getVideoDefinition() {
		return getPref().getInt("VideoDefinition", 0);
	}

	public void putVideoDefinition(int definition) {
		getEditor().putInt("VideoDefinition", definition);
		getEditor().commit();
	}

	public boolean videoDefinitionHigh() {
		return getVideoDefinition() == 1;
	}

	/**
	 * Index into SettingsItem.enableDisableOptions.
	 */
	public int getBackgroundPlayback() {
		return getPref().getInt("BackgroundPlayback", SettingsItem.DISABLED);
	}

	public void putBackgroundPlayback(int option) {
		getEditor().putInt("BackgroundPlayback", option);
		getEditor().commit();
	}

	public boolean isBackgroundPlayback() {
		return getBackgroundPlayback() == SettingsItem.ENABLED;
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
		return "player.pref";
	}
}
