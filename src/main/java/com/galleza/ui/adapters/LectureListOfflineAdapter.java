/*
 * Shows every item of mAllItems unfiltered, using a holder whose left button always reads play.
 * notifyDataChanged copies the full list into mItems and refreshes the RecyclerView, and nothing
 * appears until it is called.
 */
package com.galleza.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galleza.R;
import com.galleza.data.LectureListItem;

import java.util.List;

/**
 * path: com.galleza.ui.adapters
 */
public class LectureListOfflineAdapter extends LectureListAdapter {

    public LectureListOfflineAdapter(List<LectureListItem> allItems) {
        super(allItems);
    }

    @Override
    public LectureListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lecture_item, parent, false);
        // Creates this subclass's holder so that its bind override is the one used.
        return new ViewHolder(view);
    }

    public void notifyDataChanged() {
        mItems.clear();
        mItems.addAll(mAllItems);
        notifyDataSetChanged();
    }

    static class ViewHolder extends LectureListAdapter.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        void bind(LectureListItem item, Callback callback) {
            super.bind(item, callback);
            // Replaces the network-dependent label that super.bind just set.
            leftButton.setText(R.string.action_lectures_play);
        }
    }
}
