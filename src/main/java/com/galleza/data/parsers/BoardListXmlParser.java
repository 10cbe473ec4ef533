/*
 * Parses a board list XML stream into a caller-owned list of BoardListItem objects, held only
 * through a weak reference. parse reads header counts from the BoardList element and hands each
 * BoardTurn element to readBoardTurnItem, reporting progress to the BoardListDownloader after
 * every pull event. Counters and skip state persist across calls, so several pages can be
 * appended; reset clears them and the list before a fresh load. setTask must be called before
 * parse, because both parse loops query the task on every event.
 */
package com.galleza.data.parsers;

import android.util.Xml;

import com.galleza.data.BoardListItem;
import com.galleza.net.downloaders.BoardListDownloader;
import com.galleza.utils.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class BoardListXmlParser {

    /**
     * Once the list has been collected, getRemaining yields 0, reset returns false and
     * readBoardTurnItem returns false, which makes parse fail.
     */
    private final WeakReference<ArrayList<BoardListItem>> refItems;
    private int totalCount;
    private int questionsCount;
    private int answersCount;
    /**
     * Counts items flagged by skip() while skipping is still off; getTotalCount adds it to the
     * server total.
     */
    private int skipCounter = 0;
    /**
     * True until startSkipping; while true every item is kept, afterwards only items whose
     * dontSkip() holds are added.
     */
    private boolean dontSkip = true;
    private BoardListDownloader task;

    public BoardListXmlParser(ArrayList<BoardListItem> items) {
        refItems = new WeakReference<>(items);
    }

    /**
     * This value increased by number of skipping posts
     */
    final public int getTotalCount() {
        return totalCount + skipCounter;
    }

    final public int getQuestionsCount() {
        return questionsCount;
    }

    final public int getAnswersCount() {
        return answersCount;
    }

    final public int getRemaining() {
        final ArrayList<BoardListItem> items = refItems.get();
        if (items != null) {
            // Example: totalCount 25, skipCounter 2 and 12 items already in the list give 27 - 12
            // = 15.
            return getTotalCount() - items.size();
        }
        return 0;
    }

    final public int getPagingRemaining() {
        final int remaining = getRemaining();
        // Limits the next page to 10: 15 remaining gives 10, 4 remaining gives 4.
        return remaining > 10 ? 10 : remaining;
    }

    final public void startSkipping() {
        dontSkip = false;
    }

    final public boolean doNotSkip() {
        return dontSkip;
    }

    final public void setTask(BoardListDownloader task) {
        this.task = task;
    }

    /**
     * The counters and skip mode are reset even when the list is gone; the return value only tells
     * whether the list could be cleared.
     */
    final public boolean reset() {
        skipCounter = 0;
        dontSkip = true;
        totalCount = 0;
        questionsCount = 0;
        answersCount = 0;
        final ArrayList<BoardListItem> items = refItems.get();
        if (items != null) {
            items.clear();
            return true;
        }
        return false;
    }

    final public boolean parse(Reader reader) {
        if (reader == null) return false;
        final XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            int completed = 0;
            // percents[0] is the number of BoardTurn items read in this call and percents[1] the
            // expected page size; the same array is sent with every notification.
            final Integer[] percents = new Integer[2];
            percents[1] = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (task.isCancelled()) break;
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String tagName = parser.getName();
                        if (tagName.equals("BoardTurn")) {
                            // One failed item aborts the whole parse with false, and items already
                            // added stay in the list.
                            if (!readBoardTurnItem(parser)) return false;
                            completed += 1;
                        } else if (tagName.equals("BoardList")) {
                            // Attributes are read by position as total, questions and answers;
                            // missing trailing attributes leave the previous values, and a
                            // non-numeric value throws, which ends in false.
                            final int count = parser.getAttributeCount();
                            if (count > 0) {
                                totalCount = Integer.parseInt(parser.getAttributeValue(0));
                            }
                            if (count > 1) {
                                questionsCount = Integer.parseInt(parser.getAttributeValue(1));
                            }
                            if (count > 2) {
                                answersCount = Integer.parseInt(parser.getAttributeValue(2));
                            }
                            // Computed right after totalCount is set and before this call's items
                            // are added, so it describes the page about to be read.
                            percents[1] = getPagingRemaining();
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String tagName = parser.getName();
                        if (tagName.equals("BoardList")) {
                            return true;
                        }
                        break;
                    }
                }
                percents[0] = completed;
                task.notifyProgress(percents);
                eventType = parser.next();
            }
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        } finally {
            // The reader is closed on every path, so the caller must not reuse it after parse.
            IOUtils.safeClose(reader);
        }
    }

    /**
     * Expects the parser on the BoardTurn start tag; the first pass sees that tag, matches no
     * field and advances. Returns true only at the matching end tag while the list is still
     * reachable; cancellation or end of document returns false.
     */
    private boolean readBoardTurnItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        BoardListItem item = new BoardListItem();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (task.isCancelled()) break;
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String tagName = parser.getName();
                    // nextText leaves the parser on the field's end tag, so the next() below
                    // continues after it; non-numeric BLDepth, BLReadCnt or BLNoteCnt text throws.
                    if (tagName.equals("BLID"))
                        item.Id = parser.nextText().trim();
                    else if (tagName.equals("BLVID"))
                        item.VId = parser.nextText().trim();
                    else if (tagName.equals("BLTitle"))
                        item.Title = parser.nextText().trim();
                    else if (tagName.equals("BLDepth"))
                        item.Depth = Integer.parseInt(parser.nextText().trim());
                    else if (tagName.equals("BLWriter"))
                        item.Writer = parser.nextText().trim();
                    else if (tagName.equals("BLDate"))
                        item.Date = parser.nextText().trim();
                    else if (tagName.equals("BLReadCnt"))
                        item.ReadCnt = Integer.parseInt(parser.nextText().trim());
                    else if (tagName.equals("BLNoteCnt"))
                        item.NoteCnt = Integer.parseInt(parser.nextText().trim());
                    else if (tagName.equals("BLAttach1")) {
                        final String value = parser.nextText().trim();
                        // A trimmed value of length 0 or 1 is stored as empty, so "x" becomes ""
                        // while "ab" is kept.
                        item.Attach1 = value.length() > 1 ? value : "";
                    } else if (tagName.equals("BLAttach2")) {
                        final String value = parser.nextText().trim();
                        item.Attach2 = value.length() > 1 ? value : "";
                    } else if (tagName.equals("BLDispNum"))
                        item.DispNum = parser.nextText().trim();
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String tagName = parser.getName();
                    if (tagName.equals("BoardTurn")) {
                        final ArrayList<BoardListItem> items = refItems.get();
                        if (items != null) {
                            // While skipping is off, flagged items are counted but still added,
                            // because dontSkip is true in the condition below.
                            if (dontSkip && item.skip()) skipCounter += 1;
                            if (dontSkip || item.dontSkip()) {
                                items.add(item);
                            }
                            return true;
                        }
                        return false;
                    }
                    break;
                }
            }
            eventType = parser.next();
        }
        return false;
    }

}
