package com.galleza.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.data.Event;
import com.galleza.ui.AdvBrowserActivity;
import com.galleza.ui.adapters.EventListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the events screen: the banners of all events or of one group. A tap opens the event
 * page.
 */
public class EventsFragment extends Fragment implements UiRefreshEvents<List<Event>>, EventListAdapter.Callback {

    /**
     * Filled before the view exists too: the events screen hands the items over right after
     * creating the fragment.
     */
    private final ArrayList<Event> items = new ArrayList<>();
    private final EventListAdapter adapter = new EventListAdapter(items);

    public static EventsFragment i() {
        return new EventsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter.setCallback(this);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void refreshComplete(List<Event> result) {
        items.clear();
        if (result != null) items.addAll(result);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEventOpen(int position, Event e) {
        if (getActivity() != null)
            AdvBrowserActivity.show(getActivity(), getString(R.string.title_products_events), e.pageUrl, true, false);
    }
}
