/*
 * Callbacks an offline section list fires on delete, play or long press, each passing the section
 * item and, for play, its lecture too.
 */
package com.galleza.ui.adapters;

import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;

public interface SectionListsOfflineAdapterListener {
    void onDeleteClicked(SectionListItem sectionListItem);

    void onPlayClicked(LectureListItem lectureListItem, SectionListItem sectionListItem);

    void onLongClicked(SectionListItem sectionListItem);
}
