/*
 * Shows a list of course sections in one of four modes fixed at construction: streaming, video
 * downloads, documents or sub notes. Each mode has its own row layout, background and bind
 * routine. A parallel SelectedItem list, aligned by index with the section list, holds the row and
 * per-file checkbox state for multi-select. It is rebuilt by updateSelectedItems at construction
 * and on notifyDataChanged. Row taps go through the private ViewHolder.Callback, which the adapter
 * implements and turns into SectionAdapterListener calls based on downloadStatus or on-disk file
 * presence; download status updates mutate items and post refreshes onto a parent view.
 */
package com.galleza.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.CachedDocumentFile;
import com.galleza.data.DocReqData;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionFile;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.storage.pref.P;
import com.galleza.ui.fragments.UiSelectAll;
import com.galleza.utils.AnimationUtils;
import com.galleza.utils.DateUtils;
import com.galleza.utils.HtmlUtils;
import com.galleza.utils.PathUtils;
import com.galleza.utils.ResUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.ZipUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SectionListAdapter extends RecyclerView.Adapter<SectionListAdapter.ViewHolder> {

    /**
     * The mode picks the row layout in getLayoutId, the background and bind routine in ViewHolder,
     * and the branch updateSelectedItems takes. An unknown value gets the streaming layout and
     * background but no bind routine.
     */
    public static final int MODE_STREAMING = 0;
    public static final int MODE_DOWNLOADS = 1;
    public static final int MODE_DOCUMENTS = 2;
    public static final int MODE_SUB_NOTES = 3;

    /**
     * Static, so one formatter is shared by every holder for the played, downloaded and document
     * dates.
     */
    private static DateFormat dateTimeFormat = DateUtils.getAppDateFormat();

    private final int mode;
    /**
     * Passed to every bind; onSelectModeChanged only stores it, so the caller must trigger the
     * refresh itself.
     */
    private boolean multiSelectMode = false;
    /**
     * Written top-down by onSelectChanged and bottom-up by onSelectClicked, which reports it
     * through raiseOnSelectionChanged.
     */
    private boolean allSelected = false;
    private SectionAdapterListener mListener;
    private final LectureListItem lectureListItem;
    private SectionListItems sectionListItems;
    /**
     * Caller-supplied list that the adapter clears and appends to in place, so the caller's list
     * changes too. Entry i always describes sectionListItems entry i, and binds index both lists
     * with the same position.
     */
    private ArrayList<SelectedItem> selectedItems;

    public SectionListAdapter(SectionAdapterListener listener, LectureListItem lectureListItem, SectionListItems sectionListItems, ArrayList<SelectedItem> selectedItems, int mode) {
        this.mode = mode;
        this.mListener = listener;
        this.lectureListItem = lectureListItem;
        this.sectionListItems = sectionListItems;
        this.selectedItems = selectedItems;
        // Aligns the selection list before the first bind, which indexes selectedItems by row
        // position.
        updateSelectedItems();
    }

    public void notifyDataChanged() {
        // The selection list is rebuilt before notifying, so binds for newly added rows find a
        // matching SelectedItem.
        updateSelectedItems();
        notifyDataSetChanged();
    }

    /**
     * A length mismatch discards every selection, and the mode helpers then refill from index 0;
     * equal lengths keep the old entries, because the helpers only append past the current size.
     * Example: 5 sections with 3 selections are cleared and get 5 fresh entries; 5 with 5 are left
     * untouched, even if the sections themselves changed.
     */
    private void updateSelectedItems() {
        if (selectedItems.size() != sectionListItems.size()) selectedItems.clear();
        if (mode == MODE_DOWNLOADS) {
            updateVideoSelectedItems();
        } else if (mode == MODE_DOCUMENTS) {
            updateDocumentSelectedItems();
        } else {
            // After the clear above, the size only still matches when the section list is empty
            // too, so this fills exactly the rows that are missing.
            if (selectedItems.size() != sectionListItems.size()) updateDummySelectedItems();
        }
    }

    private void updateDummySelectedItems() {
        for (int i = 0; i < sectionListItems.size(); i++) {
            if (i >= selectedItems.size()) selectedItems.add(new SelectedItem());
        }
    }

    /**
     * The constructor gets !downloadAble(), so rows that cannot be downloaded receive true.
     */
    private void updateVideoSelectedItems() {
        for (int i = 0; i < sectionListItems.size(); i++) {
            SectionListItem data = sectionListItems.get(i);
            boolean enabled = !data.downloadAble();
            if (i >= selectedItems.size()) selectedItems.add(new SelectedItem(enabled));
        }
    }

    /**
     * One Boolean per file, in Files order. onCheckedChanged and downloadDocumentSelected index
     * these by file position. A file starts true when the whole section reports offlineFilesExists
     * or that single file is already on disk.
     */
    private void updateDocumentSelectedItems() {
        for (int i = 0; i < sectionListItems.size(); i++) {
            SectionListItem data = sectionListItems.get(i);
            boolean enabled = data.offlineFilesExists();
            if (i >= selectedItems.size()) {
                SelectedItem selectedItem = new SelectedItem(enabled);
                selectedItems.add(selectedItem);
                for (SectionFile file : data.Files) {
                    boolean subEnabled = enabled || file.offlineFileExists();
                    selectedItem.subItems.add(subEnabled);
                }
            }
        }
    }

    /**
     * Only documents mode has a batch action; in every other mode, or without a listener, this
     * does nothing.
     */
    public void downloadSelected() {
        if (mListener == null) return;
        if (mode == MODE_DOCUMENTS) {
            downloadDocumentSelected();
        }
    }

    /**
     * Collects every file flagged true that is not yet on disk. Files on disk start flagged true,
     * so the existence check is what keeps them out. Example: files A (on disk), B (checked), C
     * (unchecked) give flags [true, true, false], and only B is sent. All files go out in one
     * listener call, and there is no call when the list is empty.
     */
    private void downloadDocumentSelected() {
        List<SectionFile> files = new ArrayList<>();
        for (int position = 0; position < sectionListItems.size(); position++) {
            SectionListItem data = sectionListItems.get(position);
            SelectedItem item = selectedItems.get(position);
            ArrayList<SectionFile> subItems = data.Files;
            for (int subPosition = 0; subPosition < subItems.size(); subPosition++) {
                SectionFile file = subItems.get(subPosition);
                if (item.subItems.get(subPosition) && !file.offlineFileExists()) files.add(file);
            }
        }
        if (files.size() > 0) mListener.onDocumentItemsDownload(files);
    }

    /**
     * Only rewrites selectedItems and sends no notify, so the caller must refresh the list. Every
     * mode except downloads goes to the document routine.
     */
    public void onSelectChanged(boolean selected) {
        allSelected = selected;
        if (mode == MODE_DOWNLOADS) {
            onVideoSelectChanged();
        } else {
            onDocumentSelectChanged();
        }
    }

    /**
     * Rows that are not downloadable keep their flag, matching their disabled checkbox.
     */
    private void onVideoSelectChanged() {
        for (int position = 0; position < selectedItems.size(); position++) {
            SectionListItem data = sectionListItems.get(position);
            if (data.downloadAble()) selectedItems.get(position).item = allSelected;
        }
    }

    /**
     * Sets every file flag too, including files on disk. That is harmless: onBindDocuments still
     * shows those files checked, and downloadDocumentSelected skips them.
     */
    private void onDocumentSelectChanged() {
        for (int position = 0; position < selectedItems.size(); position++) {
            selectedItems.get(position).item = allSelected;
            ArrayList<Boolean> items = selectedItems.get(position).subItems;
            for (int i = 0; i < items.size(); i++) items.set(i, allSelected);
        }
    }

    public void onSelectModeChanged(boolean toOrFro) {
        multiSelectMode = toOrFro;
    }

    private int getLayoutId() {
        switch (mode) {
            case MODE_STREAMING:
                return R.layout.section_stream_item;

            case MODE_DOWNLOADS:
                return R.layout.section_download_item;

            case MODE_DOCUMENTS:
                return R.layout.section_document_item;

            case MODE_SUB_NOTES:
                return R.layout.section_sub_note_item;
        }
        return R.layout.section_stream_item;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row uses the mode's single layout and shares the adapter's
        // one callback instance.
        View v = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        return new ViewHolder(v, callback, mode);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // An out-of-range position or a null entry in either list leaves the holder showing
        // whatever it was last bound to.
        if (invalidPosition(position)) return;
        if (sectionListItems.get(position) != null && selectedItems.get(position) != null)
            holder.onBind(sectionListItems.get(position), selectedItems.get(position), multiSelectMode);
    }

    private boolean invalidPosition(int position) {
        return position < 0 || position >= sectionListItems.size();
    }

    /**
     * Finds the first file whose section number and URL both match, then stops. With a parent
     * view, it posts a refresh of just that row. It uses a fresh AsyncItemChanged so the shared
     * runnable's position is not overwritten. Without a parent, in documents mode outside
     * multi-select, it opens the finished file directly.
     */
    public void documentDownloadComplete(ViewGroup parent, DocReqData data) {
        for (int itemPos = 0; itemPos < sectionListItems.size(); itemPos++) {
            SectionListItem item = sectionListItems.get(itemPos);
            if (item.SecNo != data.secNo) continue;
            for (SectionFile file : item.Files) {
                if (!file.url.equals(data.downloadUrl)) continue;
                if (parent != null) {
                    parent.post(new AsyncItemChanged(itemPos));
                } else if (mode == MODE_DOCUMENTS && !multiSelectMode) {
                    mListener.onDocumentItemOpen(file);
                }
                return;
            }
        }
    }

    /**
     * One pass over all rows. For status 3 the queue head is peeked first: the row for the head's
     * course and section, unless at 4, is set to 2. Next comes the reported row, which gets fileId
     * and status. Any other row at 2 falls back to 1. Example: status 3 reported for course X
     * section 2 with head X/5 puts row 5 at 2 and row 2 at 3. If the head were X/2, row 2 would
     * take the first branch and get 2, not 3.
     */
    public void videoDownloadStatus(ViewGroup parent, String crsCode, int secNo, int fileId, int status) {
        if (StringUtils.isNullOrEmpty(crsCode)) return;
        Pair<String, Integer> head = null;
        String headCrsCode = "";
        int headSecNo = 0;
        if (status == 3) {
            head = App.videoQueue().peek();
            if (head != null) {
                headCrsCode = head.first;
                if (head.second != null) headSecNo = head.second;
            }
        }
        for (int position = 0; position < sectionListItems.size(); position++) {
            SectionListItem data = sectionListItems.get(position);
            // A null item or an item without a lecture ends the whole method, so later rows are
            // not updated and nothing is posted.
            if (data == null) return;
            LectureListItem lecture = data.lectureListItem;
            if (lecture == null) return;
            if (status == 3
                    && data.downloadStatus != 4
                    && headCrsCode != null && headCrsCode.equals(lecture.CrsCode)
                    && headSecNo == data.SecNo) {
                data.downloadStatus = 2;
            } else if (!StringUtils.isNullOrEmpty(lecture.CrsCode) && crsCode.equals(lecture.CrsCode) && data.SecNo == secNo) {
                data.fileId = fileId;
                data.downloadStatus = status;
            } else if (data.downloadStatus == 2) {
                data.downloadStatus = 1;
            }
        }
        // Status 6 posts the shared single-row runnable; every other status posts a full refresh.
        // Both run on the parent view's thread.
        if (status == 6) {
            parent.post(asyncItemChanged);
        } else {
            parent.post(asyncDataChanged);
        }
    }

    /**
     * Only the first matching row gets the new status and progress values. The shared runnable's
     * position is set before posting, so only that row is rebound. The percentage is computed
     * later in onBindDownloads.
     */
    public void videoDownloadProgress(ViewGroup parent, String crsCode, int secNo, int status, int progressMax, int progressValue) {
        if (StringUtils.isNullOrEmpty(crsCode)) return;
        for (int position = 0; position < sectionListItems.size(); position++) {
            SectionListItem data = sectionListItems.get(position);
            if (data == null) return;
            LectureListItem lecture = data.lectureListItem;
            if (lecture == null) return;
            if (!StringUtils.isNullOrEmpty(lecture.CrsCode) && crsCode.equals(lecture.CrsCode) && data.SecNo == secNo) {
                data.downloadStatus = status;
                data.progressValue = progressValue;
                data.progressMax = progressMax;
                asyncItemChanged.position = position;
                parent.post(asyncItemChanged);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return sectionListItems.size();
    }

    public SectionListItem getItem(int position) {
        return sectionListItems.get(position);
    }

    /**
     * Posted through a view so notifyDataSetChanged runs on that view's thread, whichever thread
     * reported the download change.
     */
    private class AsyncDataChanged implements Runnable {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    }

    /**
     * The shared instance is re-targeted by videoDownloadProgress. documentDownloadComplete builds
     * its own instance with a fixed position instead.
     */
    private class AsyncItemChanged implements Runnable {
        /**
         * Volatile because it is written by the reporting caller and read when the posted runnable
         * runs.
         */
        volatile int position;

        AsyncItemChanged() {

        }

        AsyncItemChanged(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            notifyItemChanged(position);
        }
    }

    /**
     * Single instances reused for every post, so no object is allocated for each progress tick.
     */
    private AsyncDataChanged asyncDataChanged = new AsyncDataChanged();
    private AsyncItemChanged asyncItemChanged = new AsyncItemChanged();

    /**
     * Receives holder events carrying getAdapterPosition, which can be -1 for a row being removed;
     * that is why most handlers first check invalidPosition.
     */
    private ViewHolder.Callback callback = new ViewHolder.Callback() {
        @Override
        public void onStreamClicked(int position) {
            if (invalidPosition(position)) return;
            SectionListItem model = sectionListItems.get(position);
            LectureListItem parent = model.lectureListItem;
            // Status 7 plays the item; every other status starts streaming.
            if (model.downloadStatus == 7) {
                mListener.onPlayClicked(parent, model);
            } else {
                mListener.onStreamClicked(parent, model);
            }
        }

        @Override
        public boolean onStreamLongClicked(int position) {
            // Long-press is registered on rows only in debuggable builds; it shows the section URL
            // and consumes the event.
            if (App.debuggable) {
                SectionListItem model = sectionListItems.get(position);
                ToastUtils.debugToast(model.getSecUrl());
                return true;
            }
            return false;
        }

        @Override
        public void onSelectClicked(int position, boolean select, boolean fromUser) {
            // Selecting reports only once every row is selected; any unselected row ends the
            // method silently. Deselecting always reports false. Example: rows 0 and 1 already
            // selected, selecting row 2 reports true; unselecting row 1 afterwards reports false.
            SelectedItem callerItem = selectedItems.get(position);
            callerItem.item = select;
            if (select) {
                for (SelectedItem item : selectedItems) {
                    // nothing to report while any item is still unselected
                    if (!item.item) return;
                }
                allSelected = true;
            } else {
                allSelected = false;
            }
            raiseOnSelectionChanged();
        }

        @Override
        public void onEnqueueDequeClicked(int position) {
            if (invalidPosition(position)) return;
            SectionListItem model = sectionListItems.get(position);
            LectureListItem parent = model.lectureListItem;
            // Statuses 1, 2 and 4 stop the download and 7 plays it. Anything else enqueues it,
            // passing false as the third argument.
            switch (model.downloadStatus) {
                case 1:
                case 2:
                case 4:
                    mListener.onStopClicked(parent, model);
                    break;
                case 7:
                    mListener.onPlayClicked(parent, model);
                    break;
                default:
                    mListener.onEnqueueClicked(parent, model, false);
            }
        }

        @Override
        public void onStartPauseClicked(int position) {
            if (invalidPosition(position)) return;
            SectionListItem model = sectionListItems.get(position);
            LectureListItem parent = model.lectureListItem;
            // Statuses 3 and 5 stop. Status 4 pauses while the queue is actively downloading and
            // continues otherwise. Any other status continues.
            switch (model.downloadStatus) {
                case 3:
                case 5:
                    mListener.onStopClicked(parent, model);
                    break;
                case 4:
                    if (App.videoQueue().isDownloading()) {
                        mListener.onPauseClicked(parent, model);
                    } else {
                        mListener.onContinueClicked(parent, model);
                    }
                    break;
                default:
                    mListener.onContinueClicked(parent, model);
            }
        }

        @Override
        public void onDocumentItemClicked(int position, int subPosition) {
            if (invalidPosition(position)) return;
            SectionListItem model = sectionListItems.get(position);
            // -1 comes from a whole-row tap. Each file not on disk is then sent in its own
            // one-element list, so there is one listener call per file rather than one batch.
            if (subPosition < 0) {
                for (SectionFile f : model.Files) {
                    if (!f.offlineFileExists()) {
                        List<SectionFile> files = new ArrayList<>();
                        files.add(f);
                        mListener.onDocumentItemsDownload(files);
                    }
                }
            } else {
                SectionFile f = model.Files.get(subPosition);
                if (f.offlineFileExists()) {
                    mListener.onDocumentItemOpen(f);
                } else {
                    List<SectionFile> files = new ArrayList<>();
                    files.add(f);
                    mListener.onDocumentItemsDownload(files);
                }
            }
        }

        @Override
        public boolean onDocumentItemLongClicked(Context context, int position, int subPosition) {
            if (invalidPosition(position)) return false;
            SectionListItem model = sectionListItems.get(position);
            boolean deleted = false;
            // A sub-position deletes one file; -1 deletes every file of the row. The
            // non-short-circuit | makes sure each file is still tried after an earlier one
            // succeeds. The toast appears once if anything was deleted, and the event is consumed
            // either way.
            if (subPosition >= 0) {
                deleted = documentItemDelete(position, subPosition);
            } else {
                for (int i = 0; i < model.Files.size(); i++) {
                    deleted = deleted | documentItemDelete(position, i);
                }
            }
            if (deleted) {
                ToastUtils.showToast(context, R.string.msg_delete_success);
            }
            return true;
        }

        // Returns false when the file is not on disk or cannot be resolved, and otherwise the
        // result of deleting it. The row is refreshed only after a successful delete.
        private boolean documentItemDelete(int position, int subPosition) {
            SectionListItem model = sectionListItems.get(position);
            SectionFile f = model.Files.get(subPosition);
            if (f.offlineFileExists()) {
                CachedDocumentFile file = f.offlineFile(false);
                if (file == null) return false;

                // For a name ending in zip, each entry listed inside the archive is first removed
                // from the section's download folder, then the archive itself is deleted.
                if (file.getName() != null && file.getName().endsWith("zip")) {
                    for (String item : ZipUtils.getFiles(file)) {
                        CachedDocumentFile itemFile = PathUtils.getDownloadFile(f.CrsName, f.SecName, item, false);
                        if (itemFile != null) itemFile.delete();
                    }
                }
                boolean deleted = file.delete();
                if (deleted) {
                    CachedDocumentFile parent = file.getParentFile();
                    if (parent == null) return false;
                    // Prunes up to two directory levels: the file's folder if now empty, then that
                    // folder's parent only if the first removal succeeded and it is empty too.
                    if (parent.listFiles().size() <= 0 && parent.delete()) {
                        parent = parent.getParentFile();
                        if (parent == null) return false;
                        if (parent.listFiles().size() <= 0) {
                            parent.delete();
                        }
                    }
                    notifyItemChanged(position);
                }
                return deleted;
            } else {
                return false;
            }
        }

        @Override
        public void onSubNoteItemClicked(int position) {
            if (invalidPosition(position)) return;
            SectionListItem model = sectionListItems.get(position);
            LectureListItem parent = model.lectureListItem;
            mListener.onSubNoteItemClicked(parent, model);
        }

    };

    /**
     * One holder class serves all four modes. Views a mode does not use stay null: streaming and
     * sub notes have no select button, progress, switch or sub-item layout, so each bind routine
     * must touch only its own mode's views.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener,
            CompoundButton.OnCheckedChangeListener {

        private interface Callback {

            void onStreamClicked(int position);

            boolean onStreamLongClicked(int position);

            void onEnqueueDequeClicked(int position);

            void onStartPauseClicked(int position);

            void onSelectClicked(int position, boolean select, boolean fromUser);

            void onDocumentItemClicked(int position, int subPosition);

            boolean onDocumentItemLongClicked(Context context, int position, int subPosition);

            void onSubNoteItemClicked(int position);

        }

        private final int mode;
        private final Callback callback;
        private final TextView titleView;
        private final TextView descriptionView;
        private final ImageButton actionControl;
        private final CompoundButton selectButton;
        private final TextView progressView;
        private final ImageButton actionSwitch;
        private final LinearLayout subItemsLayout;

        /**
         * Every row gets a click listener; long-press is added only in debuggable builds, and in
         * documents mode also on the action button. The background cast requires every row
         * layout's root to be a CardView.
         */
        ViewHolder(View itemView, Callback callback, int mode) {
            super(itemView);

            this.callback = callback;
            this.mode = mode;

            itemView.setOnClickListener(this);
            if (App.debuggable) itemView.setOnLongClickListener(this);
            ViewDimension.setMinimumHeight(itemView, 230);

            titleView = itemView.findViewById(R.id.section_title);
            ViewDimension.setTextStyle(titleView, 48);

            descriptionView = itemView.findViewById(R.id.section_description);
            ViewDimension.setTextStyle(descriptionView, 38);

            actionControl = itemView.findViewById(R.id.action_control);
            ViewDimension.setSize(actionControl, 116, 116);
            actionControl.setOnClickListener(this);

            if (mode == MODE_DOWNLOADS) {
                selectButton = itemView.findViewById(R.id.select_button);
                selectButton.setOnCheckedChangeListener(this);
                ViewDimension.setSize(selectButton, 70, 70);
                progressView = itemView.findViewById(R.id.progress);
                ViewDimension.setTextStyle(progressView, 54);
                actionSwitch = itemView.findViewById(R.id.action_switch);
                ViewDimension.setSize(actionSwitch, 116, 116);
                actionSwitch.setOnClickListener(this);
                subItemsLayout = null;
            } else if (mode == MODE_DOCUMENTS) {
                selectButton = itemView.findViewById(R.id.select_button);
                selectButton.setOnCheckedChangeListener(this);
                ViewDimension.setSize(selectButton, 70, 70);
                progressView = itemView.findViewById(R.id.progress);
                ViewDimension.setTextStyle(progressView, 54);
                actionSwitch = null;
                // Long-press on the document action button deletes all downloaded files of the row
                // through onLongClick.
                actionControl.setOnLongClickListener(this);
                subItemsLayout = itemView.findViewById(R.id.sub_items_layout);
            } else {
                selectButton = null;
                progressView = null;
                actionSwitch = null;
                subItemsLayout = null;
            }

            Context context = itemView.getContext();
            Drawable drawable;
            switch (mode) {
                case MODE_STREAMING:
                default:
                    drawable = ContextCompat.getDrawable(context, R.drawable.section_selector_streaming);
                    break;

                case MODE_DOWNLOADS:
                    drawable = ContextCompat.getDrawable(context, R.drawable.section_selector_download);
                    break;

                case MODE_DOCUMENTS:
                    drawable = ContextCompat.getDrawable(context, R.drawable.section_selector_data);
                    break;

                case MODE_SUB_NOTES:
                    drawable = ContextCompat.getDrawable(context, R.drawable.section_selector_sub_note);
                    break;
            }
            ViewCompat.setBackground((CardView) itemView, drawable);
        }

        /**
         * sItem is the adapter's own SelectedItem for this row, so checkbox handlers write
         * straight into shared state that survives recycling.
         */
        private SectionListItem sData;
        private SelectedItem sItem;
        /**
         * Cleared around programmatic setChecked calls, so the handler skips its cascades while
         * still reaching onSelectClicked for the row box.
         */
        private boolean fromUser = true;
        /**
         * Reused per-file sub-rows, grown or shrunk on each document bind to match the file count.
         */
        private final List<DocumentStub> subItems = new ArrayList<>();

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            switch (button.getId()) {
                // A per-file box writes its flag, keeping files on disk true, then checks the row
                // box only when all flags are true. Example: flags [true, false, true] with the
                // middle one checked become all true. The row box is then set with fromUser false,
                // so it skips the cascade but still reports through onSelectClicked.
                case R.id.file_select_button:
                    if (fromUser) {
                        int position = (int) button.getTag(R.id.POSITION);
                        SectionFile shared = sData.Files.get(position);
                        sItem.subItems.set(position, checked || shared.offlineFileExists());
                        boolean allChecked = true;
                        for (boolean enabled : sItem.subItems) allChecked = allChecked & enabled;
                        if (allChecked != selectButton.isChecked()) {
                            fromUser = false;
                            selectButton.setChecked(allChecked);
                            fromUser = true;
                        }
                    }
                    break;
                case R.id.select_button:
                    // A row box pushes its state to every file box with their listeners detached,
                    // so the per-file branch does not run again for each file. Files on disk stay
                    // checked. The adapter is informed even for programmatic changes.
                    if (fromUser) {
                        for (int position = 0; position < subItems.size(); position++) {
                            DocumentStub stub = subItems.get(position);
                            SectionFile shared = sData.Files.get(position);
                            boolean enabled = checked || shared.offlineFileExists();
                            sItem.subItems.set(position, enabled);
                            stub.selectButton.setOnCheckedChangeListener(null);
                            stub.selectButton.setChecked(enabled);
                            stub.selectButton.setOnCheckedChangeListener(this);
                        }
                    }
                    callback.onSelectClicked(getAdapterPosition(), checked, fromUser);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            switch (mode) {
                case MODE_STREAMING:
                    callback.onStreamClicked(getAdapterPosition());
                    break;
                case MODE_DOWNLOADS:
                    // In downloads mode, a plain row tap does nothing while the start/pause switch
                    // is shown. In multi-select it toggles an enabled checkbox; otherwise it acts
                    // like the action button.
                    switch (v.getId()) {
                        case R.id.action_control:
                            callback.onEnqueueDequeClicked(getAdapterPosition());
                            break;
                        case R.id.action_switch:
                            callback.onStartPauseClicked(getAdapterPosition());
                            break;
                        default:
                            if (actionSwitch.getVisibility() == View.VISIBLE) return;
                            if (selectButton.getVisibility() == View.VISIBLE) {
                                if (selectButton.isEnabled()) selectButton.performClick();
                            } else {
                                callback.onEnqueueDequeClicked(getAdapterPosition());
                            }
                            break;
                    }

                    break;
                case MODE_DOCUMENTS:
                    // In multi-select the row tap toggles the checkbox; otherwise -1 asks the
                    // adapter to download every missing file of the row.
                    if (selectButton.getVisibility() == View.VISIBLE) {
                        if (selectButton.isEnabled()) selectButton.performClick();
                    } else {
                        callback.onDocumentItemClicked(getAdapterPosition(), -1);
                    }
                    break;
                case MODE_SUB_NOTES:
                    callback.onSubNoteItemClicked(getAdapterPosition());
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Only streaming rows and the documents action button consume long-press; downloads
            // and sub-note rows return false.
            switch (mode) {
                case MODE_STREAMING:
                    return callback.onStreamLongClicked(getAdapterPosition());
                case MODE_DOWNLOADS:
                    break;
                case MODE_DOCUMENTS:
                    switch (v.getId()) {
                        case R.id.action_control:
                            return callback.onDocumentItemLongClicked(v.getContext(), getAdapterPosition(), -1);
                    }
                    break;
                case MODE_SUB_NOTES:
                    break;
            }
            return false;
        }

        void onBindStreaming() {
            if (sData.downloadStatus == 7) {
                actionControl.setImageResource(R.drawable.play_icon_btn);
            } else {
                actionControl.setImageResource(R.drawable.streaming_play_btn);
            }
            // INVISIBLE rather than GONE keeps the button's space, so titles line up whether or
            // not the section has a URL.
            actionControl.setVisibility(StringUtils.isNotBlank(sData.getSecUrl()) ? View.VISIBLE : View.INVISIBLE);
            titleView.setText(sData.SecName);
            String descriptionFormat = "%d강 ｜ %d%% ｜ %d분/%d분 ｜ %s";
            long visited = P.sectionList(sData.userId, sData.CrsCode).getVideoPlayedDate(sData.SecNo);
            String description;
            // A stored played timestamp of zero or less is shown as "-".
            if (visited > 0) {
                description = String.format(Locale.KOREAN, descriptionFormat, sData.SecNo,
                        sData.getStudyProgressPercent(), sData.SecStudyTime, sData.SecTime,
                        dateTimeFormat.format(new Date(visited)));
            } else {
                description = String.format(Locale.KOREAN, descriptionFormat, sData.SecNo,
                        sData.getStudyProgressPercent(), sData.SecStudyTime, sData.SecTime, "-");
            }
            descriptionView.setText(HtmlUtils.fromHtml(description));
        }

        void onBindDownloads(boolean multi) {
            boolean selected = sItem.item;
            // Holders are recycled, so leftovers from a completion animation on another row must
            // be undone before binding.
            animationCancelCallbacks();

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
            // Multi-select removes the title margin and shows the box. Otherwise the title takes
            // the box's left margin, which needs the title in a ConstraintLayout and the box in a
            // FrameLayout. setChecked fires onCheckedChanged when the state changes, which reaches
            // onSelectClicked.
            if (multi) {
                layoutParams.leftMargin = 0;
                selectButton.setVisibility(View.VISIBLE);
                selectButton.setChecked(selected);
                selectButton.setEnabled(sData.downloadAble());
            } else {
                layoutParams.leftMargin = ((FrameLayout.LayoutParams) selectButton.getLayoutParams()).leftMargin;
                selectButton.setVisibility(View.GONE);
            }

            actionControl.setImageResource(R.drawable.download_icon_btn);
            actionControl.setVisibility(StringUtils.isNotBlank(sData.getSecUrl()) ? View.VISIBLE : View.INVISIBLE);
            Date played = null;
            switch (sData.downloadStatus) {
                case 1:
                    actionControl.setImageResource(R.drawable.delete_icon_btn);
                    actionSwitch.setVisibility(View.GONE);
                    progressView.setText("다운로드 대기");
                    progressView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    if (App.videoQueue().isDownloading()) {
                        actionSwitch.setVisibility(View.GONE);
                    } else {
                        actionSwitch.setImageResource(R.drawable.continuation_play_btn);
                        actionSwitch.setVisibility(View.VISIBLE);
                    }
                    actionControl.setImageResource(R.drawable.delete_icon_btn);
                    progressView.setText("다운로드 대기");
                    progressView.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    actionControl.setImageResource(R.drawable.download_icon_btn);
                    actionControl.setVisibility(View.VISIBLE);
                    actionSwitch.setImageResource(R.drawable.delete_icon_btn);
                    actionSwitch.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    break;
                case 4:
                    String msg;
                    // A progressMax of 0 guards the division below. Example: progressValue 350 of
                    // progressMax 1000 gives (350 * 100) / 1000 = 35%, truncated by integer
                    // division.
                    boolean indeterminate = sData.progressMax == 0;
                    if (indeterminate) {
                        msg = "다운로드 대기";
                    } else {
                        int progressPercent = ((sData.progressValue * 100) / sData.progressMax);
                        msg = String.format(Locale.KOREAN, "다운로드(%d%%)", progressPercent);
                    }
                    progressView.setText(msg);
                    actionSwitch.setVisibility(View.VISIBLE);
                    if (App.videoQueue().isDownloading()) {
                        actionSwitch.setImageResource(R.drawable.stop_icon_btn);
                    } else {
                        actionSwitch.setImageResource(R.drawable.continuation_play_btn);
                    }
                    actionControl.setImageResource(R.drawable.delete_icon_btn);
                    progressView.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    // just finished: show the completion once, then treat as downloaded
                    sData.downloadStatus = 7;
                    actionSwitch.setVisibility(View.GONE);
                    actionControl.setImageResource(R.drawable.play_icon_btn);
                    progressView.setText("다운로드완료");
                    progressView.setVisibility(View.VISIBLE);
                    animateOnComplete();
                    long playDate = P.sectionList(sData.userId, sData.CrsCode).getVideoDownloadDate(sData.SecNo);
                    if (playDate > 0) played = new Date(playDate);
                    break;
                default:
                    actionSwitch.setVisibility(View.GONE);
                    actionControl.setImageResource(R.drawable.download_icon_btn);
                    progressView.setVisibility(View.GONE);
                    break;
                case 7:
                    actionSwitch.setVisibility(View.GONE);
                    actionControl.setImageResource(R.drawable.play_icon_btn);
                    progressView.setVisibility(View.GONE);
                    long download = P.sectionList(sData.userId, sData.CrsCode).getVideoDownloadDate(sData.SecNo);
                    if (download > 0) played = new Date(download);
                    break;
            }
            titleView.setText(sData.SecName);
            String description;
            // played is non-null only for statuses 6 and 7 with a stored download timestamp above
            // zero. With a network, study time is left out of the description.
            if (played == null) {
                String descriptionFormat = "%d강 ｜ %d%% ｜ %d분 ｜ 미다운 ｜ %s";
                description = String.format(Locale.KOREAN, descriptionFormat, sData.SecNo,
                        sData.getStudyProgressPercent(), sData.SecTime, "-");
            } else {
                if (App.hasNetwork()) {
                    String descriptionFormat = "%d강 ｜ %d%% ｜ %d분 ｜ <font color=\"#ff6600\">다운완료</font> ｜ %s";
                    description = String.format(Locale.KOREAN, descriptionFormat, sData.SecNo,
                            sData.getStudyProgressPercent(), sData.SecTime, dateTimeFormat.format(played));
                } else {
                    String descriptionFormat = "%d강 ｜ %d%% ｜ %d분/%d분 ｜ <font color=\"#ff6600\">다운완료</font> ｜ %s";
                    description = String.format(Locale.KOREAN, descriptionFormat, sData.SecNo,
                            sData.getStudyProgressPercent(), sData.SecStudyTime, sData.SecTime, dateTimeFormat.format(played));
                }
            }
            descriptionView.setText(HtmlUtils.fromHtml(description));
        }

        /**
         * In multi-select the row box is disabled and shown checked when
         * sData.offlineFilesExists() is true. fromUser is false while setting it, so the file
         * boxes are not overwritten. The listener is removed outside multi-select, so the hidden
         * box cannot fire.
         */
        void onBindDocuments(boolean multi) {
            boolean selected = sItem.item;

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
            Date downloadDate = null;
            if (multi) {
                layoutParams.leftMargin = 0;
                boolean offlineFilesExists = sData.offlineFilesExists();
                selectButton.setEnabled(!offlineFilesExists);
                selectButton.setVisibility(View.VISIBLE);
                selectButton.setOnCheckedChangeListener(this);
                fromUser = false;
                selectButton.setChecked(selected || offlineFilesExists);
                fromUser = true;
            } else {
                layoutParams.leftMargin = ((FrameLayout.LayoutParams) selectButton.getLayoutParams()).leftMargin;
                selectButton.setVisibility(View.GONE);
                selectButton.setOnCheckedChangeListener(null);
            }
            int count = sData.Files.size();
            // Each new stub captures its fixed file index. A tap toggles its box when visible,
            // otherwise opens or downloads that file; a long-press deletes it. Surplus stubs are
            // removed from the end.
            while (subItems.size() < count) {
                DocumentStub stub = new DocumentStub(subItemsLayout);
                final int position = subItems.size();
                stub.selectButton.setTag(R.id.POSITION, position);
                stub.layout.setOnClickListener(v -> {
                    if (stub.selectButton.getVisibility() == View.VISIBLE) {
                        stub.selectButton.performClick();
                    } else {
                        callback.onDocumentItemClicked(getAdapterPosition(), position);
                    }
                });
                stub.layout.setOnLongClickListener(v -> callback.onDocumentItemLongClicked(v.getContext(), getAdapterPosition(), position));
                subItemsLayout.addView(stub.layout);
                subItems.add(stub);
            }
            while (subItems.size() > count) {
                DocumentStub stub = subItems.remove(subItems.size() - 1);
                subItemsLayout.removeView(stub.layout);
            }

            int visibility = multi ? View.VISIBLE : View.GONE;
            boolean offlineFiles = false;
            for (int i = 0; i < subItems.size(); i++) {
                DocumentStub stub = subItems.get(i);
                SectionFile shared = sData.Files.get(i);
                offlineFiles |= shared.offlineFileExists();
                boolean online = !shared.offlineFileExists();
                // Files on disk get a disabled, always-checked box, and in multi-select their
                // sub-row is disabled too. The listener is detached while setting so binding
                // writes nothing back into sItem. The size check covers a selection entry with
                // fewer flags than files.
                boolean selectState = (!multi || online);
                stub.layout.setEnabled(selectState);
                stub.selectButton.setEnabled(online);
                stub.selectButton.setVisibility(visibility);
                stub.selectButton.setOnCheckedChangeListener(null);
                boolean checked = (sItem.subItems.size() > i && sItem.subItems.get(i)) || shared.offlineFileExists();
                stub.selectButton.setChecked(checked);
                stub.selectButton.setOnCheckedChangeListener(this);
                String title = multi ? "" : "<b>·</b>  ";
                final String fileTitleFormat = "<font color=\"#59d9be\">%s</font>";
                // Files on disk get their name in a coloured font; outside multi-select a bold
                // bullet goes before each name.
                title = online ? title + shared.name : title + String.format(Locale.KOREAN, fileTitleFormat, shared.name);
                stub.titleView.setText(HtmlUtils.fromHtml(title));
            }

            actionControl.setImageResource(R.drawable.lecture_data_icon_btn);
            titleView.setText(sData.SecName);
            // The document download date is looked up only when at least one file is on disk;
            // otherwise the row shows the undownloaded description.
            if (offlineFiles) {
                long downloaded = P.sectionList("mltests", sData.CrsCode).getDocumentDownloadDate(sData.SecNo);
                if (downloaded > 0) downloadDate = new Date(downloaded);
            }
            String description;
            if (downloadDate == null) {
                String descriptionFormat = "%d강 ｜ 미다운 ｜ %s";
                description = String.format(Locale.KOREAN, descriptionFormat, sData.SecNo, "-");
            } else {
                final String descriptionFormat = "%d강 ｜ <font color=\"#59d9be\">다운완료</font> ｜ %s";
                description = String.format(Locale.KOREAN, descriptionFormat, sData.SecNo, dateTimeFormat.format(downloadDate));
            }
            descriptionView.setText(HtmlUtils.fromHtml(description));
        }

        void onBindSubNotes() {
            actionControl.setImageResource(R.drawable.sub_note_icon_btn);
            titleView.setText(sData.SecName);
            String description;
            if (!sData.subNoteAvailable()) {
                String descriptionFormat = "%d강 ｜ 미작성 ｜ %s";
                description = String.format(Locale.KOREAN, descriptionFormat, sData.SecNo, "-");
            } else {
                // Each "." in the written time becomes "/" for display; a blank time shows as an
                // empty string.
                String wroteTime = StringUtils.isBlank(sData.SubnoteWroteTime) ? "" : sData.SubnoteWroteTime.replace(".", "/");
                String descriptionFormat = "%d강 ｜ <font color=\"#88c7f3\">작성완료</font> ｜ %s";
                description = String.format(Locale.KOREAN, descriptionFormat, sData.SecNo, wroteTime);
            }
            descriptionView.setText(HtmlUtils.fromHtml(description));
        }

        /**
         * Stores the row's model and selection before dispatching, since every bind routine and
         * checkbox handler reads these fields; an unknown mode binds nothing.
         */
        void onBind(SectionListItem sData, SelectedItem sItem, boolean multi) {
            this.sData = sData;
            this.sItem = sItem;
            switch (mode) {
                case MODE_STREAMING:
                    onBindStreaming();
                    break;
                case MODE_DOWNLOADS:
                    onBindDownloads(multi);
                    break;
                case MODE_DOCUMENTS:
                    onBindDocuments(multi);
                    break;
                case MODE_SUB_NOTES:
                    onBindSubNotes();
                    break;
            }
        }

        /**
         * Undoes what animateOnComplete leaves behind: the progress background tint, plus the view
         * animation on older platforms or the dimmed text alpha on newer ones.
         */
        private void animationCancelCallbacks() {
            progressView.setBackgroundResource(R.color.download_progress_background);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                progressView.clearAnimation();
            } else {
                titleView.setAlpha(1f);
                descriptionView.setAlpha(1f);
            }
        }

        private void animateOnComplete() {
            // 0x40 << 24 is 0x40000000, forcing that bit on in the alpha byte. The other bits come
            // from ANDing orange with the progress background colour, so only bits set in both
            // colours survive.
            int color = 0x40 << 24;
            color |= ContextCompat.getColor(progressView.getContext(), R.color.orange)
                    & ResUtils.getColor(R.color.download_progress_background);
            progressView.setBackgroundColor(color);

            // Below Lollipop the progress label fades in over 500 ms, then fades out over 1000 ms
            // to GONE. Otherwise the text is dimmed to 0.1 and the row held pressed for 2000 ms,
            // then the label is hidden and the alpha restored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AnimationUtils.fadeIn(progressView, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AnimationUtils.fadeOut(progressView, 1000, View.GONE);
                    }
                });
            } else {
                itemView.post(() -> {
                    titleView.setAlpha(0.1f);
                    descriptionView.setAlpha(0.1f);
                    itemView.setPressed(true);
                    itemView.postDelayed(() -> {
                        progressView.setVisibility(View.GONE);
                        itemView.setPressed(false);
                        titleView.setAlpha(1f);
                        descriptionView.setAlpha(1f);
                    }, 2000);
                });
            }
        }
    }

    /**
     * Reports the current allSelected value to the select-all listener, if one is set; with no
     * listener it does nothing.
     */
    private void raiseOnSelectionChanged() {
        if (selectAllListener != null) {
            selectAllListener.onSelectChanged(allSelected);
        }
    }

    private UiSelectAll selectAllListener = null;

    public void setSelectAllListener(UiSelectAll selectAllListener) {
        this.selectAllListener = selectAllListener;
    }

    /**
     * One inflated sub-row per document file, not attached at inflate time; onBindDocuments adds
     * it to the row's sub-item layout. Its box starts GONE until the bind sets visibility for the
     * mode.
     */
    private static class DocumentStub {

        private final LinearLayout layout;
        private final CompoundButton selectButton;
        private final TextView titleView;

        DocumentStub(ViewGroup parent) {
            Context ctx = parent.getContext();
            layout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.section_document_item_stub, parent, false);
            selectButton = layout.findViewById(R.id.file_select_button);
            ViewDimension.setSize(selectButton, 60, 60);
            selectButton.setVisibility(View.GONE);
            titleView = layout.findViewById(R.id.file_title);
        }

    }

}
