/*
 * Shows a list of Event objects, each row holding a banner image. One Picasso instance is created
 * in the constructor from the App context and handed to every view holder. Binding stores the
 * event and the current callback in the holder. A click on the row or on its inner wrapper reports
 * the position and that stored event, but only when a callback is set.
 */
package com.galleza.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.Event;
import com.galleza.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ViewHolder> {

    protected List<Event> mItems;
    protected Callback callback;

    public void setCallback(Callback cb){
        this.callback = cb;
    }

    public EventListAdapter(List<Event> items) {
        this.mItems = items;
        picasso = Picasso.with(App.i());
        // Disable the indicators if you are ready for release you production build
        picasso.setIndicatorsEnabled(false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_item, parent, false);
        return new ViewHolder(v, picasso);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The callback is read at bind time, so a setCallback call reaches rows that are already
        // on screen only when they are bound again.
        holder.bind(mItems.get(position), callback);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface Callback {
        void onEventOpen(int position, Event e);
    }

    //HOLDER
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        void bind(Event e, Callback cb) {
            event = e;
            callback = cb;
            // A blank bannerUrl loads the placeholder drawable directly; otherwise the same
            // drawable is used if the load fails.
            if (StringUtils.isBlank(event.bannerUrl)) {
                picasso.load(R.drawable.prof_noimg).into(bannerView);
            } else {
                picasso.load(event.bannerUrl).error(R.drawable.prof_noimg).into(bannerView);
            }
        }
        private final Picasso picasso;
        private Event event;
        private Callback callback;
        private ImageView bannerView;
        ViewHolder(View v, Picasso p) {
            super(v);
            this.picasso = p;
            v.setOnClickListener(this);
            v.findViewById(R.id.layout_wrapper).setOnClickListener(this);
            bannerView = (ImageView) v.findViewById(R.id.banner);
        }
        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            // A negative position means the holder is no longer tied to an adapter row, for
            // example while it is being removed, so the click is dropped.
            if (position >= 0 && this.callback != null) {
                callback.onEventOpen(position, event);
            }
        }
    }
    //PROPERTIES
    private final Picasso picasso;
}
