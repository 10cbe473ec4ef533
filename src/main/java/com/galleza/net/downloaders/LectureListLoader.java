/*
 * Builds the lecture list offline from the cached files, without any network access. It always
 * parses the paid my-courses file as lecture type 1 with the user's id. It appends the free file
 * only when the loader was constructed for a paid lecture type and asked to include free lectures.
 */
package com.galleza.net.downloaders;

import com.galleza.App;
import com.galleza.data.LectureListItem;
import com.galleza.data.parsers.CrsListXmlParser;
import com.galleza.tasks.BaseTask;
import com.galleza.utils.InStream;
import com.galleza.utils.PathUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import timber.log.Timber;

public class LectureListLoader extends BaseTask<Boolean> {
    protected final ArrayList<LectureListItem> mItems;
    protected final boolean includeFree;
    protected final int lectureType;
    /**
     * Set from the lecture type given to the private constructor; it gates the free-file step
     * together with includeFree.
     */
    private final boolean includeFreeLecturesOverride;

    private LectureListLoader(int lectureType, int api, boolean includeFree) {
        super();
        this.includeFree = includeFree;
        this.includeFreeLecturesOverride = LectureListItem.isPaid(lectureType);
        this.lectureType = lectureType;
        this.mItems = new ArrayList<>();
    }

    protected LectureListLoader(boolean includeFree) {
        this(0, 0, includeFree);
    }

    protected LectureListLoader(int api, boolean includeFree) {
        // The lecture type is fixed at 1 here.
        this(1, api, includeFree);
    }

    @Override public Boolean call() {
        boolean result = false;
        try {
            mItems.clear();
            Reader input = InStream.readerFromFile(PathUtils.getOfflineMyCrsPaid());
            // Always parsed as type 1 with no meta, whatever the lectureType field holds.
            CrsListXmlParser parser = new CrsListXmlParser(this, App.auth().getUserID(), 1, mItems, null);
            result = parser.parse(input, false);

            // The free file is read only after a successful paid parse; result then reflects the
            // free parse.
            if (result && includeFreeLecturesOverride && this.includeFree) {
                input = InStream.readerFromFile(PathUtils.getOfflineFreeCrs());
                parser = new CrsListXmlParser(this, "mltests", 0, mItems, null);
                result = parser.parse(input, false);
            }
        } catch (IOException e) {
            Timber.e(e);
            result = false;
        }
        return result;
    }

}
