/*
 * Callbacks through which section list rows report play, stream, enqueue, pause, continue, stop
 * and sub-note actions for a lecture and section, and open or download requests for section files.
 */
package com.galleza.ui.adapters;

import com.galleza.data.LectureListItem;
import com.galleza.data.SectionFile;
import com.galleza.data.SectionListItem;

import java.util.List;

public interface SectionAdapterListener {
    void onPlayClicked(LectureListItem lectureListItem, SectionListItem item);

    void onDocumentItemOpen(SectionFile file);

    void onEnqueueClicked(LectureListItem lectureListItem, SectionListItem item, boolean isNew);

    void onStreamClicked(LectureListItem lectureListItem, SectionListItem item);

    /**
     * Receives all files to download in a single call.
     */
    void onDocumentItemsDownload(List<SectionFile> downloadList);

    void onContinueClicked(LectureListItem lectureListItem, SectionListItem item);

    void onPauseClicked(LectureListItem lectureListItem, SectionListItem item);

    void onStopClicked(LectureListItem lectureListItem, SectionListItem item);

    void onSubNoteItemClicked(LectureListItem lectureListItem, SectionListItem item);
}
