/*
 * Lists board items and, when more exist than are loaded, adds one trailing row that asks for the
 * next page. getItemCount decides whether that extra row exists. onBindViewHolder binds it with
 * the remaining count obtained from the Callback. Each holder's click asks the same Callback
 * either to open its item or to load the next page, depending on whether the holder currently
 * holds an item. The callback is handed to holders when they are created, so setCallback must come
 * before the list is laid out. Neither setCallback nor setTotalCount triggers a refresh.
 */
package com.galleza.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.data.BoardListItem;
import com.galleza.utils.ViewDimension;

import java.util.List;
import java.util.Locale;

public class QnaListAdapter extends RecyclerView.Adapter<QnaListAdapter.ViewHolder> {
    /**
     * The caller's list is stored by reference, so it sees later changes to that list, but the
     * caller must still notify after changing it.
     */
    private final List<BoardListItem> items;
    private Callback mCallback;
    /**
     * Stays 0 until setTotalCount is called, which means no pager row appears.
     */
    private int totalCount;

    public QnaListAdapter(List<BoardListItem> items) {
        this.items = items;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public BoardListItem getItem(int pos) {
        return items.get(pos);
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.qna_item, viewGroup, false);
        // Captures the current callback; holders created before a later setCallback keep the old
        // one.
        return new ViewHolder(view, mCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Any position past the loaded items is the pager row.
        if (position < items.size()) {
            holder.bind(items.get(position));
        } else {
            // mCallback must be set by now, or binding the pager row throws.
            holder.bindPager(mCallback.getRemaining());
        }
    }

    @Override
    public int getItemCount() {
        // The pager row appears only for lists of more than 10 in total with items still unloaded;
        // e.g. total 25 with 10 loaded gives 11 rows, while total 8 with 5 loaded gives 5.
        return totalCount > 10
                && items.size() < totalCount
                ? items.size() + 1 : items.size();
    }

    public interface Callback {
        void onItemSelected(int position, BoardListItem boardListItem);

        /**
         * Supplies the number shown in the pager row's label.
         */
        int getRemaining();

        void getNextListPage();
    }

    /**
     * Holders are recycled between item rows and the pager row, so bind and bindPager each reset
     * the visibility, background and title color they share.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View content;
        private final TextView titleView;
        private final View descriptionLayout;
        private final TextView createdOn;
        private final TextView createdBy;
        private final ImageView arrowView;
        private Callback callback;
        private BoardListItem item;

        public ViewHolder(View itemView, Callback callback) {
            super(itemView);
            // Both the root and the content view forward clicks here, so a tap anywhere on the row
            // is handled.
            itemView.setOnClickListener(this);
            this.callback = callback;
            ViewDimension dimension = ViewDimension.i();

            content = itemView.findViewById(R.id.content);
            content.setOnClickListener(this);
            content.setMinimumHeight(dimension.getScaledPxInt(230f));
            int px = dimension.getScaledPxInt(30f);
            content.setPadding(px, 0, px, 0);

            titleView = itemView.findViewById(R.id.title);
            ViewDimension.setTextStyle(titleView, 46);
            // Assumes the title's parent is a LinearLayout; the margin change is applied through
            // the params object in place.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            lp.bottomMargin = dimension.getScaledPxInt(20f);

            descriptionLayout = itemView.findViewById(R.id.description_layout);
            ViewDimension.setTextStyle((TextView) descriptionLayout
                    .findViewById(R.id.created_on_title), 38);
            createdOn = descriptionLayout
                    .findViewById(R.id.created_on);
            ViewDimension.setTextStyle(createdOn, 38);
            ViewDimension.setTextStyle((TextView) descriptionLayout
                    .findViewById(R.id.created_by_title), 38);
            createdBy = descriptionLayout
                    .findViewById(R.id.created_by);
            ViewDimension.setTextStyle(createdBy, 38);

            arrowView = itemView.findViewById(R.id.arrow_view);
            ViewDimension.setSize(arrowView, 33, 57);
        }

        void bind(BoardListItem item) {
            this.item = item;
            toggleVisibility(View.VISIBLE);
            titleView.setText(item.Title);
            createdOn.setText(item.Date);
            createdBy.setText(item.Writer);
            // Items deeper than 1 are drawn as replies: orange background, reply arrow and orange
            // title; all others get the gray style.
            if (item.Depth > 1) {
                content.setBackgroundResource(R.drawable.orange_white_ripple_button);
                arrowView.setImageResource(R.drawable.qna_arrow_reply);
                titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.orange));
            } else {
                content.setBackgroundResource(R.drawable.gray_white_ripple_button1);
                arrowView.setImageResource(R.drawable.qna_arrow);
                titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.list_title_text));
            }
        }

        void bindPager(int remaining) {
            // Clearing item is how onClick knows this row is the pager and must request the next
            // page.
            item = null;
            toggleVisibility(View.GONE);
            content.setBackgroundResource(R.drawable.orange_white_ripple_button);
            titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.orange));
            // Label text built from the remaining count, formatted with the Korean locale.
            titleView.setText(String.format(Locale.KOREAN,
                    "%d개 더보기", remaining));
        }

        private void toggleVisibility(int visibility) {
            descriptionLayout.setVisibility(visibility);
            arrowView.setVisibility(visibility);
        }

        @Override
        public void onClick(View v) {
            // Clicks do nothing without a callback; otherwise item rows report their adapter
            // position and item, and the pager row asks for more.
            if (callback != null) {
                if (item != null) {
                    callback.onItemSelected(getAdapterPosition(), item);
                } else {
                    callback.getNextListPage();
                }
            }
        }
    }
}
