/*
 * Shows the sections of one course item, which factory i passes as a parcelable under key "l", and
 * opens SubNoteActivity when a section is tapped. setRetainInstance keeps the fragment, its
 * secItems and its task across configuration changes, while the views are rebuilt each time. Every
 * resume forces a download through AsyncSectionDownloader, which weakly references the fragment
 * and passes its own secItems into refreshComplete before and after the call. refreshComplete
 * refills the fragment's secItems, notifies the adapter and stops the spinner.
 */
package com.galleza.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.data.SubNoteCrsListItem;
import com.galleza.net.downloaders.SectionListDownloader;
import com.galleza.ui.SubNoteActivity;
import com.galleza.ui.adapters.DividerItemDecoration;
import com.galleza.ui.adapters.SubNoteSecAdapterListener;
import com.galleza.ui.adapters.SubNoteSecListAdapter;
import com.galleza.views.EmptyRecyclerView;

import java.lang.ref.WeakReference;

public class SubNoteSecListFragment extends androidx.fragment.app.Fragment implements SubNoteSecAdapterListener, UiRefreshEvents<SectionListItems> {

    private SectionListDownloader mAsyncSectionListTask;

    private EmptyRecyclerView recyclerView;
    /**
     * A single final instance is shared with each adapter built in onCreateView, so
     * refreshComplete refills it in place.
     */
    private final SectionListItems secItems = new SectionListItems();
    private SubNoteSecListAdapter adapter;

    /**
     * Read from the arguments in onCreate; the downloader constructor calls lectureItem() on it,
     * so the fragment must be created through i.
     */
    private SubNoteCrsListItem subNoteCrsListItem;

    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean refreshing = false;

    public interface Callback {
        void refresh(final boolean forceRefresh);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps secItems and mAsyncSectionListTask when the activity is
        // recreated.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            subNoteCrsListItem = bundle.getParcelable("l");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is shown before the forced refresh; refreshComplete or onPostCall turns it
        // off.
        setRefreshing(true);
        refresh(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sections_fragment, container, false);
        view.findViewById(R.id.section_list_message).setVisibility(View.GONE);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(() -> refresh(true));
        swipeRefreshLayout.setRefreshing(refreshing);
        // A new adapter is made for each view but is bound to the retained secItems, so the list
        // reappears without a download.
        adapter = new SubNoteSecListAdapter(this, subNoteCrsListItem, secItems);
        final TextView emptyView = view.findViewById(android.R.id.empty);
        recyclerView = swipeRefreshLayout.findViewById(android.R.id.list);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), R.drawable.section_list_divider);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        swipeRefreshLayout = null;
        recyclerView = null;
        // With the adapter null, refreshComplete stores data but skips notifying until a new view
        // exists.
        adapter = null;
    }

    public void refresh(final boolean force) {
        // The field is never cleared here, so a finished task stays held: a forced call replaces
        // it, and a non-forced call goes to the else branch.
        if (mAsyncSectionListTask == null || (force && !mAsyncSectionListTask.isRunning())) {
            mAsyncSectionListTask = new AsyncSectionDownloader(this, subNoteCrsListItem, force);
            mAsyncSectionListTask.execute();
        } else if (!force) {
            refreshComplete(secItems);
        }
    }

    @Override
    public void refreshComplete(final SectionListItems result) {
        // Clears the fragment's list, then loads the result into it.
        secItems.clear();
        secItems.loadItems(result);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Every completion stops the spinner, including the call made from onPreCall, which
        // therefore switches it back on right after.
        setRefreshing(false);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    @Override
    public void onSubNoteItemClicked(LectureListItem lectureListItem, SectionListItem sectionListItem) {
        // The last argument to show is 1 when the section reports a sub-note, and 0 otherwise.
        if (sectionListItem.subNoteAvailable()) {
            SubNoteActivity.show(getContext(), lectureListItem, sectionListItem, 1);
        } else {
            SubNoteActivity.show(getContext(), lectureListItem, sectionListItem, 0);
        }
    }

    private static class AsyncSectionDownloader extends SectionListDownloader {

        private final WeakReference<SubNoteSecListFragment> refFragment;

        AsyncSectionDownloader(SubNoteSecListFragment fragment, SubNoteCrsListItem item, boolean force) {
            super(item.lectureItem(), force);
            refFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onPreCall() {
            SubNoteSecListFragment fragment = refFragment.get();
            // Here secItems is the downloader's own field, because a static nested class cannot
            // read the fragment's fields; any items it already holds are shown before the network
            // call.
            if (fragment != null && secItems.size() > 0) {
                fragment.refreshComplete(secItems);
                // Must follow refreshComplete, which has just switched the spinner off.
                fragment.setRefreshing(true);
            }
            super.onPreCall();
        }

        @Override
        public void onPostCall(Boolean result) {
            SubNoteSecListFragment fragment = refFragment.get();
            if (fragment != null) {
                // On failure the list stays unchanged and the spinner turns off.
                if (result) {
                    fragment.refreshComplete(secItems);
                }
                fragment.setRefreshing(false);
            }
            super.onPostCall(result);
        }
    }

    /**
     * Stores the item under key "l", which onCreate reads back into subNoteCrsListItem.
     */
    public static Fragment i(SubNoteCrsListItem item){
        final Bundle args = new Bundle();
        args.putParcelable("l", item);
        SubNoteSecListFragment fragment = new SubNoteSecListFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
