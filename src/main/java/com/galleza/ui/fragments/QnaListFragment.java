/*
 * Shows the Q&A board as a paged list, with a footer of question, answered and unanswered counts
 * and a button for asking a new question. The parser and the adapter share one ArrayList made in
 * onCreate. AsyncQnaListDownloader fills it one page at a time, loadItems refreshes the footer and
 * the adapter, and getNextListPageRecurse keeps requesting pages until the position in
 * mCurrentPosition is loaded. mListCurrentPage numbers requests from 1, and a failed download
 * steps it back so the same page is asked for again. Item clicks go to the host activity through
 * Callback.
 */
package com.galleza.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.BoardListItem;
import com.galleza.data.parsers.BoardListXmlParser;
import com.galleza.net.UrlHelper;
import com.galleza.net.downloaders.BoardListDownloader;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.QnaActivity;
import com.galleza.ui.adapters.QnaListAdapter;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.HtmlUtils;
import com.galleza.utils.PathUtils;
import com.galleza.utils.ResUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;
import com.galleza.views.EmptyRecyclerView;
import com.galleza.views.ProgressView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A list fragment representing a paged list of Q&amp;A items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callback} interface.
 */
public class QnaListFragment extends Fragment implements QnaListAdapter.Callback {

    static final String ARG_POSITION = "position";

    boolean isLargeLayout;

    private BoardListXmlParser mParser;

    /**
     * The current activated item position.
     */
    int mCurrentPosition = -1;
    /**
     * Last page requested. It is 0 before any request, so the pre-increment in getNextListPage
     * makes the first request page 1.
     */
    private int mListCurrentPage = 0;

    public interface Callback {
        void onItemSelected(int position, BoardListItem item);
    }

    private QnaListAdapter adapter;
    private TextView questionsCount;
    private TextView answeredCount;
    private TextView unAnsweredCount;
    private ProgressView progress;
    private AsyncQnaListDownloader mAsyncQnaListTask;

    /**
     * The fragment's current callback object, which is notified of list item clicks.
     */
    Callback mCallback;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public QnaListFragment() {
    }

    /**
     * Empties the parser and starts over at page 1.
     */
    public void reset() {
        mListCurrentPage = 0;
        mParser.reset();
        getNextListPage();
    }

    @Override
    public void getNextListPage() {
        mAsyncQnaListTask = new AsyncQnaListDownloader(this, mParser, ++mListCurrentPage);
        mAsyncQnaListTask.execute();
    }

    /**
     * With mCurrentPosition 30 and 25 items loaded, another page is requested; each successful
     * page comes back here through loadItems, until the loaded count reaches 30. At -1 nothing is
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
    private int getItemsCount(){
        if (mParser.getRemaining() > 0) {
            return adapter.getItemCount() - 1;
        }
        return adapter.getItemCount();
    }

    @Override
    public void onItemSelected(int position, BoardListItem item) {
        // Records the selection so it survives in saved state, then forwards it to the host.
        mCurrentPosition = position;
        mCallback.onItemSelected(position, item);
    }

    @Override
    public int getRemaining() {
        return mParser.getPagingRemaining();
    }

    private void loadItems() {
        // Returns early once onDestroyView has cleared the footer views. A page that arrives with
        // no view then neither updates the counts, notifies the adapter nor asks for more pages.
        if (mParser == null || adapter == null
                || questionsCount == null || answeredCount == null
                || unAnsweredCount == null) {
            return;
        }
        int questions = mParser.getQuestionsCount();
        questionsCount.setText(HtmlUtils.fromHtml(ResUtils.getString(R.string.questions_count, questions)));
        int answers = mParser.getAnswersCount();
        answeredCount.setText(HtmlUtils.fromHtml(ResUtils.getString(R.string.answered_count, answers)));
        // Unanswered is derived, not parsed: 50 questions and 42 answers show 8.
        unAnsweredCount.setText(HtmlUtils.fromHtml(ResUtils.getString(R.string.un_answered_count, questions - answers)));
        // The adapter gets the board's total count, not just the number of rows loaded so far.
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
                initState(activity.getIntent().getExtras());
            }
        }
        ArrayList<BoardListItem> items = new ArrayList<>();
        // The parser writes into the same list the adapter reads, so parsed items need only a
        // notify to show up.
        mParser = new BoardListXmlParser(items);
        adapter = new QnaListAdapter(items);
        adapter.setCallback(this);
    }

    /**
     * Checks run in order. Without a network the user gets a toast. A logged-in user with the demo
     * account ID gets an alert instead of the form, and any other logged-in user gets QnaActivity.
     * A user who is not logged in gets an alert that the feature needs a login.
     */
    private final View.OnClickListener newButtonClicked = v -> {
        if (!App.hasNetwork()) {
            Context context = v.getContext();
            ToastUtils.showToast(context, context.getString(R.string.msg_network_needed_to_proceed));
        } else if (App.auth().isLoggedIn()) {
            if ("demo_account".equals(App.auth().getUserID())) {
                DialogUtils.showAlertDialog(getActivity(), "demo_account");
            } else {
                QnaActivity.show(getActivity());
            }
        } else {
            DialogUtils.showAlertDialog(getActivity(), getString(R.string.msg_feature_needs_login));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qna_list_fragment, container, false);

        View footerLayout = view.findViewById(R.id.footer_layout);
        ViewDimension.setHeight(footerLayout, 130);
        questionsCount = footerLayout.findViewById(R.id.questions_count);
        ViewDimension.setTextStyle(questionsCount, 50);
        answeredCount = footerLayout.findViewById(R.id.answered_count);
        ViewDimension.setTextStyle(answeredCount, 50);
        unAnsweredCount = footerLayout.findViewById(R.id.un_answered_count);
        ViewDimension.setTextStyle(unAnsweredCount, 50);
        adapter.setCallback(this);
        progress = view.findViewById(R.id.progress);
        TextView empty = view.findViewById(android.R.id.empty);
        EmptyRecyclerView list = view.findViewById(android.R.id.list);
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        Button new_question = view.findViewById(R.id.new_button);
        ViewDimension.setHeight(new_question, 138);
        ViewDimension.setTextStyle(new_question, 40);
        new_question.setOnClickListener(newButtonClicked);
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
        // The download stops while paused, and the field is cleared so a new request can start on
        // the next onStart.
        BaseTask.safeCancel(mAsyncQnaListTask);
        mAsyncQnaListTask = null;
    }

    private void showCircularProgress() {
        if (progress != null) {
            // The null check covers calls that come after onDestroyView has cleared progress.
            progress.setRefreshing(true);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        questionsCount = null;
        answeredCount = null;
        unAnsweredCount = null;
        dismissCircularProgress();
        progress = null;
    }

    private void dismissCircularProgress() {
        if (progress != null) {
            progress.setRefreshing(false);
        }
    }

    private static class AsyncQnaListDownloader extends BoardListDownloader {

        private final WeakReference<QnaListFragment> refFragment;

        AsyncQnaListDownloader(QnaListFragment context, BoardListXmlParser parser, int currentPage) {
            super(parser, currentPage, UrlHelper.getQnaListUrl(currentPage), PathUtils.getOfflineQnaList());
            refFragment = new WeakReference<>(context);
            // Progress is shown as soon as the task is built, through the strong parameter, before
            // only a weak reference is kept.
            context.showCircularProgress();
        }

        @Override
        public void onPostCall(Boolean result) {
            QnaListFragment frag = refFragment.get();
            if (frag != null) {
                if (result) {
                    frag.loadItems();
                } else {
                    frag.mListCurrentPage--;
                }
                frag.dismissCircularProgress();
                frag.mAsyncQnaListTask = null;
            }
            super.onPostCall(result);
        }
    }
}
