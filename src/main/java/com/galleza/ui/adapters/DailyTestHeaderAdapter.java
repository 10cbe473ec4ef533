/*
 * Wraps a base RecyclerView adapter and inserts header rows into its list at the positions given
 * by Section objects. Positions are translated both ways: a base item's position in the combined
 * list is its own position plus the number of sections starting at or before it. A data observer
 * on the base adapter turns its change events into changes at the translated positions. Base view
 * types are shifted by one so that type 0 stays free for headers. When the base adapter is empty,
 * the whole combined list, headers included, reports zero rows.
 */
package com.galleza.ui.adapters;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.utils.ViewDimension;

import java.util.Arrays;

public class DailyTestHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Reserved for header rows. Base view types are stored one higher in getItemViewType and
     * lowered again in onCreateViewHolder, so a base type of 0 cannot clash with this one.
     */
    private final static int SECTION_TYPE = 0;

    /**
     * Starts true and is reset by every observer callback to whether the base adapter has any
     * items; while false, getItemCount returns 0 even if sections are set.
     */
    private boolean mValid = true;
    /**
     * Keyed by sectionedPosition, the header's row in the combined list. setSections appends keys
     * in ascending order, so scanning by index visits headers from top to bottom.
     */
    private SparseArray<Section> mSections = new SparseArray<>();
    private RecyclerView.Adapter mBaseAdapter;

    public DailyTestHeaderAdapter(RecyclerView.Adapter mBaseAdapter) {
        this.mBaseAdapter = mBaseAdapter;
        this.mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // Both ends are translated separately because headers inside the range widen it.
                // With sections at base 0 and 3 (rows 0 and 4), a change to base 2..3 gives start
                // 3 and end 5, so three rows, header included, are notified.
                int start = positionToSectionedPosition(positionStart);
                notifyItemRangeChanged(start, positionToSectionedPosition(positionStart + itemCount - 1) - start + 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyItemRangeInserted(positionToSectionedPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyItemRangeRemoved(positionToSectionedPosition(positionStart), itemCount);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_test_header_item, parent, false);
            return new HeaderViewHolder(view, R.id.title);
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((HeaderViewHolder) sectionViewHolder).title.setText(mSections.get(position).getTitle());
        } else {
            mBaseAdapter.onBindViewHolder(sectionViewHolder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    public void setSections(Section[] sections) {
        mSections.clear();

        // Sorts the caller's array in place by firstPosition so offsets build up from the top.
        // Equal firstPositions keep their array order because object sorts are stable.
        Arrays.sort(sections, (o, o1) -> (o.firstPosition == o1.firstPosition)
                ? 0
                : ((o.firstPosition < o1.firstPosition) ? -1 : 1));

        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            // Each earlier header pushes later rows down by one. Sections at base 0 and 3 get rows
            // 0 and 4, and two sections both at 0 get rows 0 and 1.
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * Counts the sections whose firstPosition is at or before the given base position. With
     * sections at 0 and 3, base 2 maps to 3 and base 3 maps to 5.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /**
     * Returns -1 for a header row; otherwise it subtracts the number of headers at or above the
     * row. With headers at rows 0 and 4, row 5 maps to base 3 and row 3 maps to base 2.
     */
    int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return -1;
        }

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    private boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }


    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, so the first header gets
        // MAX_VALUE and the second MAX_VALUE - 1. Item ids come from the base adapter.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        HeaderViewHolder(View view, int textResourceId) {
            super(view);
            final ViewDimension vd = ViewDimension.i();
            ViewDimension.setHeight(view, 160);
            // The title is sized through ViewDimension, and its layout params are cast to
            // RelativeLayout ones, so the layout must place the title inside a RelativeLayout or
            // the cast throws.
            ViewDimension.setTextStyle(title = (TextView) view.findViewById(textResourceId), 56);
            int padding = vd.getScaledPxInt(60);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) title.getLayoutParams();
            lp.leftMargin = lp.rightMargin = padding;
        }
    }

    public static class Section {
        /**
         * Base-list index that this header sits above. It is set by the constructor and only read
         * by the position mappers.
         */
        int firstPosition;
        /**
         * Row in the combined list, written by setSections. It stays unset until the section has
         * been passed to setSections.
         */
        int sectionedPosition;
        String title;

        public Section(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

}
