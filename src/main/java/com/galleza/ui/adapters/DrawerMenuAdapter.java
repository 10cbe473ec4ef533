package com.galleza.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galleza.R;
import com.galleza.data.DrawerItem;
import com.galleza.utils.ViewDimension;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter; turns things from @param items into views.
 */

public class DrawerMenuAdapter extends BaseAdapter {

    private final LayoutInflater lf;
    private final int currentScreen;
    //CONSTRUCTOR
    public DrawerMenuAdapter(Context context, int currentScreen) {
        lf = LayoutInflater.from(context);
        this.currentScreen = currentScreen;
    }
    //PROPERTIES
    private final ArrayList<DrawerItem> items = new ArrayList<>();
    /**
     * Copies the given list, so later changes to the caller's list don't affect this adapter. It
     * does not notify, so the caller must call notifyDataSetChanged.
     */
    public void setItems(List<DrawerItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }
    //METHODS
    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        final ViewDimension vd = ViewDimension.i();
        /** need to do this because we cannot guarantee the function variable v is pointed to a view with the xml layout we need (from drawer_item.xml) */
        if (v == null) {
            v = lf.inflate(R.layout.drawer_item, parent, false);
            // Height is set only on freshly inflated views; recycled views keep it.
            ViewDimension.setHeight(v, 140);
        }
        final DrawerItem item = items.get(position);
        final TextView tv = (TextView) v.findViewById(R.id.title);
        // Text style and padding are applied again on every call, so recycled views always match.
        ViewDimension.setTextStyle(tv, 44);
        tv.setPadding(vd.getScaledPxInt(90), 0, vd.getScaledPxInt(25), 0);
        tv.setText(item.title);
        v.findViewById(R.id.icon).setVisibility(item.icon ? View.VISIBLE : View.GONE);

        // currentScreen is fixed at construction, so the highlight changes only when a new adapter
        // is created.
        final boolean selected = item.id == currentScreen;
        if (selected) {
            // Keeps orange's RGB and replaces its alpha with 0x80 (128 of 255), making it about
            // half transparent.
            v.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.orange) & 0x00FFFFFF | 0x80000000);
            tv.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.gray_text1));

        } else {
            v.setBackgroundResource(R.drawable.drawer_selector);
            tv.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.gray_text1));
        }
        // selector of drawable list is applied when clickable is set, at the same time having highlighted color reduce readability
        v.setClickable(selected);
        // The id is stored as a String, so code reading the tag must compare strings.
        v.setTag(String.valueOf(item.id));
        return v;
    }
    @Override
    public int getCount() {
        return this.items.size();
    }
    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position; // hasStableIds is not declared overriden so the return value will not be used
    }
}
