/*
 * Builds a map from course code to professor id out of an XML course file, then copies those ids
 * onto matching course items. parse must run first to fill the map. map then overwrites the
 * profile id of each item whose CrsCode has an entry and leaves the other items unchanged.
 */
package com.galleza.data.parsers;

import android.util.Xml;

import com.galleza.data.LectureListItem;
import com.galleza.data.SubNoteCrsListItem;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.IOUtils;
import com.galleza.utils.InStream;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class SubNoteProfImagePathCrsListXmlParser {
	private final HashMap<String, String> map = new HashMap<String, String>();
	private final NetworkTask task;
	public SubNoteProfImagePathCrsListXmlParser(final NetworkTask task) {
		this.task = task;
	}
	/**
	 * Returns false after logging if the loop throws, for example when the list is null.
	 */
	public boolean map(final ArrayList<SubNoteCrsListItem> items) {
		try {
			for (final SubNoteCrsListItem item : items) {
				if (map.containsKey(item.CrsCode)) {
					item.setProfId(map.get(item.CrsCode));
				}
			}
			return true;
		} catch (final Exception e) {
			Timber.e(e);
		}
		return false;
	}
	/**
	 * Returns false for a missing file or for any exception, which is logged. Returns true
	 * otherwise, including after cancellation. The reader is closed in the finally block.
	 */
	public boolean parse(final File in) {
		if (!in.exists()) {
			return false;
		}
		boolean result = true;
		Reader reader = null;
		final XmlPullParser parser = Xml.newPullParser();
		try {
			reader = InStream.readerFromFile(in);
			parser.setInput(reader);
			int event_type = parser.getEventType();
			while (event_type != XmlPullParser.END_DOCUMENT && !task.isCancelled()) {
				switch (event_type) {
					case XmlPullParser.START_TAG: {
						final String tag = parser.getName();
						if (tag.equals("CrsTurn")) {
							// readCrsTurnItems keeps reading until the document ends, so this
							// first CrsTurn also collects every later CrsTurn.
							readCrsTurnItems(parser);
						} else if (tag.equals("MyCrsList")) {
							Integer.parseInt(parser.getAttributeValue(0));
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						final String tag = parser.getName();
						if (tag.equals("MyCrsList")) {
							return true;
						}
						break;
					}
				}
				event_type = parser.next();
			}
		} catch (final Exception e) {
			Timber.e(e);
			result = false;
		} finally {
			IOUtils.safeClose(reader);
		}
		return result;
	}
	private void readCrsTurnItems(final XmlPullParser parser) throws XmlPullParserException, IOException {
		int event_type = parser.getEventType();
		LectureListItem item = new LectureListItem();
		while (event_type != XmlPullParser.END_DOCUMENT && !task.isCancelled()) {
			switch (event_type) {
				case XmlPullParser.START_TAG: {
					final String tag = parser.getName();
					if (tag.equals("CrsCode")) {
						item.CrsCode = parser.nextText().trim();
					} else if (tag.equals("profImagePath") || tag.equals("profId")) {
						item.setProfId(parser.nextText().trim());
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					final String tag = parser.getName();
					if (tag.equals("CrsTurn")) {
						// Only pairs with both fields non-empty are stored; if a CrsCode repeats,
						// the last id read is kept.
						if (item.CrsCode.length() > 0 && item.getProfId().length() > 0) {
							map.put(item.CrsCode, item.getProfId());
						}
						// Resetting after each CrsTurn stops a course that lacks one of the tags
						// from inheriting the previous course's value.
						item.CrsCode = "";
						item.setProfId("");
					}
					break;
				}
			}
			event_type = parser.next();
		}
	}
}
