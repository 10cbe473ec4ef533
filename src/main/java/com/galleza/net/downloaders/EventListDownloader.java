/*
 * Downloads the events XML to a local file, then parses that file into mItems and groups. On a
 * successful parse it records the feed's update time in settings. The download result is not
 * checked, so parsing uses whatever file is present.
 */
package com.galleza.net.downloaders;

import androidx.core.util.Pair;

import com.galleza.data.Event;
import com.galleza.data.parsers.EventsXmlParser;
import com.galleza.net.UrlHelper;
import com.galleza.storage.pref.P;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.InStream;
import com.galleza.utils.PathUtils;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;

import timber.log.Timber;

public class EventListDownloader extends NetworkTask {

    /**
     * Stays 0 until a successful parse sets it from the feed.
     */
    protected long updatedOn = 0;
    protected final ArrayList<Event> mItems = new ArrayList<>();
    /**
     * Unlike mItems, groups is not cleared before a parse, so each successful parse appends to it.
     */
    protected final ArrayList<Pair<String, ArrayList<Event>>> groups = new ArrayList<>();

    @Override public Boolean call() {
        cacheEvents();
        // A cancelled task returns null, which is distinct from a failed parse returning false.
        if (isCancelled()) return null;
        return loadItemsFromFile();
    }

    private boolean loadItemsFromFile() {
        boolean result;
        try {
            mItems.clear();
            Reader input = InStream.readerFromFile(getEvents());
            EventsXmlParser parser = new EventsXmlParser(this, mItems);
            result = parser.parse(input);
            if (result) {
                groups.addAll(parser.groups);
                updatedOn = parser.getUpdatedOn();
                // The remote version is persisted only when the parse succeeded.
                P.settings().putEventRemoteVersion(updatedOn);
            }
        } catch (Exception e) {
            Timber.e(e);
            result = false;
        }
        return result;
    }

    private static String getEventsUrl() {
        return UrlHelper.getEventsUrl();
    }

    private static File getEvents() {
        return PathUtils.getEvents();
    }

    private boolean cacheEvents() {
        return super.httpRequestGet(getEvents(), getEventsUrl());
    }
}
