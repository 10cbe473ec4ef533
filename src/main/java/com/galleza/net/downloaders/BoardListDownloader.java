/*
 * Fetches a board list XML to a given file, then parses that file with a caller-owned parser. The
 * fetch result is not checked, so parsing runs on whatever the file holds after the request,
 * including an earlier copy. The parser is held weakly and is told to startSkipping after every
 * parse attempt, whether it succeeded, failed or threw.
 */
package com.galleza.net.downloaders;

import com.galleza.data.parsers.BoardListXmlParser;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.IOUtils;
import com.galleza.utils.InStream;

import java.io.File;
import java.io.Reader;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class BoardListDownloader extends NetworkTask {
    /**
     * A weak reference, so the task does not keep the parser alive; if it has been collected,
     * parsing is skipped and call returns false.
     */
    protected final WeakReference<BoardListXmlParser> refParser;
    private final File file;
    private final String url;


    public BoardListDownloader(BoardListXmlParser parser, int type, String url, File file) {
        super();
        this.url = url;
        this.file = file;
        refParser = new WeakReference<>(parser);
    }

    @Override public Boolean call() {
        // The download's boolean result is discarded; only the parse decides the task result.
        super.httpRequestGet(file, url);
        boolean result = loadItemsFromFile(file);
        return result;
    }

    private boolean loadItemsFromFile(File source) {
        boolean result = false;
        Reader reader = null;
        try {
            // Any exception from opening or parsing is logged and makes the result false.
            reader = InStream.readerFromFile(source);
            BoardListXmlParser parser = refParser.get();
            if (parser != null) {
                parser.setTask(this);
                boolean parsed = parser.parse(reader);
                // a cancelled parse is reset and reported as failed
                if (isCancelled()) parser.reset();
                else result = parsed;
            }
        } catch (Exception e) {
            Timber.e(e);
            result = false;
        } finally {
            // The parser is fetched again from the reference because the local inside try is out
            // of scope here; it may now be null.
            BoardListXmlParser parser = refParser.get();
            if (parser != null) parser.startSkipping();
            IOUtils.safeClose(reader);
        }
        return result;
    }
}
