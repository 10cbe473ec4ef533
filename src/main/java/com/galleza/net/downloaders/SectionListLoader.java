/*
 * Builds a lecture's section list only from the local user database, without any network request.
 * Each section's saved video position from preferences is overlaid before the list is loaded into
 * secItems, and call() always returns true.
 */
package com.galleza.net.downloaders;

import com.galleza.App;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.storage.pref.P;
import com.galleza.storage.pref.SectionList;
import com.galleza.tasks.BaseTask;

import java.util.List;

public class SectionListLoader extends BaseTask<Boolean> {

    private final LectureListItem mLectureListItem;
    protected final SectionListItems secItems;

    public SectionListLoader(LectureListItem lectureListItem) {
        mLectureListItem = lectureListItem;
        secItems = new SectionListItems();
    }

    @Override
    public Boolean call() {
        // Uses the same query as the offline path of SectionListDownloader with loadTemporarySecNo
        // false, but study times are not merged in.
        List<SectionListItem> userList = App.db().sectionList().getSectionList(mLectureListItem.userId, "mltests", mLectureListItem, false);
        updateLecturePosition(userList);

        secItems.clear();
        secItems.loadItems(userList);
        return true;
    }

    private void updateLecturePosition(List<SectionListItem> userList) {
        // An empty list skips the preference lookup and leaves secItems empty.
        if (userList.size() > 0) {
            SectionList lectureState = P.sectionList(mLectureListItem.userId, mLectureListItem.CrsCode);
            for (SectionListItem userResource : userList) {
                userResource.SecPosition = lectureState.getVideoPosition(userResource.SecNo);
            }
        }
    }

}
