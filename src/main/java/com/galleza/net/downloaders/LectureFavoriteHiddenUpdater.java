/*
 * Sends a favourite/hidden request for one lecture to a URL built by a subclass and reads the XML
 * reply with a pull parser. The constructor copies the lecture's codes, but call still needs the
 * item to be reachable through the weak reference to build the URL. The reply counts as success
 * only when an "update" element with a value of 0 or more is reached while every CrsCode and
 * OpenCrsCode seen so far has matched this lecture.
 */
package com.galleza.net.downloaders;

import android.util.Xml;

import com.galleza.data.LectureListItem;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.IOUtils;

import java.io.Reader;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlPullParser;

import timber.log.Timber;

public abstract class LectureFavoriteHiddenUpdater extends NetworkTask {
    protected final WeakReference<LectureListItem> refItem;
    protected final String crsCode;
    protected final String openCrsCode;
    protected final int applySeq;
    /**
     * Not read by call; subclasses can use it through this protected field.
     */
    protected final boolean state;

    public LectureFavoriteHiddenUpdater(LectureListItem listItem, boolean state) {
        super();
        this.state = state;
        this.crsCode = listItem.CrsCode;
        this.openCrsCode = listItem.OpenCrsCode;
        this.applySeq = listItem.ApplySeq;
        this.refItem = new WeakReference<>(listItem);
    }

    /**
     * Builds the request URL for the given item; the item passed in is never null.
     */
    protected abstract String getUrl(LectureListItem refItem);

    @Override public Boolean call() {
        Reader reader = null;
        try {
            LectureListItem refItem = this.refItem.get();
            if (refItem == null) {
                // The item has been garbage-collected, so no request is sent.
                return false;
            }
            reader = getInputReader(getUrl(refItem));

            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);

            int event = parser.getEventType();

            // Each CrsCode or OpenCrsCode tag resets this to whether its trimmed text matches; one
            // mismatch ends the loop and the method returns false. For example, a reply with
            // CrsCode "A1" matches crsCode "A1", but a following OpenCrsCode "B2" against "B3"
            // stops the scan.
            boolean accept = true;

            while (accept && event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        switch (tag) {
                            case "CrsCode":
                                accept = parser.nextText().trim().equals(crsCode);
                                break;
                            case "OpenCrsCode":
                                accept = parser.nextText().trim().equals(openCrsCode);
                                break;
                            case "update":
                                // An "update" of "0" returns true and "-1" returns false;
                                // non-numeric text throws NumberFormatException, which is caught
                                // and gives false.
                                int update = Integer.parseInt(parser.nextText().trim());
                                return update >= 0;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        // Closing CrsTurn before any "update" element means the reply carried no
                        // result for this lecture.
                        if (tag.equals("CrsTurn")) {
                            return false;
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            IOUtils.safeClose(reader);
        }
        // Reached on a code mismatch, cancellation, end of document or any exception.
        return false;
    }
}
