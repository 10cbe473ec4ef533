/*
 * Wraps a SectionViewAdapter and inserts a header row in front of the item at each section's
 * firstPosition. setSections sorts the sections and gives each header a sectionedPosition, which
 * is its firstPosition plus the number of earlier headers. These are stored in a SparseArray keyed
 * by that outer position. The two position-translation methods convert between wrapped-adapter and
 * outer positions by counting headers, and every bind, view type and id call routes through them.
 * Changes from the wrapped adapter are re-announced by an observer, translated where possible and
 * otherwise turned into a full refresh.
 */
package com.galleza.ui.adapters;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.utils.ViewDimension;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import timber.log.Timber;

public class LectureViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header view type; the wrapped adapter's view types are shifted up by one so they can never
     * equal this value.
     */
    private static final int SECTION_TYPE = 0;

    /**
     * Set to false whenever the wrapped adapter becomes empty, so getItemCount reports 0 and
     * headers are not shown on their own; it starts true until the first change event.
     */
    private boolean mValid = true;
    private final SectionViewAdapter mBaseAdapter;
    /**
     * Keyed by sectionedPosition; SparseArray keeps keys in ascending order, so valueAt(i) walks
     * the headers top to bottom, which the translation loops depend on.
     */
    private final SparseArray<Section> mSections = new SparseArray<>();

    public LectureViewAdapter(SectionViewAdapter baseAdapter) {
        mBaseAdapter = baseAdapter;

        // Registered once for this adapter's lifetime; every callback recomputes mValid before
        // notifying so getItemCount is correct when the RecyclerView queries it.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // Both ends are translated separately, so the range can cover headers in between;
                // e.g. sections at firstPosition 0 and 3 (outer 0 and 4), base range 2..4 maps to
                // 3..6, a count of 4 that includes the header at 4.
                int start = positionToSectionedPosition(positionStart);
                int end = positionToSectionedPosition(positionStart + itemCount - 1);
                notifyItemRangeChanged(start, end - start + 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // Stored firstPosition values are not shifted by insertions, so with sections
                // present only a full refresh is consistent; without sections outer and base
                // positions are identical.
                if (mSections.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeInserted(positionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // Same reasoning as insertion: section boundaries are not adjusted for removals,
                // so any section forces a full refresh.
                if (mSections.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case SECTION_TYPE:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.download_queue_header, parent, false);
                return new HeaderViewHolder(view);
            default:
                // Undoes the +1 offset added in getItemViewType before asking the wrapped adapter.
                return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((HeaderViewHolder) holder).bind(mSections.get(position).lectureListItem);
        } else {
            // Non-header holders always come from the wrapped adapter, whose holders are cast to
            // SimpleViewHolder here.
            mBaseAdapter.onBindViewHolder((SectionViewAdapter.SimpleViewHolder) holder,
                    sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    /**
     * Sorts the caller's array in place and writes sectionedPosition into each Section object;
     * e.g. firstPositions 7, 0, 3 become outer positions 0, 4 and 9. Sections sharing a
     * firstPosition get consecutive headers.
     */
    public void setSections(Section[] sections) {
        mSections.clear();

        Arrays.sort(sections, (section1, section2) ->
                Integer.compare(section1.firstPosition, section2.firstPosition));

        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            // append suits keys added in increasing order, which the sort above guarantees.
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * Counts sections whose firstPosition is at or before the base position, since each such
     * header sits above the item; e.g. with sections at 0 and 3, base 2 gives 3 and base 3 gives
     * 5.
     */
    int positionToSectionedPosition(int position) {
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
     * Headers have no base position and yield NO_POSITION; otherwise subtracts one for every
     * header above, e.g. headers at 0 and 4 turn outer 6 into base 4.
     */
    int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        try {
            for (int i = 0; i < mSections.size(); i++) {
                if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                    break;
                }
                --offset;
            }
        } catch (Exception e) {
            Timber.e(e);
            return RecyclerView.NO_POSITION;
        }
        return sectionedPosition + offset;
    }

    private boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index (the second header gets
        // MAX_VALUE - 1), while items keep the wrapped adapter's ids.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // Item rows plus one row per section, or 0 while the wrapped adapter is empty.
        return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }

    /**
     * firstPosition is in wrapped-adapter coordinates and is set by the caller; sectionedPosition
     * is filled in only by setSections.
     */
    public static class Section {
        int firstPosition;
        int sectionedPosition;
        LectureListItem lectureListItem;

        public Section(int firstPosition, LectureListItem lectureListItem) {
            super();
            this.firstPosition = firstPosition;
            this.lectureListItem = lectureListItem;
        }

        public CharSequence getTitle() {
            return lectureListItem.CrsName;
        }
    }

    /**
     * Header row showing the professor image, a subject/professor line and the course name of one
     * lecture.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final ImageView professorView;
        private TextView metaData;
        private TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);

            ViewDimension.setMinimumHeight(itemView, 300);

            professorView = itemView.findViewById(R.id.prof_image);
            ViewDimension.setSize(professorView, 275, 300);

            metaData = itemView.findViewById(R.id.meta_data);
            ViewDimension.setTextStyle(metaData, 40);

            titleView = itemView.findViewById(R.id.lecture_title);
            ViewDimension.setTextStyle(titleView, 50);
        }

        void bind(LectureListItem lectureListItem) {
            // A missing or null file loads the placeholder drawable directly; an existing file
            // still falls back to the placeholder if Picasso fails to load it.
            File profImageFile = lectureListItem.getProfImageFile();
            if (profImageFile != null && profImageFile.exists()) {
                Picasso.with(professorView.getContext())
                        .load(profImageFile)
                        .error(R.drawable.prof_noimg)
                        .into(professorView);
            } else {
                Picasso.with(professorView.getContext())
                        .load(R.drawable.prof_noimg)
                        .into(professorView);
            }

            // Blank parts are dropped; when both are present they are joined with a dot, e.g.
            // subject "A" and professor "B" give "A.B".
            if (StringUtil.isBlank(lectureListItem.Subject)
                    && StringUtil.isBlank(lectureListItem.ProfName)) {
                metaData.setText("");
            } else if (StringUtil.isBlank(lectureListItem.Subject)) {
                metaData.setText(lectureListItem.ProfName);
            } else if (StringUtil.isBlank(lectureListItem.ProfName)) {
                metaData.setText(lectureListItem.Subject);
            } else {
                metaData.setText(String.format("%s.%s",
                        lectureListItem.Subject, lectureListItem.ProfName));
            }

            titleView.setText(lectureListItem.CrsName);
        }
    }
}
