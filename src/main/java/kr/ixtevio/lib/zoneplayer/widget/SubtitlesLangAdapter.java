/*
 * Shows subtitle language titles in a list, one plain TextView row each. setSubtitlesList copies
 * the titles into the adapter's own list and notifies the list view. getView builds a row's look
 * once and only swaps its text when the row is reused.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;

/**
 * Subtitle language list: one row per language title.
 */
public class SubtitlesLangAdapter extends BaseAdapter {

    private final ArrayList<String> mList = new ArrayList<>();

    /** Replaces the language titles shown. */
    public void setSubtitlesList(ArrayList<String> list) {
        // A null list clears all rows.
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public String getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows come from this adapter, so they are TextViews already styled; only their
        // text changes below.
        TextView row = (TextView) convertView;
        if (row == null) {
            Context context = parent.getContext();
            int margin = context.getResources().getDimensionPixelSize(R.dimen.zp_margin);
            row = new TextView(context);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelSize(R.dimen.zp_row_height)));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(margin, 0, margin, 0);
            row.setTextColor(ContextCompat.getColor(context, R.color.zp_white));
            // getDimension already returns pixels, so the size is set in px so it is not scaled a
            // second time.
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.zp_text));
        }
        row.setText(getItem(position));
        return row;
    }
}
