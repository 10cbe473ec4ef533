package com.galleza.net.downloaders;

import com.galleza.App;
import com.galleza.data.SubNoteCrsListItem;
import com.galleza.data.parsers.SubNoteCrsListXmlParser;
import com.galleza.data.parsers.SubNoteProfImagePathCrsListXmlParser;
import com.galleza.net.UrlHelper;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.InStream;
import com.galleza.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Fetches the list of courses with sub notes to an offline file and parses it into mItems. The
 * professor ids are taken from the cached paid course list.
 */
public class SubNoteCrsListDownloader extends NetworkTask {

    protected final ArrayList<SubNoteCrsListItem> mItems = new ArrayList<>();
    protected final boolean force;

    public SubNoteCrsListDownloader(boolean force) {
        super();
        this.force = force;
    }

    @Override
    public void onPreCall() {
        super.onPreCall();
        // Without force, the cached file is parsed first so items exist before the fetch.
        if (!force && App.hasNetwork()) loadItemsFromFile();
    }

    @Override
    public Boolean call() {
        cacheSubNoteCrs();
        if (isCancelled()) return false;
        return loadItemsFromFile();
    }

    private boolean loadItemsFromFile() {
        boolean result;
        try {
            // The parser clears mItems when the document starts.
            Reader input = InStream.readerFromFile(getOfflineSubNoteCrs());
            result = new SubNoteCrsListXmlParser(this, mItems).parse(input);
            if (result) {
                SubNoteProfImagePathCrsListXmlParser profParser = new SubNoteProfImagePathCrsListXmlParser(this);
                if (profParser.parse(PathUtils.getOfflineMyCrsPaid())) {
                    profParser.map(mItems);
                }
            }
        } catch (IOException e) {
            Timber.e(e);
            result = false;
        }
        return result;
    }

    private boolean cacheSubNoteCrs() {
        // Offline, the cache file is left as it was.
        return App.hasNetwork() && super.httpRequestGet(getOfflineSubNoteCrs(), getSubNoteCrsUrl());
    }

    /**
     * Without a lecture and section the list URL asks for every course.
     */
    private static String getSubNoteCrsUrl() {
        return UrlHelper.getSubNoteListUrl(null, null);
    }

    private static File getOfflineSubNoteCrs() {
        return PathUtils.getOfflineSubNoteCrs();
    }
}
