/*
 * Backs the list in a list dialog with two parallel lists, the labels and one checked flag per
 * label, and binds each row's text and checkbox from them. setItems resets both lists together so
 * their indexes stay aligned. The setItemChecked methods update the flags and turn on checkbox
 * visibility, which stays off until one of them is called. In single-choice mode checking one row
 * clears every other flag, so getItemChecked returns the lone checked index.
 */
package com.galleza.ui.dialogs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galleza.R;
import com.galleza.utils.ViewDimension;

import java.util.ArrayList;

public class DialogListAdapter extends BaseAdapter {

    final LayoutInflater lf;
    /**
     * Row height in scaled pixels, the same value the ViewHolder uses as the row's minimum height;
     * the owning dialog multiplies it to estimate the list's total height.
     */
    final int ItemHeight;
    private boolean checkAble = false;
    private boolean multiCheckable = false;
    /**
     * Parallel to items: index i holds whether row i is checked, and setItems keeps both lists the
     * same length.
     */
    private final ArrayList<Boolean> selectedItems = new ArrayList<Boolean>();
    private final ArrayList<CharSequence> items = new ArrayList<CharSequence>();

    DialogListAdapter(Activity activity) {
        lf = LayoutInflater.from(activity);
        ItemHeight = ViewDimension.i().getScaledPxInt(145.0F);
    }

    /**
     * Rebinds a new or recycled row, resetting text, checked state, checkbox visibility and
     * position so nothing from the row's previous use remains.
     */
    private void initContentView(int position, View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.Title.setText(items.get(position));
        holder.DialogItemSelect.setChecked(selectedItems.get(position));
        holder.DialogItemSelect.setVisibility(checkAble ? View.VISIBLE : View.GONE);
        holder.setPosition(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to recycle, so a new holder inflates one;
        // otherwise the passed view is reused.
        if (convertView == null) {
            ViewHolder holder = new ViewHolder(lf);
            convertView = holder.convertView;
        }
        initContentView(position, convertView);
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a row only until setItems replaces the list.
        return position;
    }

    /**
     * Replaces all labels and clears every check without notifying the list; the dialog's show
     * calls notifyDataSetChanged afterwards.
     */
    public void setItems(CharSequence[] items) {
        this.items.clear();
        this.selectedItems.clear();
        for (CharSequence item : items) {
            this.items.add(item);
            this.selectedItems.add(false);
        }
    }

    /**
     * Returns the first checked index, or -1 when none is checked or the list is empty; flags
     * [false, true, true] give 1.
     */
    int getItemChecked() {
        for (int i = 0; i < selectedItems.size(); i++)
            if (selectedItems.get(i))
                return i;
        return -1;
    }

    /**
     * The single-choice branch rewrites every flag: with three rows, position 2 yields [false,
     * false, true], and a position outside the list leaves all three false.
     */
    void setItemChecked(int position) {
        if (multiCheckable)
            selectedItems.set(position, true);
        else {
            for (int i = 0; i < selectedItems.size(); i++)
                selectedItems.set(i, position == i);
        }
        checkAble = true;
    }

    /**
     * In single-choice mode only true on an unchecked row changes anything, by delegating to the
     * one-argument form; false leaves the flags as they are.
     */
    void setItemChecked(int position, boolean checked) {
        if (multiCheckable)
            selectedItems.set(position, true);
        else if (checked && !selectedItems.get(position))
            setItemChecked(position);
        checkAble = true;
    }

    /**
     * Row holder inflated from dialog_list_item with sizes scaled through ViewDimension;
     * MyListDialog also builds one directly for its footer row.
     */
    static class ViewHolder extends com.galleza.ui.adapters.ViewHolder {
        public final TextView Title;
        final CheckBox DialogItemSelect;

        public ViewHolder(LayoutInflater lf) {
            super(lf, R.layout.dialog_list_item);

            ViewDimension d = ViewDimension.i();
            int height = d.getScaledPxInt(145.0F);
            convertView.setMinimumHeight(height);

            Title = convertView.findViewById(R.id.title);
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the scaled size is applied as raw pixels.
            Title.setTextSize(0, d.getScaledPx(44.0F));

            DialogItemSelect = convertView.findViewById(R.id.DialogItemSelect);
            height = d.getScaledPxInt(70.0F);
            final ViewGroup.LayoutParams layoutParams = DialogItemSelect.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = height;
        }

        /**
         * Tags the checkbox with this holder, so the checkbox view carries the holder and its
         * current position.
         */
        public void setPosition(int position) {
            this.position = position;
            DialogItemSelect.setTag(this);
        }
    }

}
