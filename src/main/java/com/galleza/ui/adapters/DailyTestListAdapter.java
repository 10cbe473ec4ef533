/*
 * Shows a list of (title, url) pairs as clickable rows that display only the title. It is meant to
 * be wrapped by a DailyTestHeaderAdapter, which must be passed in through setHeaderAdapter before
 * any click, because the click callback uses it. A click gives the holder's adapter position,
 * which is a row in the combined list. The callback maps that row back to an index in subItems and
 * hands the pair's title and url to the listener. getSectionedTests builds the fixed catalog of
 * sections and their test entries.
 */
package com.galleza.ui.adapters;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.net.UrlHelper;
import com.galleza.utils.ViewDimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DailyTestListAdapter extends RecyclerView.Adapter<DailyTestListAdapter.SimpleViewHolder> {

    private DailyTestHeaderAdapter headerAdapter;
    private DailyTestListAdapterListener mListener;
    private ArrayList<Pair<String,String>> subItems;
    /**
     * A single callback instance is shared by every view holder. Header rows are made by the
     * wrapper with their own holder type, so only item rows reach this callback.
     */
    private SimpleViewHolder.Callback callback = new SimpleViewHolder.Callback() {
        @Override
        public void onItemClicked(int adapterPosition) {
            // The adapter position is counted in the header-wrapped list. With headers at rows 0
            // and 4, a click on row 5 reads subItems index 3.
            final int position = headerAdapter.sectionedPositionToPosition(adapterPosition);
            Pair<String,String> p = subItems.get(position);
            mListener.onItemClicked(p.first, p.second);
        }
    };

    public interface DailyTestListAdapterListener {
        void onItemClicked(String title, String url);
    }

    public void add(Pair<String,String> s, int position) {
        // A position of -1 means append: with four items it inserts at index 4.
        position = position == -1 ? getItemCount() : position;
        subItems.add(position, s);
        notifyItemInserted(position);
    }

    public void remove(int position){
        // Positions at or past the end are ignored rather than thrown on.
        if (position < getItemCount()){
            subItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setHeaderAdapter(DailyTestHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
    }

    public DailyTestListAdapter(DailyTestListAdapterListener listener, ArrayList<Pair<String,String>> mockSuggestions) {
        // A null list becomes a new empty one. A non-null list is stored as is, so later add and
        // remove calls change the caller's list too.
        subItems = mockSuggestions == null ? new ArrayList<>() : mockSuggestions;
        this.mListener = listener;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_test_item, parent, false);
        return new SimpleViewHolder(callback, view);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        Pair<String,String> p = subItems.get(position);
        holder.title.setText(p.first);
    }

    @Override
    public int getItemCount() {
        return subItems.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Callback callback;
        private final TextView title;

        SimpleViewHolder(Callback cb, View view) {
            super(view);
            view.setOnClickListener(this);
            this.callback = cb;
            final ViewDimension vd = ViewDimension.i();
            // Row height 140, title text size 40, and margins of 60 passed through
            // ViewDimension.getScaledPxInt. The casts require the title and the arrow to sit in a
            // LinearLayout.
            ViewDimension.setHeight(view, 140);
            final int padding = vd.getScaledPxInt(60);
            title = (TextView) view.findViewById(R.id.title);
            ViewDimension.setTextStyle(title, 40);
            ((LinearLayout.LayoutParams) title.getLayoutParams()).leftMargin = padding; // also for iconView
            final ImageView iconView = (ImageView) view.findViewById(R.id.arrow_view);
            ViewDimension.setSize(iconView, 25, 47);
            ((LinearLayout.LayoutParams) iconView.getLayoutParams()).rightMargin = padding;
        }

        @Override
        public void onClick(View view) {
            // Reports the holder's current adapter position, taken at the moment of the click
            // rather than at bind time.
            callback.onItemClicked(getAdapterPosition());
        }

        private interface Callback {
            void onItemClicked(int position);
        }
    }

    public static Map<DailyTestHeaderAdapter.Section, ArrayList<Pair<String,String>>>  getSectionedTests() {
        // Each url comes from String.format with this format string and three arguments: a group
        // code, a subject code and the value from UrlHelper.getDefaultMsg.
        final String dailyUrl = UrlHelper.getDailyTestUrl();
        final String url = UrlHelper.getDefaultMsg();

        Map<DailyTestHeaderAdapter.Section, ArrayList<Pair<String,String>>> items = new HashMap<>();
        ArrayList<Pair<String,String>> ttl = new ArrayList<>();
        ttl.add(new Pair<>("부동산학개론", String.format(dailyUrl, "landspa", "A1", url)));
        ttl.add(new Pair<>("민법 및 민사특별법", String.format(dailyUrl, "landspa", "A2", url)));
        ttl.add(new Pair<>("부동산공법", String.format(dailyUrl, "landspa", "A3", url)));
        ttl.add(new Pair<>("공인중개사법 및 실무", String.format(dailyUrl, "landspa", "A4", url)));
        ttl.add(new Pair<>("부동산공시법령", String.format(dailyUrl, "landspa", "A5", url)));
        ttl.add(new Pair<>("부동산세법", String.format(dailyUrl, "landspa", "A6", url)));
        // Both sections are built with firstPosition 0. Where each one finally sits in the list
        // depends on how the caller builds the Section array passed to setSections.
        items.put(new DailyTestHeaderAdapter.Section(0, "박문각 공인중개사"), ttl);

        ttl = new ArrayList<>();
        ttl.add(new Pair<>("형법", String.format(dailyUrl, "cop_c", "A1", url)));
        ttl.add(new Pair<>("형소법", String.format(dailyUrl, "cop_c", "A2", url)));
        ttl.add(new Pair<>("영어", String.format(dailyUrl, "cop_c", "A3", url)));
        ttl.add(new Pair<>("경찰학", String.format(dailyUrl, "cop_c", "A4", url)));
        ttl.add(new Pair<>("수사", String.format(dailyUrl, "cop_c", "A5", url)));
        ttl.add(new Pair<>("한국사", String.format(dailyUrl, "cop_c", "A6", url)));
        ttl.add(new Pair<>("행정법", String.format(dailyUrl, "cop_c", "A7", url)));
        items.put(new DailyTestHeaderAdapter.Section(0, "박문각 남부경찰 (채용/승진)"), ttl);

        // A HashMap keeps no insertion order, so callers decide the order of the sections.
        return items;
    }

}
