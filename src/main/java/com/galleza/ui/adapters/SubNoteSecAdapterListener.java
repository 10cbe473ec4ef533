/*
 * Receives the lecture and the section behind a row tapped in SubNoteSecListAdapter.
 */
package com.galleza.ui.adapters;

import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;

public interface SubNoteSecAdapterListener {
    void onSubNoteItemClicked(LectureListItem lectureListItem, SectionListItem sectionListItem);
}
