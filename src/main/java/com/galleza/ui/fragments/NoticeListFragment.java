/*
 * Shows the notice board as a paged list. The parser and the adapter share one ArrayList made in
 * onCreate, so each page that AsyncNoticeListDownloader parses appears in the list once loadItems
 * calls notifyDataSetChanged. mListCurrentPage numbers the requests from 1, and a failed download
 * steps it back so the same page is asked for again. After each page, getNextListPageRecurse keeps
 * fetching until the list reaches mCurrentPosition, which comes from saved state or the activity's
 * intent, so a restored selection has a row to point at. Item clicks go to the host activity
 * through Callback.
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
 * A list fragment representing a paged list of notice items.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callback} interface.
 */
public class NoticeListFragment extends Fragment implements QnaListAdapter.Callback {

    static final String ARG_POSITION = "position";

    boolean isLargeLayout;

    private BoardListXmlParser mParser;

    /**
     * The current activated item position.
     */
    int mCurrentPosition = -1;
    /**
     * Last page requested. It is 0 before any request, so the first pre-increment asks for page 1.
     */
    private int mListCurrentPage = 0;

    public interface Callback {
        void onItemSelected(int position, BoardListItem item);
    }

    private QnaListAdapter adapter;
    private TextView totalCount;
    private ProgressWheel progress;
    private AsyncNoticeListDownloader mAsyncNoticeListTask;

    /**
     * The fragment's current callback object, which is notified of list item clicks.
     */
    Callback mCallback;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NoticeListFragment() {
    }

    /**
     * Any running download is cancelled and its field cleared first, so that task's failure path
     * leaves the page counter alone. Then the parser is emptied and loading starts again from page
     * 1.
     */
    public void reset() {
        BaseTask.safeCancel(mAsyncNoticeListTask);
        mAsyncNoticeListTask = null;
        mListCurrentPage = 0;
        mParser.reset();
        getNextListPage();
    }

    /**
     * Also the adapter's callback for more items. The page number is advanced before the request,
     * and a failed download undoes it in onPostCall.
     */
    @Override
    public void getNextListPage() {
        mAsyncNoticeListTask = new AsyncNoticeListDownloader(this, mParser, ++mListCurrentPage);
        mAsyncNoticeListTask.execute();
    }

    /**
     * With mCurrentPosition 45 and 40 items loaded, another page is requested; loadItems calls
     * back here after each page until the loaded count reaches 45. At -1 (no selection) nothing is
     * fetched.
     */
    void getNextListPageRecurse() {
        if (getItemsCount() < mCurrentPosition) {
            getNextListPage();
        }
    }

    /**
     * While the parser reports items remaining, one adapter row is left out of the count, so an
     * adapter count of 21 gives 20.
     */
    private int getItemsCount() {
        if (mParser.getRemaining() > 0) {
            return adapter.getItemCount() - 1;
        }
        return adapter.getItemCount();
    }

    @Override
    public void onItemSelected(int position, BoardListItem item) {
        // Records the selection so onSaveInstanceState can keep it, then forwards it to the host.
        mCurrentPosition = position;
        mCallback.onItemSelected(position, item);
    }

    @Override
    public int getRemaining() {
        return mParser.getPagingRemaining();
    }

    private void loadItems() {
        int count = mParser.getTotalCount();
        // The footer total is built from an HTML-formatted string resource. After the adapter
        // refresh, another page may be requested to reach mCurrentPosition.
        totalCount.setText(HtmlUtils.fromHtml(getString(R.string.total_count, count)));
        adapter.setTotalCount(mParser.getTotalCount());
        adapter.notifyDataSetChanged();
        getNextListPageRecurse();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Activities containing this fragment must implement its callbacks.
        try {
            // The host must implement Callback; otherwise attaching fails with a
            // ClassCastException that names the context.
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnItemSelectedListener");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real selection is saved. If it is absent, initState leaves the default of -1.
        if (mCurrentPosition > -1) {
            outState.putInt(ARG_POSITION, mCurrentPosition);
        }
    }

    private void initState(Bundle bundle) {
        if (bundle != null) {
            mCurrentPosition = bundle.getInt(ARG_POSITION, -1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLargeLayout = WindowUtils.isLargeScreen();

        // Saved state takes priority; on a fresh start, the launching intent's extras can supply
        // the position under the same key.
        if (savedInstanceState != null) {
            initState(savedInstanceState);
        } else {
            // Since I need the intents extra bundle
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    initState(intent.getExtras());
                }
            }
        }
        ArrayList<BoardListItem> items = new ArrayList<>();
        // The parser writes into the same list the adapter reads, so parsed items need only a
        // notify to show up.
        mParser = new BoardListXmlParser(items);
        adapter = new QnaListAdapter(items);
        adapter.setCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notice_list_fragment, container, false);

        View footerLayout = view.findViewById(R.id.footer_layout);
        ViewDimension.setHeight(footerLayout, 130);
        totalCount = footerLayout.findViewById(R.id.total_count);
        ViewDimension.setTextStyle(totalCount, 50);
        adapter.setCallback(this);
        progress = view.findViewById(R.id.progress);
        TextView empty = view.findViewById(android.R.id.empty);
        EmptyRecyclerView list = view.findViewById(android.R.id.list);
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the parser's doNotSkip is true a page is requested; otherwise only the catch-up
        // toward mCurrentPosition runs.
        if (mParser.doNotSkip()) {
            getNextListPage();
        } else {
            getNextListPageRecurse();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The download stops while paused. The field is cleared, so if that task still reports
        // failure, the identity check in onPostCall does not match and the page counter stays.
        BaseTask.safeCancel(mAsyncNoticeListTask);
        mAsyncNoticeListTask = null;
    }

    private void showCircularProgress() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
            progress.spin();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        totalCount = null;
        dismissCircularProgress();
        progress = null;
    }

    private void dismissCircularProgress() {
        if (progress != null) {
            progress.stopSpinning();
            progress.setVisibility(View.GONE);
        }
    }

    private static class AsyncNoticeListDownloader extends BoardListDownloader {

        private final WeakReference<NoticeListFragment> refFragment;

        AsyncNoticeListDownloader(NoticeListFragment context, BoardListXmlParser parser, int currentPage) {
            super(parser, currentPage, UrlHelper.getNoticeListUrl(currentPage), PathUtils.getOfflineNoticeList());
            refFragment = new WeakReference<>(context);
            // Progress is shown as soon as the task is built, through the strong parameter, before
            // only a weak reference is kept.
            context.showCircularProgress();
        }

        @Override
        public void onPostCall(Boolean result) {
            NoticeListFragment frag = refFragment.get();
            if (result && frag != null) {
                frag.loadItems();
                frag.dismissCircularProgress();
                frag.mAsyncNoticeListTask = null;
            } else if (frag != null && frag.mAsyncNoticeListTask == this) {
                frag.mListCurrentPage--;
                frag.dismissCircularProgress();
                frag.mAsyncNoticeListTask = null;
            }
            super.onPostCall(result);
        }
    }
}
