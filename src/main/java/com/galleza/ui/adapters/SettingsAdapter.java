/*
 * Shows one page of settings at a time, chosen from the pages SettingsItem.getItems builds for the
 * given flavor flag. Each page pairs a title resource with its item list. setMode copies the
 * chosen page into currentItems. Until setMode is called, the list is empty even though
 * currentMode starts at 0. setMode does not notify observers, so the caller refreshes the view.
 * Row taps reach the Callback with the row position and the bound item.
 */
package com.galleza.ui.adapters;

import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.data.SettingsItem;
import com.galleza.utils.ViewDimension;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder>{

    private int currentMode;
    /**
     * Rows currently shown. This list is separate from the page lists in allItems.
     */
    private List<SettingsItem<?>> currentItems = new ArrayList<>();

    protected Callback callback;

    /**
     * Every page, indexed by mode. first is the title resource and second is the page's items.
     */
    private final List<Pair<Integer,List<SettingsItem<?>>>> allItems;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public SettingsAdapter(boolean buildFlavor){
        currentMode = 0;
        allItems = SettingsItem.getItems(buildFlavor);
    }

    /**
     * Returns the current page's title resource, which is page 0's title before any setMode call.
     */
    public int getTitle() {
        return allItems.get(currentMode).first;
    }

    public int getMode() {
        return currentMode;
    }

    /**
     * mode must be a valid index into allItems, or get throws before currentItems is touched. Note
     * that the clear runs first, so a bad index leaves the shown list empty.
     */
    public void setMode(int mode) {
        currentItems.clear();
        currentItems.addAll(allItems.get(mode).second);
        currentMode = mode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bind(currentItems.get(position), callback);
    }

    @Override
    public int getItemCount() {
        return currentItems.size();
    }

    /**
     * Searches only the current page and returns the first item with a matching id, or null when
     * none matches.
     */
    public SettingsItem<?> getItemById(int id){
        SettingsItem<?> item = null;
        for(int position = 0; position < currentItems.size(); position ++){
            if(currentItems.get(position).id == id){
                item = currentItems.get(position);
                break;
            }
        }

        return item;
    }

    public interface Callback{
        void onItemSelected(int position, SettingsItem<?> item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private Callback callback;
        private final TextView titleView;
        private final TextView descriptionView;
        private final ImageView arrowView;
        private SettingsItem<?> item;

        /**
         * Holders keep the callback passed at bind time. A later setCallback reaches a row only
         * after that row is bound again.
         */
        void bind(SettingsItem<?> item, Callback callback) {
            this.item = item;
            this.callback = callback;

            titleView.setText(item.title);

            String description = item.getDescription();
            // getDescription must not return null. When a description is present, the title sits
            // at the bottom of its space, above the description; when it is absent, the title is
            // centred.
            if ( description.length() > 0 ) {
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
                titleView.setGravity(Gravity.BOTTOM);
            } else {
                descriptionView.setVisibility(View.GONE);
                titleView.setGravity(Gravity.CENTER_VERTICAL);
            }

            // the arrow is only shown for view type 4
            arrowView.setVisibility(item.viewType != 4 ? View.GONE : View.VISIBLE);
        }

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            ViewDimension dim = ViewDimension.i();
            ViewDimension.setHeight(itemView,185);
            // 30 design units scaled to pixels, used as the horizontal margins of both texts and
            // as the arrow's right padding.
            int padding = dim.getScaledPxInt(30);

            titleView = (TextView) itemView.findViewById(R.id.title);
            ViewDimension.setTextStyle(titleView, 50);

            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            layoutParam.leftMargin = padding;
            layoutParam.rightMargin = padding;

            descriptionView = (TextView) itemView.findViewById(R.id.description);
            ViewDimension.setTextStyle(descriptionView,35);

            layoutParam = (LinearLayout.LayoutParams) descriptionView.getLayoutParams();
            layoutParam.leftMargin = padding;
            layoutParam.rightMargin = padding;

            arrowView = (ImageView) itemView.findViewById(R.id.arrow_view);
            ViewDimension.setSize(arrowView, 33, 57);

            arrowView.setPadding(0, 0, padding, 0);
        }

        @Override
        public void onClick(View view) {
            int adapterPosition = getAdapterPosition();
            // Taps are ignored when the holder has no adapter position, which is -1 for example
            // after the row is removed, or when no callback is set.
            if ( adapterPosition >= 0 && callback != null ) {
                callback.onItemSelected(adapterPosition, item);
            }
        }
    }

}
