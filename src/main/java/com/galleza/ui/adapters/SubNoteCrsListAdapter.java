/*
 * Shows a list of course items, each with a professor image, a course name and a write time, and
 * reports taps back through a Callback. The adapter keeps the caller's list and its callback.
 * onBindViewHolder hands both to the holder's bind, which stores them so that a later click can
 * report the adapter position and the bound item. A callback set after binding reaches a holder
 * only when that holder is next bound.
 */
package com.galleza.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.data.SubNoteCrsListItem;
import com.galleza.utils.ViewDimension;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class SubNoteCrsListAdapter extends RecyclerView.Adapter<SubNoteCrsListAdapter.ViewHolder> {

    public interface Callback {
        void onLectureOpen(int position, SubNoteCrsListItem subNoteCrsListItem);
    }

    /**
     * Read at each bind, not when a holder is created, so it stays null until setCallback is
     * called. While it is null, clicks are ignored.
     */
    protected Callback callback;
    /**
     * The caller's list is kept by reference, so changes made to it later need a notify call
     * before the view reflects them.
     */
    protected List<SubNoteCrsListItem> mItems;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public SubNoteCrsListAdapter(List<SubNoteCrsListItem> items) {
        mItems = items;
    }

    @Override
    public SubNoteCrsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sub_note_crs_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SubNoteCrsListItem subNoteCrsListItem = mItems.get(position);
        holder.bind(subNoteCrsListItem, callback);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SubNoteCrsListItem subNoteCrsListItem;
        private Callback callback;
        private ImageView professorView;
        private TextView titleView;
        private TextView writeTime;

        /**
         * The root view and the layout_wrapper child both route clicks to the same handler, so a
         * tap on either one opens the lecture.
         */
        ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            v.findViewById(R.id.layout_wrapper).setOnClickListener(this);

            TextView subNoteWriteTimeTitle = v.findViewById(R.id.write_time_title);
            ViewDimension.setTextStyle(subNoteWriteTimeTitle, 40);
            writeTime = v.findViewById(R.id.write_time);
            ViewDimension.setTextStyle(writeTime, 40);

            professorView = v.findViewById(R.id.prof_image);
            ViewDimension.setSize(professorView, 275, 300);
            titleView = v.findViewById(R.id.lecture_title);
            ViewDimension.setTextStyle(titleView, 50);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION (-1) while the holder is being removed or a
            // layout is pending, so clicks made then are dropped.
            int position = getAdapterPosition();
            if (position >= 0 && callback != null) {
                callback.onLectureOpen(position, subNoteCrsListItem);
            }
        }

        void bind(SubNoteCrsListItem subNoteCrsListItem, Callback callback) {
            this.subNoteCrsListItem = subNoteCrsListItem;
            this.callback = callback;

            // A null or missing file loads the bundled placeholder directly. An existing file that
            // fails to load also shows the placeholder, through error().
            File imageFile = subNoteCrsListItem.getProfImageFile();
            if (imageFile != null && imageFile.exists()) {
                Picasso.with(professorView.getContext()).load(imageFile).error(R.drawable.prof_noimg).into(professorView);
            } else {
                Picasso.with(professorView.getContext()).load(R.drawable.prof_noimg).into(professorView);
            }
            titleView.setText(subNoteCrsListItem.CrsName);
            writeTime.setText(subNoteCrsListItem.WriteTime);
        }
    }
}
