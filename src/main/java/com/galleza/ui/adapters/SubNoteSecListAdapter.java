/*
 * Lists the sections of one course, each showing its name and a one-line status rendered from
 * HTML, and forwards taps to a SubNoteSecAdapterListener. All holders share a single Callback
 * instance. It turns a holder's adapter position back into the section item and passes that item
 * and its lectureListItem to the listener. Binding and click handling both check the position
 * against the current section list first, so stale or negative positions do nothing.
 */
package com.galleza.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.data.SubNoteCrsListItem;
import com.galleza.utils.HtmlUtils;
import com.galleza.utils.ViewDimension;

import java.util.Locale;

public class SubNoteSecListAdapter extends RecyclerView.Adapter<SubNoteSecListAdapter.ViewHolder> {

    private SubNoteSecAdapterListener mListener;
    private final SubNoteCrsListItem subNoteCrsListItem;
    private SectionListItems sectionListItems;

    public SubNoteSecListAdapter(SubNoteSecAdapterListener listener, SubNoteCrsListItem subNoteCrsListItem, SectionListItems sectionListItems) {
        mListener = listener;
        this.subNoteCrsListItem = subNoteCrsListItem;
        this.sectionListItems = sectionListItems;
        notifyDataSetChanged();
    }

    /**
     * Created together with the adapter, so every holder made by onCreateViewHolder shares this
     * instance. It reads whatever sectionListItems holds at the moment of the click.
     */
    private ViewHolder.Callback callback = new ViewHolder.Callback() {
        @Override
        public void onSubNoteItemClicked(int position) {
            // Covers NO_POSITION (-1) from a holder that is being removed, and positions past the
            // end of a list that has shrunk since the last layout.
            if (invalidPosition(position)) return;

            SectionListItem sectionListItem = sectionListItems.get(position);
            LectureListItem lectureListItem = sectionListItem.lectureListItem;
            mListener.onSubNoteItemClicked(lectureListItem, sectionListItem);
        }
    };

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.section_sub_note_item, parent, false);
        return new ViewHolder(view, callback);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (invalidPosition(position)) return;

        holder.onBind(sectionListItems.get(position));
    }

    /**
     * True when position falls outside 0 to size-1. For example, with 3 sections, -1 and 3 are
     * rejected while 0, 1 and 2 pass.
     */
    private boolean invalidPosition(int position) {
        if (position < 0 || position >= sectionListItems.size()) {
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return sectionListItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final Callback callback;
        private final TextView titleView;
        private final TextView descriptionView;
        private final ImageButton actionControl;

        ViewHolder(View view, Callback callback) {
            super(view);
            this.callback = callback;
            // The whole card and the action button further down both call the same onClick, so a
            // tap on either reports this row.
            view.setOnClickListener(this);
            ViewDimension.setMinimumHeight(view, 230);

            titleView = view.findViewById(R.id.section_title);
            ViewDimension.setTextStyle(titleView, 48);
            descriptionView = view.findViewById(R.id.section_description);
            ViewDimension.setTextStyle(descriptionView, 30);
            actionControl = view.findViewById(R.id.action_control);
            ViewDimension.setSize(actionControl, 116, 116);
            actionControl.setOnClickListener(this);

            Context context = view.getContext();
            Drawable selector = ContextCompat.getDrawable(context, R.drawable.section_selector_sub_note);
            // The root view is cast to CardView, so the item layout's root must be a CardView or
            // this constructor throws ClassCastException.
            ViewCompat.setBackground((CardView) view, selector);
        }

        @Override
        public void onClick(View v) {
            callback.onSubNoteItemClicked(getAdapterPosition());
        }

        void onBind(SectionListItem sectionListItem) {
            actionControl.setImageResource(R.drawable.sub_note_icon_btn);

            titleView.setText(sectionListItem.SecName);

            String html;
            // Without an available sub-note, the status shows the section number with a dash in
            // place of a time. With one, a colored label and SubnoteWroteTime follow the number.
            // Because %d formats SecNo, SecNo must be an integer type or format throws.
            if (!sectionListItem.subNoteAvailable()) {
                html = String.format(Locale.KOREAN,
                        "%d강 ｜ 미작성 ｜ -",
                        sectionListItem.SecNo
                );
            } else {
                html = String.format(Locale.KOREAN,
                        "%d강 ｜ <font color=\"#88c7f3\">작성완료</font> ｜ %s",
                        sectionListItem.SecNo, sectionListItem.SubnoteWroteTime
                );
            }
            // The text is parsed as HTML so the font tag colors the label. Any markup characters
            // in SubnoteWroteTime are parsed as HTML too.
            descriptionView.setText(HtmlUtils.fromHtml(html));
        }

        private interface Callback {
            void onSubNoteItemClicked(int position);
        }
    }
}
