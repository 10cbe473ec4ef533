/*
 * Lists course items fetched by a downloader, keeps them in lecList, which the adapter shares, and
 * opens SubNoteSecActivity for a tapped item. The host context must be an IBackPressDelegate: the
 * fragment registers for back presses on attach, unregisters on detach, and a back press cancels a
 * running download. refresh starts AsyncSubNoteCrsDownloader, which holds the fragment only
 * weakly, pushes items into refreshComplete before and after the call, and toggles the spinner.
 * When the task ends it clears mAsyncLecturesTask so that the next refresh can start a new one.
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
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.R;
import com.galleza.data.SubNoteCrsListItem;
import com.galleza.net.downloaders.SubNoteCrsListDownloader;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.SubNoteSecActivity;
import com.galleza.ui.adapters.SubNoteCrsListAdapter;
import com.galleza.views.EmptyRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class SubNoteCrsListFragment extends Fragment implements SubNoteCrsListAdapter.Callback, IBackPressedListener {


    /**
     * Non-null from refresh until onPostCall or onBackPressed resets it to null.
     */
    private AsyncSubNoteCrsDownloader mAsyncLecturesTask;

    /**
     * The same list instance is given to the adapter, so refreshComplete refills it in place
     * instead of replacing it.
     */
    private List<SubNoteCrsListItem> lecList = new ArrayList<>();
    private SubNoteCrsListAdapter adapter;
    /**
     * Remembers the spinner state while no view exists; onCreateView applies it to the new
     * SwipeRefreshLayout.
     */
    private boolean refreshing = false;

    private IBackPressDelegate backPressDelegate;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast in setCallback throws ClassCastException if the host is not an
        // IBackPressDelegate.
        setCallback(context);
        backPressDelegate.addBackPressListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCallback(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume: a download starts only if no task is held; otherwise the current
        // list is shown again.
        refresh(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Must run before setCallback(null), which sets the delegate to null.
        backPressDelegate.removeBackPressListener(this);
        setCallback(null);
    }

    @Override
    public boolean onBackPressed() {
        // The result is true if safeCancel reports true or if the spinner was showing, so the back
        // press counts as handled in either case.
        boolean cancel = BaseTask.safeCancel(mAsyncLecturesTask);
        mAsyncLecturesTask = null;
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            cancel = true;
        }
        return cancel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sub_note_crs_fragment, container, false);
        adapter = new SubNoteCrsListAdapter(lecList);
        adapter.setCallback(this);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(() -> refresh(true));
        // Restores a spinner state that was set while the view was absent.
        swipeRefreshLayout.setRefreshing(refreshing);
        emptyView = rootView.findViewById(android.R.id.empty);
        EmptyRecyclerView recyclerView = swipeRefreshLayout.findViewById(android.R.id.list);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unhooks the adapter so that taps arriving after the view is gone no longer reach the
        // fragment.
        adapter.setCallback(null);
        swipeRefreshLayout = null;
        emptyView = null;
    }

    @Override
    public void onLectureOpen(int position, SubNoteCrsListItem item) {
        FragmentActivity activity = getActivity();
        if (activity != null)
            SubNoteSecActivity.show(activity, item);
    }

    public void refresh(final boolean force) {
        // Example: with no task held, a new one starts. With force true and a task still running,
        // neither branch runs. With force false and a task held, the cached list is shown again.
        if (mAsyncLecturesTask == null || (force && !mAsyncLecturesTask.isRunning())) {
            mAsyncLecturesTask = new AsyncSubNoteCrsDownloader(this, force);
            mAsyncLecturesTask.execute();
        } else if (!force) {
            // The spinner is switched on and off around a local redisplay of lecList; no network
            // call is made.
            setRefreshing(true);
            refreshComplete(lecList);
            setRefreshing(false);
        }
    }

    public void refreshComplete(List<SubNoteCrsListItem> result) {
        // When lecList itself is passed in, as refresh does, equals is true, so the list is never
        // cleared before it is copied from itself.
        if (!result.equals(lecList)) {
            lecList.clear();
            lecList.addAll(result);
        }
        if (adapter != null) {
            // Before onCreateView the adapter is null; the data is still stored for the view built
            // later.
            adapter.notifyDataSetChanged();
        }
    }

    private void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    private void setCallback(Context context) {
        if (context == null) {
            // Set to null in onDetach, after the listener has been removed.
            backPressDelegate = null;
        } else {
            backPressDelegate = (IBackPressDelegate) context;
        }
    }

    public SubNoteCrsListFragment newInstance() {
        return new SubNoteCrsListFragment();
    }

    private static class AsyncSubNoteCrsDownloader extends SubNoteCrsListDownloader {

        private final WeakReference<SubNoteCrsListFragment> refFragment;
        private boolean needLoading = true;

        AsyncSubNoteCrsDownloader(SubNoteCrsListFragment fragment, boolean force) {
            super(force);
            // The reference is weak so a pending task does not keep a destroyed fragment alive;
            // when get() returns null, every UI update is skipped.
            refFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onPreCall() {
            super.onPreCall();
            SubNoteCrsListFragment fragment = refFragment.get();
            // Items already held before the call are shown immediately and the spinner stays on.
            // needLoading then becomes false; onPostCall still applies the downloaded result.
            if (fragment != null && mItems.size() > 0) {
                needLoading = false;
                fragment.refreshComplete(mItems);
                fragment.setRefreshing(true);
            }
        }

        @Override
        public void onPostCall(Boolean result) {
            SubNoteCrsListFragment fragment = refFragment.get();
            if (fragment != null) {
                // On failure the shown list stays unchanged, but the spinner still turns off.
                if (result) {
                    fragment.refreshComplete(mItems);
                }
                fragment.setRefreshing(false);
                // Clearing the field lets the next refresh create a fresh task, because a task
                // object is executed once.
                fragment.mAsyncLecturesTask = null;
            }

            super.onPostCall(result);
        }
    }
}
