/*
 * Shows the news board as a paged list and reports each selection to the host's Callback. The
 * parser and the adapter share one list created in onCreate, so each page parsed by
 * AsyncNewsListDownloader appears once loadItems notifies the adapter. Pages are numbered from 1
 * through mListCurrentPage. After each successful page, getNextListPageRecurse keeps fetching
 * until the list reaches past the restored selection mCurrentPosition. onPause cancels any running
 * download and steps the page counter back so that page is requested again later.
 */
package com.galleza.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galleza.R;
import com.galleza.data.BoardListItem;
import com.galleza.data.parsers.BoardListXmlParser;
import com.galleza.net.UrlHelper;
import com.galleza.net.downloaders.BoardListDownloader;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.adapters.QnaListAdapter;
import com.galleza.utils.HtmlUtils;
import com.galleza.utils.PathUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;
import com.galleza.views.EmptyRecyclerView;
import com.galleza.views.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A fragment showing a paged list of news items.
 * <p/>
 * The host activity must implement the "callback" interface, which is notified of item selections.
 */
public class NewsListFragment extends Fragment implements QnaListAdapter.Callback {

    static final String ARG_POSITION = "position";
    private TextView totalCount;
    private AsyncNewsListDownloader mAsyncNewsListTask;
    private BoardListXmlParser mParser;
    private QnaListAdapter adapter;
    private ProgressWheel progress;
    boolean isLargeLayout;
    Callback mCallback;
    /**
     * Position of the last selected item, -1 when none; restored from saved state or from the
     * launching intent.
     */
    int mCurrentPosition = -1;

    public interface Callback {
        void onItemSelected(int position, BoardListItem item);
    }

    private int mListCurrentPage = 0;

    /**
     * Starts over from the first page: the counter goes to 0, the parser state is cleared, and
     * then page 1 is requested.
     */
    public void reset() {
        mListCurrentPage = 0;
        mParser.reset();

        getNextListPage();
    }

    /**
     * Pre-increments, so the first call after creation or reset asks for page 1. It is part of the
     * adapter's Callback interface as well.
     */
    @Override
    public void getNextListPage() {
        mAsyncNewsListTask = new AsyncNewsListDownloader(this, mParser, ++mListCurrentPage);
        mAsyncNewsListTask.execute();
    }

    /**
     * Example: with 20 loaded items and a saved position of 25, 20 <= 25, so another page is
     * fetched; loadItems calls this again after each page until the count exceeds the position.
     */
    void getNextListPageRecurse() {
        int cnt = getItemsCount();
        if (cnt <= mCurrentPosition)
            getNextListPage();
    }

    private int getItemsCount() {
        int cnt = adapter.getItemCount();

        if (mParser.getRemaining() > 0)
            cnt -= 1; // exclude the load-more row

        return cnt;
    }

    @Override
    public void onItemSelected(int position, BoardListItem item) {
        mCurrentPosition = position;
        mCallback.onItemSelected(position, item);
    }

    @Override
    public int getRemaining() {
        return mParser.getPagingRemaining();
    }

    private void loadItems() {
        // Shows the parser's total count in the footer as HTML-formatted text and hands the same
        // total to the adapter.
        totalCount.setText(HtmlUtils.fromHtml(getString(R.string.total_count, mParser.getTotalCount())));
        adapter.setTotalCount(mParser.getTotalCount());

        adapter.notifyDataSetChanged();
        getNextListPageRecurse();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement Callback; a mismatch fails at attach time with a more
            // descriptive message.
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a real selection is saved, so an absent key later reads back as -1.
        if (mCurrentPosition > -1) {
            bundle.putInt(ARG_POSITION, mCurrentPosition);
        }
    }

    private void initState(Bundle bundle) {
        if (null != bundle) {
            mCurrentPosition = bundle.getInt(ARG_POSITION, -1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLargeLayout = WindowUtils.isLargeScreen();

        // Saved state takes priority; the launching intent's extras are used only on first
        // creation.
        if (savedInstanceState != null) {
            initState(savedInstanceState);
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    initState(intent.getExtras());
                }
            }
        }


        // The same list instance goes to parser and adapter, so parsing appends directly into what
        // the adapter displays.
        ArrayList<BoardListItem> arrayList = new ArrayList<>();
        mParser = new BoardListXmlParser(arrayList);
        adapter = new QnaListAdapter(arrayList);
        adapter.setCallback(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.news_list_fragment, container, false);
        View status = view.findViewById(R.id.footer_layout);
        ViewDimension.setHeight(status, 130f);
        totalCount = status.findViewById(R.id.total_count);
        ViewDimension.setTextStyle(totalCount, 50f);
        adapter.setCallback(this);
        progress = view.findViewById(R.id.progress);
        TextView emptyView = view.findViewById(android.R.id.empty);

        EmptyRecyclerView mRecyclerView = view.findViewById(android.R.id.list);
        mRecyclerView.setEmptyView(emptyView);
        mRecyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On start, a page is fetched when the parser's doNotSkip is true; otherwise it only
        // checks whether the restored selection still needs more pages.
        if (mParser.doNotSkip())
            getNextListPage();
        else
            getNextListPageRecurse();
    }

    @Override
    public void onPause() {
        super.onPause();

        // For example, with page 3 in flight the counter drops to 2, and the next getNextListPage
        // asks for page 3 again.
        if (mAsyncNewsListTask != null)
            mListCurrentPage--; // the cancelled page is requested again
        BaseTask.safeCancel(mAsyncNewsListTask);
        mAsyncNewsListTask = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        totalCount = null;
        dismissCircularProgress();
        progress = null;
    }

    private void showCircularProgress() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
            progress.spin();
        }
    }

    private void dismissCircularProgress() {
        if (progress != null) {
            progress.stopSpinning();
            progress.setVisibility(View.GONE);
        }
    }

    private static class AsyncNewsListDownloader extends BoardListDownloader {

        private final WeakReference<NewsListFragment> refFragment;

        AsyncNewsListDownloader(NewsListFragment fragment, BoardListXmlParser paser, int page) {
            super(paser, page, UrlHelper.getNewsListUrl(page), PathUtils.getOfflineNewsList());
            this.refFragment = new WeakReference<>(fragment);
            // The spinner is shown as soon as a download is constructed, before it is executed.
            fragment.showCircularProgress();
        }

        @Override
        public void onPostCall(Boolean result) {
            NewsListFragment fragment = refFragment.get();
            // Only a successful page updates the list; any finished page hides the spinner and
            // clears the task reference.
            if (fragment != null) {
                if (result)
                    fragment.loadItems();
                fragment.dismissCircularProgress();
                fragment.mAsyncNewsListTask = null;
            }

            super.onPostCall(result);
        }
    }
}
