/*
 * Streams a badges XML file with a pull parser and stores each badge element's attributes through
 * the notification preferences. Parsing stops at the closing badges tag, at the end of the
 * document, or when the owning task reports cancellation. All three cases return true, and only a
 * caught exception returns false. The reader is closed in the finally block on every path.
 */
package com.galleza.data.parsers;

import android.util.Xml;

import com.galleza.storage.pref.P;
import com.galleza.tasks.BaseTask;
import com.galleza.utils.IOUtils;
import com.galleza.utils.InStream;

import java.io.File;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;

import timber.log.Timber;

public class BadgesXmlParser {

    private final BaseTask<?> task;

    public BadgesXmlParser(BaseTask<?> task) {
        this.task = task;
    }

    public boolean parse(File file) {
        XmlPullParser parser = Xml.newPullParser();
        Reader reader = null;
        try {
            reader = InStream.readerFromFile(file);
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Checked once per pull event; a cancelled run still returns true, and badges
                // stored before the cancel stay stored.
                if (task.isCancelled()) break;
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String tagName = parser.getName();
                        if (tagName.equals("badge")) {
                            // Attributes are read by position, not by name, so the file must list
                            // course code, course name and colour in that order.
                            String courseCode = parser.getAttributeValue(0);
                            String courseName = parser.getAttributeValue(1);
                            String badgeColor = parser.getAttributeValue(2);
                            P.notifications().setBadge(courseCode, courseName, badgeColor);
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String tagName = parser.getName();
                        if (tagName.equals("badges")) {
                            // Returning at the closing badges tag ignores anything that follows it
                            // in the file.
                            return true;
                        }
                        break;
                    }
                }
                eventType = parser.next();
            }
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        } finally {
            IOUtils.safeClose(reader);
        }
    }

}
