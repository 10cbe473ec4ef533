/*
 * Lists settings titles from SettingsItem.getSettingTitles, one row per string resource id. A row
 * tap reaches the holder's Callback with its position. The adapter maps that position back to the
 * title id and passes both to the Callback given at construction. The holder reuses the settings
 * item layout and hides its description and arrow.
 */
package com.galleza.ui.adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.data.SettingsItem;
import com.galleza.utils.ViewDimension;

import java.util.List;

public class SettingsListAdapter extends RecyclerView.Adapter<SettingsListAdapter.ViewHolder> {

    public interface Callback{
        void onItemSelected(int position, int titleResId);
    }

    /**
     * Holders report only a position, and this callback reads the title id from mItems before
     * passing both to mCallback.
     */
    private ViewHolder.Callback callback = new ViewHolder.Callback() {
        @Override
        public void onItemClicked(int position) {
            int titleId = mItems.get(position);
            mCallback.onItemSelected(position, titleId);
        }
    };
    private Callback mCallback;

    /**
     * String resource ids, one per row, fixed at construction.
     */
    private List<Integer> mItems;

    public SettingsListAdapter(Callback callback){
        mCallback = callback;
        mItems = SettingsItem.getSettingTitles();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_item, parent, false);
        return new ViewHolder(callback, view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int titleResId = mItems.get(position);
        // The value is passed as a resource id, so setText looks the string up in resources.
        holder.titleView.setText(titleResId);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final TextView titleView;

        private final Callback callback;

        /**
         * Rows are 185 units tall, with text size 50 and 30-unit horizontal margins, all scaled
         * through ViewDimension. The description and arrow views belong to the shared layout and
         * are never used here.
         */
        ViewHolder(Callback callback, View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.callback = callback;

            ViewDimension dim = ViewDimension.i();
            ViewDimension.setHeight(itemView,185);

            titleView = (TextView) itemView.findViewById(R.id.title);
            ViewDimension.setTextStyle(titleView, 50);
            titleView.setGravity(Gravity.CENTER_VERTICAL);

            titleView.setGravity(Gravity.CENTER_VERTICAL);

            int padding = dim.getScaledPxInt(30);
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            layoutParam.leftMargin = padding;
            layoutParam.rightMargin = padding;

            itemView.findViewById(R.id.description).setVisibility(View.GONE);
            itemView.findViewById(R.id.arrow_view).setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            callback.onItemClicked(getAdapterPosition());
        }

        private interface Callback{
            void onItemClicked(int position);
        }
    }

}
