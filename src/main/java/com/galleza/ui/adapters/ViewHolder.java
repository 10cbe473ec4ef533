/*
 * Supports reusing inflated item views in list adapters. An instance wraps one view and stores
 * itself as that view's tag. The static get instead keeps a SparseArray of child views in the tag,
 * so each id is looked up once per view and later calls read it from the cache.
 */
package com.galleza.ui.adapters;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

public class ViewHolder {

    public final View convertView;
    public int position;

    //region construct

    public ViewHolder(LayoutInflater inflater, int layout) {
        // Inflating with a null parent means layout params from the layout's root element are not
        // applied.
        this(inflater.inflate(layout, null));
    }

    public ViewHolder(View v) {
        convertView = v;
        convertView.setTag(this);
    }

    //endregion

    public <T extends View> T findViewById(int id) {
        // The return type is inferred from the caller, so a wrong type fails with
        // ClassCastException at the call site.
        return (T) convertView.findViewById(id);
    }

    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        // An id that is not found caches null, which looks like a miss, so that id is searched
        // again on every call.
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }

}
