/*
 * Gives the rest of the app one shared wrapper object for each preference file, each made on first
 * request and kept in a static field or map. The getters are synchronized on the class, so two
 * threads asking at the same time get the same wrapper. The wrappers open their files through
 * getPref, and marshall and unmarshall let them store Parcelable objects as Base64 strings.
 */
package com.galleza.storage.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.galleza.App;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Entry point to the preference wrappers: one cached wrapper per preference file.
 */
public final class P {
	/**
	 * These fields stay null until the matching getter runs for the first time.
	 */
	private static Auth auth;
	private static DocDownloads docDownloads;
	private static Downloads downloads;
	private static Notifications notifications;
	private static Player player;
	private static Settings settings;
	private static Offline offline;
	/**
	 * One LectureList per user id; entries are never removed.
	 */
	private static final Map<String, LectureList> lectureLists = new HashMap<>();
	/**
	 * One SectionList per user id and course code, under the key built in sectionList.
	 */
	private static final Map<String, SectionList> sectionLists = new HashMap<>();

	private P() {
	}

	/**
	 * Every call asks the application context again; the wrappers keep the result they get in
	 * their own fields.
	 */
	public static SharedPreferences getPref(String fileName) {
		return App.i().getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	/**
	 * Creating the wrapper inside the synchronized method keeps two threads from each making their
	 * own.
	 */
	public static synchronized Auth auth() {
		if (auth == null)
			auth = new Auth();
		return auth;
	}

	public static synchronized DocDownloads docDownloads() {
		if (docDownloads == null)
			docDownloads = new DocDownloads();
		return docDownloads;
	}

	public static synchronized Downloads downloads() {
		if (downloads == null)
			downloads = new Downloads();
		return downloads;
	}

	public static synchronized Notifications notifications() {
		if (notifications == null)
			notifications = new Notifications();
		return notifications;
	}

	public static synchronized Player player() {
		if (player == null)
			player = new Player();
		return player;
	}

	public static synchronized Settings settings() {
		if (settings == null)
			settings = new Settings();
		return settings;
	}

	public static synchronized Offline offline() {
		if (offline == null)
			offline = new Offline();
		return offline;
	}

	public static synchronized LectureList lectureList(String userId) {
		LectureList list = lectureLists.get(userId);
		if (list == null) {
			list = new LectureList(userId);
			lectureLists.put(userId, list);
		}
		return list;
	}

	public static synchronized SectionList sectionList(String userId, String crsCode) {
		// The newline keeps pairs apart that would otherwise join to the same text, such as "a"
		// with "bc" and "ab" with "c", as long as neither part contains a newline.
		final String key = userId + "\n" + crsCode;
		SectionList list = sectionLists.get(key);
		if (list == null) {
			list = new SectionList(userId, crsCode);
			sectionLists.put(key, list);
		}
		return list;
	}

	/**
	 * Parcel bytes of the item as Base64, for keeping a Parcelable in a preference string.
	 */
	static String marshall(Parcelable item) {
		// Parcel.obtain takes a parcel from a shared pool, so the finally block returns it with
		// recycle() even when writing fails.
		final Parcel parcel = Parcel.obtain();
		try {
			item.writeToParcel(parcel, 0);
			// NO_WRAP gives a single line without line breaks, which the matching decode in
			// unmarshall expects.
			return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Reverse of {@link #marshall}; null when nothing is stored or the stored bytes no longer read
	 * (e.g. written by a version with other fields).
	 */
	static <T> T unmarshall(String data, Parcelable.Creator<T> creator) {
		// Callers pass "" as the default when no value is stored, so an empty string means nothing
		// stored.
		if (data == null || data.isEmpty())
			return null;

		final Parcel parcel = Parcel.obtain();
		try {
			final byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the read position at the end of the data; without this reset the
			// creator would read from the end.
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} catch (RuntimeException e) {
			Timber.e(e);
			return null;
		} finally {
			parcel.recycle();
		}
	}
}
