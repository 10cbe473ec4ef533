/*
 * Parses an XML course list from a reader into a list of course items supplied by the caller, and
 * reports progress to a network task that can cancel the walk between any two events. parse walks
 * the top level of the document. At the first CrsTurn start tag it passes the parser to
 * readCrsList, which calls readSecList for each SecList, which calls readNoteList for each
 * NoteList. Each nested reader starts on its own opening tag and stops on its closing list tag, so
 * the caller's next() resumes just after that tag. A nested reader returns null if the document
 * ends or the task is cancelled first.
 */
package com.galleza.data.parsers;

import android.util.Xml;

import com.galleza.data.SubNoteCrsListItem;
import com.galleza.data.SubNoteListItem;
import com.galleza.data.SubNoteSecListItem;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class SubNoteCrsListXmlParser {
	private final NetworkTask task;
	/**
	 * The caller owns this list; parse clears and fills it in place, and the caller reads the
	 * results through its own reference.
	 */
	private final ArrayList<SubNoteCrsListItem> mItems;
	public SubNoteCrsListXmlParser(final NetworkTask task, final ArrayList<SubNoteCrsListItem> items) {
		this.task = task;
		mItems = items;
	}
	/**
	 * Returns false for a null reader or for any exception, which is logged. Returns true once
	 * courses are read, the document ends or the task is cancelled. A non-null reader is closed on
	 * every path.
	 */
	public boolean parse(final Reader in) {
		boolean result = false;
		if (in != null) {
			final XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(in);
				int event_type = parser.getEventType();
				// Passed to notifyProgress after each event: index 0 holds the size of mItems and
				// index 1 the total declared on CrsList. Both start at 0.
				final Integer[] progress_info = new Integer[]{0, 0};
				while (event_type != XmlPullParser.END_DOCUMENT && !task.isCancelled()) {
					switch (event_type) {
						case XmlPullParser.START_DOCUMENT:
							mItems.clear();
							break;
						case XmlPullParser.START_TAG: {
							final String tag = parser.getName();
							if (tag.equals("CrsTurn")) {
								final ArrayList<SubNoteCrsListItem> list = readCrsList(parser);
								if (list != null) {
									mItems.addAll(list);
									// Returns after the first course list and skips all later
									// events; the finally block still closes the reader.
									return true;
								}
							} else if (tag.equals("CrsList")) {
								// The total is taken from the first attribute of CrsList; a
								// missing or non-numeric attribute throws, and parse then returns
								// false.
								progress_info[1] = Integer.parseInt(parser.getAttributeValue(0));
							}
							break;
						}
					}
					progress_info[0] = mItems.size();
					task.notifyProgress(progress_info);
					event_type = parser.next();
				}
				result = true;
			} catch (final Exception e) {
				Timber.e(e);
				result = false;
			} finally {
				IOUtils.safeClose(in);
			}
		}
		return result;
	}
	/**
	 * SecTime and NoteContent fill the item opened by the latest NoteTurn, so they must appear
	 * inside one. Each NoteTurn end tag appends that item to the list.
	 */
	private ArrayList<SubNoteListItem> readNoteList(final XmlPullParser parser) throws XmlPullParserException, IOException {
		int event_type = parser.getEventType();
		final ArrayList<SubNoteListItem> items = new ArrayList<SubNoteListItem>();
		SubNoteListItem item = null;
		while (event_type != XmlPullParser.END_DOCUMENT && !task.isCancelled()) {
			switch (event_type) {
				case XmlPullParser.START_TAG: {
					final String tag = parser.getName();
					if (tag.equals("NoteTurn")) {
						item = new SubNoteListItem();
					} else if (tag.equals("SecTime")) {
						item.SecTime = parser.nextText().trim();
					} else if (tag.equals("NoteContent")) {
						item.setContentRaw(parser.nextText().trim());
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					final String tag = parser.getName();
					if (tag.equals("NoteTurn")) {
						items.add(item);
					} else if (tag.equals("NoteList")) {
						return items;
					}
					break;
				}
			}
			event_type = parser.next();
		}
		return null;
	}
	private ArrayList<SubNoteSecListItem> readSecList(final XmlPullParser parser) throws XmlPullParserException, IOException {
		int event_type = parser.getEventType();
		final ArrayList<SubNoteSecListItem> items = new ArrayList<SubNoteSecListItem>();
		SubNoteSecListItem item = null;
		while (event_type != XmlPullParser.END_DOCUMENT && !task.isCancelled()) {
			switch (event_type) {
				case XmlPullParser.START_TAG: {
					final String tag = parser.getName();
					if (tag.equals("SecTurn")) {
						item = new SubNoteSecListItem();
						// Reads the section number from the first attribute after removing every
						// "강" character, so "3강" gives 3; any other non-digit text throws.
						item.SecNo = Integer.parseInt(parser.getAttributeValue(0).replaceAll("강", ""));
					} else if (tag.equals("SecName")) {
						item.SecName = parser.nextText().trim();
					} else if (tag.equals("NoteList")) {
						final ArrayList<SubNoteListItem> list = readNoteList(parser);
						if (list != null) {
							item.NoteList.addAll(list);
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					final String tag = parser.getName();
					if (tag.equals("SecTurn")) {
						items.add(item);
					} else if (tag.equals("SecList")) {
						return items;
					}
					break;
				}
			}
			event_type = parser.next();
		}
		return null;
	}
	private ArrayList<SubNoteCrsListItem> readCrsList(final XmlPullParser parser) throws XmlPullParserException, IOException {
		int event_type = parser.getEventType();
		final ArrayList<SubNoteCrsListItem> items = new ArrayList<SubNoteCrsListItem>();
		// Each CrsTurn start replaces this item with a fresh one whose LectureType is 1, so values
		// from one course never carry over to the next.
		SubNoteCrsListItem item = new SubNoteCrsListItem();
		while (event_type != XmlPullParser.END_DOCUMENT && !task.isCancelled()) {
			switch (event_type) {
				case XmlPullParser.START_TAG: {
					final String tag = parser.getName();
					if (tag.equals("CrsTurn")) {
						item = new SubNoteCrsListItem();
						item.LectureType = 1;
					} else if (tag.equals("CrsName")) {
						item.CrsName = parser.nextText().trim();
					} else if (tag.equals("OpenCrsCode")) {
						item.OpenCrsCode = parser.nextText().trim();
					} else if (tag.equals("CrsCode")) {
						item.CrsCode = parser.nextText().trim();
					} else if (tag.equals("ApplySeq")) {
						// ApplySeq and SecCnt must hold integer text; blank or other text throws
						// up to parse, which then returns false.
						item.ApplySeq = Integer.parseInt(parser.nextText().trim());
					} else if (tag.equals("WriteTime")) {
						item.WriteTime = parser.nextText().trim();
					} else if (tag.equals("profImagePath") || tag.equals("profId")) {
						item.setProfId(parser.nextText().trim());
					} else if (tag.equals("SecCnt")) {
						item.SecCnt = Integer.parseInt(parser.nextText().trim());
					} else if (tag.equals("SecList")) {
						final ArrayList<SubNoteSecListItem> list = readSecList(parser);
						if (list != null) {
							item.SecList.addAll(list);
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					final String tag = parser.getName();
					if (tag.equals("CrsTurn")) {
						items.add(item);
					} else if (tag.equals("CrsList")) {
						return items;
					}
					break;
				}
			}
			event_type = parser.next();
		}
		return null;
	}
}
