/*
 * Shows a lecture's downloaded sections. Each row shows a title, a progress/download summary, and
 * either a delete button or a selection checkbox. Selection state lives in a caller-supplied list
 * of SelectedItem entries kept parallel by index to sectionListItems; updateSelectedItems
 * reconciles its size. After the sections change, callers use notifyDataChanged rather than
 * notifyDataSetChanged. Holders report through a private Callback that bounds-checks positions,
 * updates selection and the all-selected flag, and forwards play, delete and debug long-press to
 * the listener. onSelectModeChanged and onSelectChanged only change state and take effect when the
 * caller next refreshes.
 */
package com.galleza.ui.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.storage.pref.P;
import com.galleza.ui.fragments.UiSelectAll;
import com.galleza.utils.DateUtils;
import com.galleza.utils.HtmlUtils;
import com.galleza.utils.ViewDimension;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SectionListOfflineAdapter extends RecyclerView.Adapter<SectionListOfflineAdapter.ViewHolder> {
    /**
     * One shared formatter for the download date shown in every row's description.
     */
    private static DateFormat dateTimeFormat = DateUtils.getAppDateFormat();
    private final LectureListItem lectureListItem;
    private SectionListItems sectionListItems;
    /**
     * Entry i holds the selection of section i; the list object belongs to the caller and is
     * mutated here.
     */
    private List<SelectedItem> selectedItems;
    /**
     * Passed to each holder as its downloadList flag: true shows checkboxes, false shows delete
     * buttons.
     */
    private boolean multiSelectMode = false;
    private boolean allSelected = false;
    private SectionListsOfflineAdapterListener mListener;
    private ViewHolder.Callback callback = new ViewHolder.Callback() {
        @Override
        public void onSelectClicked(int position, boolean isChecked, boolean fromUser) {
            // Holders may report a position outside the list, e.g. NO_POSITION (-1) during layout
            // changes; such events are dropped.
            if (invalidPosition(position)) {
                return;
            }
            SelectedItem selectedItem = selectedItems.get(position);
            selectedItem.item = isChecked;

            // Checking a row sets allSelected and notifies only when every entry is now selected;
            // e.g. checking the third of three with two already checked notifies, but with others
            // unchecked it returns early without notifying. Unchecking always clears allSelected
            // and notifies.
            if (isChecked) {
                // Select All if everything's selected
                for (SelectedItem item : selectedItems) {
                    if (!item.item) {
                        return;
                    }
                }
                allSelected = true;
            } else {
                allSelected = false;
            }
            raiseOnSelectionChanged();
        }

        @Override
        public void onPlayClicked(int position) {
            if (invalidPosition(position)) {
                return;
            }

            SectionListItem item = sectionListItems.get(position);
            // Uses the section's own lectureListItem, not the adapter's lectureListItem field.
            LectureListItem listItem = item.lectureListItem;
            mListener.onPlayClicked(listItem, item);
        }

        @Override
        public void onDeleteClicked(int position) {
            if (invalidPosition(position)) {
                return;
            }
            SectionListItem item = sectionListItems.get(position);
            mListener.onDeleteClicked(item);
        }

        @Override
        public void onLongClicked(int position) {
            // Long presses are forwarded only in debuggable builds; holders also register the
            // long-click listener only then.
            if (App.debuggable) {
                if (invalidPosition(position)) {
                    return;
                }
                SectionListItem item = sectionListItems.get(position);
                mListener.onLongClicked(item);
            }
        }
    };
    private UiSelectAll selectAllListener = null;

    public SectionListOfflineAdapter(SectionListsOfflineAdapterListener listener, LectureListItem listItem,
                                     SectionListItems sectionListItems, List<SelectedItem> selectedItems) {
        mListener = listener;
        lectureListItem = listItem;
        this.sectionListItems = sectionListItems;
        this.selectedItems = selectedItems;
        updateSelectedItems();
    }

    public void notifyDataChanged() {
        updateSelectedItems();
        notifyDataSetChanged();
    }

    /**
     * A size mismatch discards all selection, then padding refills it; e.g. 5 sections and 4
     * entries become 5 unselected entries. Equal sizes keep existing selections even if the
     * sections themselves changed.
     */
    private void updateSelectedItems() {
        if (selectedItems.size() != sectionListItems.size()) {
            selectedItems.clear();
        }
        updateVideoSelectedItems();
    }

    private void updateVideoSelectedItems() {
        // Adds unselected entries until the list matches the section count; after the step above
        // this adds entries only to an empty list.
        for (int i = 0; i < sectionListItems.size(); i++) {
            if (i >= selectedItems.size()) {
                selectedItems.add(new SelectedItem(false));
            }
        }
    }

    /**
     * Sets every entry to the given value without notifying, so the caller must refresh the list
     * to update checkboxes.
     */
    public void onSelectChanged(boolean selected) {
        allSelected = selected;
        onVideoSelectChanged();
    }

    private void onVideoSelectChanged() {
        for (int i = 0; i < selectedItems.size(); i++) {
            selectedItems.get(i).item = allSelected;
        }
    }

    public void onSelectModeChanged(boolean selected) {
        multiSelectMode = selected;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.section_download_item, parent, false);
        return new ViewHolder(v, callback);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (invalidPosition(position)) {
            return;
        }
        // Passes the current mode, so a mode change shows up only on the next bind.
        holder.onBind(sectionListItems.get(position), selectedItems.get(position), multiSelectMode);
    }

    private boolean invalidPosition(int position) {
        return position < 0 || position >= sectionListItems.size();
    }

    @Override
    public int getItemCount() {
        return sectionListItems.size();
    }

    private void raiseOnSelectionChanged() {
        if (selectAllListener != null) {
            selectAllListener.onSelectChanged(allSelected);
        }
    }

    /**
     * The listener is told of allSelected changes made from row checkboxes, not of changes made
     * through onSelectChanged.
     */
    public void setSelectAllListener(UiSelectAll listener) {
        selectAllListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder
            implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
            View.OnLongClickListener {
        private final Callback callback;
        private final TextView titleView;
        private final TextView descriptionView;
        private final ImageButton actionControl;
        private final CompoundButton selectButton;
        private final TextView progressView;
        private final ImageButton actionSwitch;
        /**
         * Cleared around programmatic setChecked calls so the resulting onCheckedChanged is
         * reported as not user-initiated and does not re-enter the file-selection logic.
         */
        private boolean fromUser = true;
        private SectionListItem sData;
        private SelectedItem sItem;

        ViewHolder(View itemView, Callback callback) {
            super(itemView);
            this.callback = callback;
            itemView.setOnClickListener(this);
            // Long press is wired only in debuggable builds, matching the debug-only handling in
            // onLongClick.
            if (App.debuggable) {
                itemView.setOnLongClickListener(this);
            }

            ViewDimension.setMinimumHeight(itemView, 230);

            titleView = itemView.findViewById(R.id.section_title);
            ViewDimension.setTextStyle(titleView, 48);
            descriptionView = itemView.findViewById(R.id.section_description);
            ViewDimension.setTextStyle(descriptionView, 38);

            actionControl = itemView.findViewById(R.id.action_control);
            ViewDimension.setSize(actionControl, 116, 116);
            actionControl.setOnClickListener(this);

            selectButton = itemView.findViewById(R.id.select_button);
            selectButton.setOnCheckedChangeListener(this);
            ViewDimension.setSize(selectButton, 70, 70);

            progressView = itemView.findViewById(R.id.progress);
            ViewDimension.setTextStyle(progressView, 54);

            actionSwitch = itemView.findViewById(R.id.action_switch);
            ViewDimension.setSize(actionSwitch, 116, 116);
            actionSwitch.setOnClickListener(this);

            Drawable background = ContextCompat.getDrawable(itemView.getContext(),
                    R.drawable.section_selector_data);
            // Assumes the inflated root is a CardView.
            ViewCompat.setBackground((CardView) itemView, background);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.select_button:
                    callback.onSelectClicked(getAdapterPosition(), isChecked, fromUser);
                    break;
                // A file checkbox stores its index in the POSITION tag, which must hold an
                // Integer. After updating that file's flag, the section checkbox is synced to
                // whether all files are selected. For example, flags true, true, false leave it
                // unchecked.
                case R.id.file_select_button:
                    if (fromUser) {
                        int pos = (int) buttonView.getTag(R.id.POSITION);
                        sItem.subItems.set(pos, isChecked);

                        // Select video if all files are selected
                        boolean allSelected = true;
                        for (boolean fSelected : sItem.subItems) {
                            allSelected &= fSelected;
                        }
                        if (allSelected != selectButton.isChecked()) {
                            // setChecked re-enters onCheckedChanged for the section checkbox,
                            // which then reaches onSelectClicked with fromUser false.
                            fromUser = false;
                            selectButton.setChecked(allSelected);
                            fromUser = true;
                        }
                    }
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Both buttons delete the section.
                case R.id.action_switch:
                    callback.onDeleteClicked(getAdapterPosition());
                    break;
                case R.id.action_control:
                    callback.onDeleteClicked(getAdapterPosition());
                    break;
                default:
                    // A row click is ignored while actionSwitch is visible. In selection mode it
                    // toggles the checkbox unless the checkbox is disabled. Otherwise it plays the
                    // section.
                    if (actionSwitch.getVisibility() == View.VISIBLE) {
                        break;
                    }
                    if (selectButton.getVisibility() == View.VISIBLE) {
                        // Change item check status
                        if (!selectButton.isEnabled()) {
                            break;
                        }
                        // performClick toggles the checkbox, which fires onCheckedChanged and so
                        // onSelectClicked.
                        selectButton.performClick();
                    } else {
                        callback.onPlayClicked(getAdapterPosition());
                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true only when the press was forwarded, so non-debug builds leave it
            // unconsumed.
            boolean processed = false;
            if (App.debuggable) {
                callback.onLongClicked(getAdapterPosition());
                processed = true;
            }
            return processed;
        }

        /**
         * downloadList true gives the selection layout: checkbox shown with the stored selection,
         * title margin 0, delete hidden. false hides the checkbox, moves the title right by the
         * checkbox's left margin and shows delete.
         */
        void onBindDownloads(boolean downloadList) {
            boolean selected = sItem.item;

            ConstraintLayout.LayoutParams lp =
                    (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
            if (downloadList) {
                lp.leftMargin = 0;
                selectButton.setVisibility(View.VISIBLE);
                // When the value differs, setChecked fires onCheckedChanged, which writes the same
                // state back through onSelectClicked.
                selectButton.setChecked(selected);
                actionControl.setVisibility(View.GONE);
            } else {
                FrameLayout.LayoutParams fp =
                        (FrameLayout.LayoutParams) selectButton.getLayoutParams();
                lp.leftMargin = fp.leftMargin;
                selectButton.setVisibility(View.GONE);
                actionControl.setVisibility(View.VISIBLE);
            }

            actionControl.setImageResource(R.drawable.delete_icon_btn);
            actionSwitch.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);

            titleView.setText(sData.SecName);

            // Download time stored per user and course, looked up by section number; zero or less
            // is treated as not downloaded.
            long downloadDate = P.sectionList(sData.userId, sData.CrsCode)
                    .getVideoDownloadDate(sData.SecNo);
            String desc;
            // Both formats list section number, study percent and studied/total minutes, followed
            // by a download status. The downloaded form colors the status and appends the
            // formatted date, while the other form ends with a dash.
            if (downloadDate <= 0) {
                desc = String.format(Locale.KOREAN,
                        "%d강 ｜ %d%% ｜ %d분/%d분 ｜ 미다운 ｜ -",
                        sData.SecNo,
                        sData.getStudyProgressPercent(),
                        sData.SecStudyTime,
                        sData.SecTime
                );
            } else {
                desc = String.format(Locale.KOREAN,
                        "%d강 ｜ %d%% ｜ %d분/%d분 ｜ " +
                                "<font color=\"#ff6600\">다운완료</font>" +
                                " ｜ %s",
                        sData.SecNo,
                        sData.getStudyProgressPercent(),
                        sData.SecStudyTime,
                        sData.SecTime,
                        dateTimeFormat.format(new Date(downloadDate))
                );
            }

            // Parsed as HTML so the font color tag in the downloaded form takes effect.
            descriptionView.setText(HtmlUtils.fromHtml(desc));
        }

        /**
         * Both fields must be set before onBindDownloads, which reads them.
         */
        void onBind(SectionListItem sData, SelectedItem selectedItem, boolean download) {
            this.sData = sData;
            this.sItem = selectedItem;
            onBindDownloads(download);
        }

        private interface Callback {
            void onSelectClicked(int position, boolean isChecked, boolean fromUser);

            void onPlayClicked(int position);

            void onDeleteClicked(int position);

            void onLongClicked(int position);
        }
    }

}
