/*
 * Shows the user's paid lectures in tabs grouped by course tab mode, plus a separate bonus tab,
 * and lets the user filter them, mark them as favorite or hidden, and resume playback. Two
 * downloaders run side by side: paid at index 0 and bonus at index 1 of mAsyncLecturesTasks. Each
 * loads cached items in onPreCall (STATE_LOCAL), downloads in call, and reports back in onPostCall
 * (STATE_REMOTE). The fragment acts only when both tasks are in the same phase: it rebuilds
 * lecList from both item lists, creates one LectureFilter per tab, and sends the merged tab set to
 * the host activity. The host context is cast to Callback, IBackPressDelegate and
 * TabModeInterface.TabModeDelegate. Favorite and hidden changes are stored with
 * putFavorite/putHidden before the server request and are reverted if the request fails.
 */
package com.galleza.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureFilter;
import com.galleza.data.LectureListItem;
import com.galleza.data.LectureListMeta;
import com.galleza.data.SectionListItem;
import com.galleza.data.parsers.CrsListUpdater;
import com.galleza.net.UrlHelper;
import com.galleza.net.downloaders.LectureFavoriteHiddenUpdater;
import com.galleza.net.downloaders.LectureListDownloader;
import com.galleza.net.downloaders.PlayOfflineTask;
import com.galleza.net.downloaders.PlayStreamTask;
import com.galleza.net.downloaders.SectionListDownloader;
import com.galleza.storage.pref.P;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.AdvBrowserActivity;
import com.galleza.ui.LecturesFreeActivity;
import com.galleza.ui.SectionsActivity;
import com.galleza.ui.adapters.LectureListPaidAdapter;
import com.galleza.ui.dialogs.MyListDialog;
import com.galleza.utils.ColorUtils;
import com.galleza.utils.HtmlUtils;
import com.galleza.utils.ResUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.views.EmptyRecyclerView;
import com.galleza.views.LectureFilterButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class LecturesPaidFragment extends Fragment implements TabModeInterface.TabModeListener, LectureListPaidAdapter.Callback, IBackPressedListener, UiRefreshProgress {

    /**
     * Key for favoriteNotShown; it is read from saved state, or on first creation from the
     * activity's intent extras.
     */
    static final String ARG_FAVORITE_NOT_SHOWN = "favoriteNotShown";
    /**
     * Keeps the spinner state so onCreateView can restore it when the view is rebuilt after a
     * refresh has started.
     */
    private boolean refreshing = false;
    private TabModeInterface.TabModeDelegate tabModeDelegate;
    private Callback callback;
    private IBackPressDelegate backPressDelegate;

    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;
    private TextView emptyTextView;
    private Button emptyGoFreeButton;
    private LectureFilterButton subjectsButton;
    private LectureFilterButton professorsButton;
    private LectureFilterButton categoriesButton;
    private View filterLayout;

    private CheckBox favoritesButton;
    private CheckBox allButton;
    private CheckBox hiddenButton;
    private View footerLayout;

    private LectureListPaidAdapter adapter;
    private AsyncSectionContinueTask mAsyncContinueTask;
    /**
     * Index 0 holds the paid downloader and index 1 the bonus downloader. Several methods compare
     * the two states, and raiseCrsTabsChanged clears both slots after the remote phase, which lets
     * the next refresh start new downloads.
     */
    private final AsyncCrsDownloader[] mAsyncLecturesTasks = new AsyncCrsDownloader[2];
    /**
     * Passed to the adapter when the view is created and refilled in place with clear/addAll,
     * never reassigned, because it is final.
     */
    private final List<LectureListItem> lecList = new ArrayList<>();
    //
    // filters
    //
    private final SparseArray<LectureFilter> allFilters = new SparseArray<>();
    private LectureFilter mFilter;
    /**
     * -1 until a tab is chosen; refreshComplete then falls back to the first key of allFilters.
     */
    private int tabMode = -1;
    /**
     * While true, the first refresh that has a filter clicks the favorites button once and then
     * sets this to false.
     */
    private boolean favoriteNotShown = true;

    @Override
    public void onLeftButtonClicked(int position, LectureListItem lecturePaid) {
        // Cancels any earlier continue request so that only the latest tap leads to playback.
        BaseTask.safeCancel(mAsyncContinueTask);
        FragmentActivity act = getActivity();
        if (act != null) {
            mAsyncContinueTask = new AsyncSectionContinueTask(act, this, lecturePaid);
            mAsyncContinueTask.execute();
        }
    }

    @Override
    public void onRightButtonClicked(int position, LectureListItem lecturePaid) {
        // Opening the Q&A page needs network; without it a toast is shown instead.
        Context context = getContext();
        if (context != null) {
            if (App.hasNetwork()) {
                AdvBrowserActivity.showPQnA(context, lecturePaid);
            } else {
                ToastUtils.showToast(context, R.string.msg_network_needed_to_proceed);
            }
        }
    }

    @Override
    public void onDefaultClicked(int position, LectureListItem lecturePaid) {
        Context context = getContext();
        if (context != null) {
            SectionsActivity.show(context, lecturePaid);
        }
    }

    @Override
    public void onLectureHide(int position, LectureListItem lecturePaid, boolean isOn) {
        // The local flag is written before the request so updateCountTitle below sees the new
        // value at once; AsyncHiddenUpdater writes the opposite value if the request fails.
        P.lectureList(lecturePaid.userId).putHidden(lecturePaid.CrsCode, lecturePaid.OpenCrsCode, isOn);

        AsyncHiddenUpdater tasks = new AsyncHiddenUpdater(this, lecturePaid, isOn);
        tasks.execute();

        updateCountTitle();
    }

    @Override
    public void onLectureFavorite(int position, LectureListItem lecturePaid, boolean isOn) {
        // Same order as hiding: local flag first, server request second, with the flag reverted by
        // AsyncFavoriteUpdater on failure.
        P.lectureList(lecturePaid.userId).putFavorite(lecturePaid.CrsCode, lecturePaid.OpenCrsCode, isOn);

        AsyncFavoriteUpdater tasks = new AsyncFavoriteUpdater(this, lecturePaid, isOn);
        tasks.execute();

        updateCountTitle();
    }

    /**
     * With count 0 or less, returns the plain title. Otherwise the format resource gets the accent
     * color as a '#' hex string without alpha plus the count, and the result goes through
     * String.format with the count once more before it is parsed as HTML.
     */
    private Spanned getCountTitle(int titleId, int titleFormatId, int count) {
        return (count <= 0) ? new SpannedString(ResUtils.getString(titleId)) :
                HtmlUtils.fromHtml(String.format(ResUtils.getString(titleFormatId,
                        "#" + ColorUtils.withoutAlpha(ResUtils.getColor(R.color.colorAccent)), count), count));
    }

    @SuppressWarnings("ConstantConditions")
    public void updateCountTitle() {
        // Returns early when the footer is not inflated yet, e.g. when a hide request finishes
        // before onCreateView.
        if (favoritesButton == null || allButton == null || hiddenButton == null)
            return;

        int count;
        count = adapter.getFavoriteVisibleLectures().size();
        favoritesButton.setText(getCountTitle(R.string.title_favorites, R.string.title_favorites_format, count));
        // Favorites and hidden are disabled at a count of 0 so an empty view can't be selected;
        // the all button has no such check.
        favoritesButton.setEnabled(count > 0);

        count = adapter.getAllHiddenLectures().size();
        hiddenButton.setText(getCountTitle(R.string.title_hidden, R.string.title_hidden_format, count));
        hiddenButton.setEnabled(count > 0);

        count = adapter.getAllMainLectures().size();
        allButton.setText(getCountTitle(R.string.title_all, R.string.title_all_format, count));

        // The empty-list text follows the active footer view. The go-free button shows only when
        // no paid lecture exists at all, not when a filter merely hides them.
        if (emptyTextView != null && emptyGoFreeButton != null) {
            emptyGoFreeButton.setVisibility(View.GONE);

            if (adapter.isFavoriteFiltered()) {
                emptyTextView.setText(R.string.lectures_not_available_favorite);
            } else if (adapter.isHiddenFiltered()) {
                emptyTextView.setText(R.string.lectures_not_available_hidden);
            } else {
                if (lecList.size() <= 0) {
                    emptyTextView.setText(R.string.lectures_not_available_go_free);
                    emptyGoFreeButton.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setText(R.string.lectures_not_available_paid);
                }
            }
        }
    }

    /**
     * Makes the three footer checkboxes behave as one exclusive choice: favorites, all or hidden.
     */
    private final View.OnClickListener onFooterListener = new View.OnClickListener() {
        // A checked box gets the gray background and an unchecked one gets the default filter
        // drawable. All three use hiddenButton's context to resolve the color.
        private void toggleViewStates(boolean favorite, boolean all, boolean hidden) {
            favoritesButton.setChecked(favorite);
            if (favorite)
                favoritesButton.setBackgroundColor(ContextCompat.getColor(hiddenButton.getContext(), R.color.gray_text));
            else
                favoritesButton.setBackgroundResource(R.drawable.lecture_filter_background);

            allButton.setChecked(all);
            if (all)
                allButton.setBackgroundColor(ContextCompat.getColor(hiddenButton.getContext(), R.color.gray_text));
            else
                allButton.setBackgroundResource(R.drawable.lecture_filter_background);

            hiddenButton.setChecked(hidden);
            if (hidden)
                hiddenButton.setBackgroundColor(ContextCompat.getColor(hiddenButton.getContext(), R.color.gray_text));
            else
                hiddenButton.setBackgroundResource(R.drawable.lecture_filter_background);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.all:
                    // The all view shows the subject/professor/category filter row; the favorites
                    // and hidden views hide it.
                    adapter.setMainFilter();
                    adapter.notifyDataSetChanged();
                    toggleViewStates(false, true, false);
                    filterLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.favorites:
                    // If the adapter refuses the favorites view, the button is disabled and
                    // allButton.performClick re-enters this listener with R.id.all. On that path
                    // updateCountTitle runs twice.
                    if (adapter.setFavoriteVisibleFilter()) {
                        adapter.notifyDataSetChanged();
                        toggleViewStates(true, false, false);
                        filterLayout.setVisibility(View.GONE);
                    } else {
                        v.setEnabled(false);
                        toggleViewStates(false, true, false);
                        allButton.performClick();
                    }
                    break;
                case R.id.hidden:
                    // Same fallback as favorites: when setHiddenFilter returns false, the all view
                    // is selected instead.
                    if (adapter.setHiddenFilter()) {
                        adapter.notifyDataSetChanged();
                        toggleViewStates(false, false, true);
                        filterLayout.setVisibility(View.GONE);
                    } else {
                        v.setEnabled(false);
                        toggleViewStates(false, true, false);
                        allButton.performClick();
                    }
                    break;

            }
            updateCountTitle();
        }
    };

    /**
     * Only favoriteNotShown is restored; if the key is missing, the current value is kept.
     */
    protected void initState(final Bundle savedState) {
        if (savedState != null) {
            favoriteNotShown = savedState.getBoolean(ARG_FAVORITE_NOT_SHOWN, favoriteNotShown);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_FAVORITE_NOT_SHOWN, favoriteNotShown);
    }

    @Override
    public void onAttach(Context context) {
        // setCallback must run first, because the next two lines use the delegates it assigns; a
        // host that lacks any of the three interfaces causes a ClassCastException here.
        super.onAttach(context);
        setCallback(context);
        tabModeDelegate.setBackTabModeListener(this);
        backPressDelegate.addBackPressListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the flag comes from saved state. On first creation it comes from the
        // activity intent, so the caller can turn off the automatic switch to the favorites view.
        if (savedInstanceState != null) {
            initState(savedInstanceState);
        } else {
            Activity act = getActivity();
            if (act != null) {
                Intent intent = act.getIntent();
                if (intent != null) {
                    Bundle savedState = intent.getExtras();
                    initState(savedState);
                }
            }
        }
        setCallback(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A soft refresh: if both downloaders still exist, it only re-applies the current list;
        // otherwise new downloads start (see refresh).
        refresh(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters before setCallback(null), which nulls the delegates these calls need.
        tabModeDelegate.clearTabModeListener();
        backPressDelegate.removeBackPressListener(this);
        setCallback(null);
    }

    @Override
    public boolean onBackPressed() {
        // Cancels both downloaders and clears their slots. The return value is true when either
        // cancel reports success or the spinner was showing, so the back press counts as handled.
        boolean isCancelled = BaseTask.safeCancel(mAsyncLecturesTasks[0]);
        mAsyncLecturesTasks[0] = null;
        isCancelled |= BaseTask.safeCancel(mAsyncLecturesTasks[1]);
        mAsyncLecturesTasks[1] = null;
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            isCancelled = true;
            swipeRefreshLayout.setRefreshing(false);
        }
        return isCancelled;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lectures_paid_fragment, container, false);

        // A new adapter is created for each view, over the same lecList, so the list survives view
        // recreation.
        adapter = new LectureListPaidAdapter(lecList);
        adapter.setCallback(this);

        // filter
        filterLayout = root.findViewById(R.id.filter_layout);
        ViewDimension.setHeight(filterLayout, 120);
        subjectsButton = filterLayout.findViewById(R.id.subjects);
        subjectsButton.setOnClickListener(dialogFilterClick);
        professorsButton = filterLayout.findViewById(R.id.professors);
        professorsButton.setOnClickListener(dialogFilterClick);
        categoriesButton = filterLayout.findViewById(R.id.categories);
        categoriesButton.setOnClickListener(dialogFilterClick);

        // list
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh always asks for a hard refresh.
        swipeRefreshLayout.setOnRefreshListener(() -> refresh(true));
        swipeRefreshLayout.setRefreshing(refreshing);

        emptyView = root.findViewById(android.R.id.empty);
        emptyTextView = emptyView.findViewById(R.id.empty_text);
        emptyGoFreeButton = emptyView.findViewById(R.id.go_free);
        emptyGoFreeButton.setOnClickListener(v -> LecturesFreeActivity.show(v.getContext()));

        EmptyRecyclerView lecView = swipeRefreshLayout.findViewById(android.R.id.list);
        lecView.setEmptyView(emptyView);
        lecView.setAdapter(adapter);

        // footer
        footerLayout = root.findViewById(R.id.footer_layout);
        ViewDimension.setHeight(footerLayout, 160);

        favoritesButton = footerLayout.findViewById(R.id.favorites);
        ViewDimension.setTextStyle(favoritesButton, 50);
        favoritesButton.setOnClickListener(onFooterListener);
        allButton = footerLayout.findViewById(R.id.all);
        ViewDimension.setTextStyle(allButton, 50);
        allButton.setOnClickListener(onFooterListener);
        hiddenButton = footerLayout.findViewById(R.id.hidden);
        ViewDimension.setTextStyle(hiddenButton, 50);
        hiddenButton.setOnClickListener(onFooterListener);

        return root;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter callback and nulls the views that other methods null-check before
        // use.
        adapter.setCallback(null);
        swipeRefreshLayout = null;
        emptyView = null;
        emptyTextView = null;
        emptyGoFreeButton = null;
        subjectsButton = null;
        professorsButton = null;
        categoriesButton = null;
    }

    @Override
    public void onTabModeChanged(int tabMode, String tabName) {
        // The mode is stored even when no filter exists for it yet, so refreshComplete does not
        // replace it with the first tab later.
        this.tabMode = tabMode;

        LectureFilter mainFilter = allFilters.get(tabMode);
        if (mainFilter == null)
            return;

        mFilter = mainFilter;
        adapter.initFilters(mainFilter);
        setFilter();

        // The bonus tab has no favorite/hidden footer; other tabs show it and update its counts.
        if (tabMode == AsyncCrsBonusDownloader.TAB_MODE) {
            footerLayout.setVisibility(View.GONE);
        } else {
            footerLayout.setVisibility(View.VISIBLE);
            updateCountTitle();
        }
    }

    /**
     * Applies mFilter to the adapter and saves it for this user and tab. It then clicks the
     * checked favorites or hidden button again, so the chosen footer view is rebuilt on top of the
     * new filter.
     */
    @SuppressWarnings("ConstantConditions")
    private void setFilter() {
        if (mFilter == null)
            return;

        // Validation runs before setMainFilter so the adapter filters with values that fit the
        // current data.
        adapter.validateFilter(mFilter);
        adapter.setMainFilter();
        if (tabMode == AsyncCrsBonusDownloader.TAB_MODE) {
            // In the bonus tab the subject/professor/category filtering is turned off on top of
            // the main filter.
            adapter.setDisabledFilter();
        }

        // The arguments match LectureFilter.getInstance in initMainFilters, with the same 1 and
        // tab mode, so the saved filter is the one loaded for this tab on the next rebuild.
        mFilter.save(App.auth().getUserID(), 1, tabMode);

        if (subjectsButton != null && professorsButton != null && categoriesButton != null) {
            subjectsButton.setText(mFilter.getSubject());
            professorsButton.setText(mFilter.getProfessor());
            categoriesButton.setText(mFilter.getCategory());
        }

        adapter.notifyDataSetChanged();

        // Sets the text only while the list is empty: offline mode gets its own message, and
        // updateCountTitle may overwrite it later.
        if (emptyView != null && adapter.getItemCount() <= 0) {
            if (App.hasNetwork())
                emptyTextView.setText(R.string.lectures_not_available);
            else
                emptyTextView.setText(R.string.msg_running_in_offline_mode);
        }

        // performClick runs onFooterListener, which re-applies the favorites or hidden view; if
        // that view is now empty, the listener falls back to all.
        if (favoritesButton != null && favoritesButton.isChecked()) {
            favoritesButton.performClick();
        } else if (hiddenButton != null && hiddenButton.isChecked()) {
            hiddenButton.performClick();
        }
    }

    //
    // dialogs
    //
    private final View.OnClickListener dialogFilterClick = new View.OnClickListener() {

        // Stores the chosen subject and posts asyncSetFilter to the button's message queue, so
        // setFilter runs after this click has been handled; the label is updated right away.
        private final MyListDialog.MyListDialogListener filterSubjectListener = new MyListDialog.MyListDialogListener() {
            @Override
            public void onItemClicked(MyListDialog dialog, int which) {
                if (mFilter == null)
                    return;

                if (subjectsButton == null)
                    return;

                String subjFilter = dialog.getItem(which);
                mFilter.setSubject(subjFilter);
                subjectsButton.post(asyncSetFilter);
                subjectsButton.setText(mFilter.getSubject());

                dialog.dismiss();
            }
        };

        // Same flow as the subject listener, applied to the professor value.
        private final MyListDialog.MyListDialogListener filterProfessorListener = new MyListDialog.MyListDialogListener() {
            @Override
            public void onItemClicked(MyListDialog dialog, int which) {
                if (mFilter == null)
                    return;

                if (professorsButton == null)
                    return;

                String profFilter = dialog.getItem(which);
                mFilter.setProfessor(profFilter);
                professorsButton.post(asyncSetFilter);
                professorsButton.setText(mFilter.getProfessor());

                dialog.dismiss();
            }
        };

        // Same flow as the subject listener, applied to the category value.
        private final MyListDialog.MyListDialogListener filterCategoryListener = new MyListDialog.MyListDialogListener() {
            @Override
            public void onItemClicked(MyListDialog dialog, int which) {
                if (mFilter == null)
                    return;

                if (categoriesButton == null)
                    return;

                String cateFilter = dialog.getItem(which);
                mFilter.setCategory(cateFilter);
                categoriesButton.post(asyncSetFilter);
                categoriesButton.setText(mFilter.getCategory());

                dialog.dismiss();
            }
        };

        // Opens a single-choice dialog for the tapped filter button. No dialog is shown without an
        // activity, without a current filter, or when the adapter offers no values for that field.
        @Override
        public void onClick(View v) {
            final FragmentActivity act = getActivity();
            if (act == null || mFilter == null)
                return;

            int pos;
            MyListDialog.MyListDialogListener dialogListener = null;
            List<String> items = null;
            MyListDialog dialog = new MyListDialog(act);
            dialog.setCanceledOnTouchOutside(true);

            switch (v.getId()) {
                case R.id.subjects:
                    // The dialog titles are literal Korean labels for subject, professor and
                    // lecture type; the tags 1 to 3 tell the three dialogs apart.
                    dialog.setTitle("과목");
                    dialog.setTag(1);
                    items = adapter.getSubjectFilters();
                    if (items.size() <= 0)
                        return;
                    // indexOf gives -1 when the current value is not among the items; that value
                    // is passed on to setSingleChoiceItems unchanged.
                    pos = items.indexOf(mFilter.getSubject());
                    dialogListener = filterSubjectListener;
                    break;
                case R.id.professors:
                    dialog.setTitle("교수");
                    dialog.setTag(2);
                    items = adapter.getProfessorFilters();
                    if (items.size() <= 0)
                        return;
                    pos = items.indexOf(mFilter.getProfessor());
                    dialogListener = filterProfessorListener;
                    break;
                case R.id.categories:
                    dialog.setTitle("강의유형");
                    dialog.setTag(3);
                    items = adapter.getCategoryFilters();
                    if (items.size() <= 0)
                        return;
                    pos = items.indexOf(mFilter.getCategory());
                    dialogListener = filterCategoryListener;
                    break;
                default:
                    return;
            }

            String[] data = items.toArray(new String[items.size()]);
            dialog.setSingleChoiceItems(data, pos, dialogListener);
            dialog.show();
        }
    };

    /**
     * Lets the dialog listeners run setFilter later through View.post instead of inside the dialog
     * click.
     */
    protected Runnable asyncSetFilter = () -> setFilter();

    /**
     * Returns a new fragment with no arguments; this instance's state plays no part.
     */
    public LecturesPaidFragment newInstance() {
        return new LecturesPaidFragment();
    }

    //
    // task: crs download <-
    //
    private static class AsyncCrsDownloader extends LectureListDownloader {

        static final int STATE_LOCAL = 1;
        static final int STATE_REMOTE = 2;

        @Override
        public Boolean call() {
            // On success with network, the downloaded items replace the local store. Offline,
            // softUpdateLocalLectures returns a merged list that replaces mItems, but only while
            // the fragment still exists.
            boolean isSucc = super.call();
            if (isSucc) {
                if (App.hasNetwork()) {
                    CrsListUpdater.hardUpdateLocalLectures(lectureType, mItems, false);
                } else { // soft update
                    LecturesPaidFragment fm = refFragment.get();
                    if (fm != null) {
                        List<LectureListItem> list = CrsListUpdater.softUpdateLocalLectures(lectureType, mItems, false);
                        mItems.clear();
                        mItems.addAll(list);
                    }
                }
            }
            return isSucc;
        }

        /**
         * Read by the fragment to decide when both tasks are in the same phase.
         */
        int state = 0;
        protected final WeakReference<LecturesPaidFragment> refFragment;

        AsyncCrsDownloader(LecturesPaidFragment fm, int type, boolean hard) {
            super(type, hard, false);
            refFragment = new WeakReference<>(fm);
            // Marked as running from construction, so refresh treats a new pair as busy even
            // before execute.
            running = true;
        }
    }

    private static class AsyncCrsPaidDownloader extends AsyncCrsDownloader {

        AsyncCrsPaidDownloader(LecturesPaidFragment fm, boolean hard) {
            // Type 1 selects the paid lecture list.
            super(fm, 1, hard);
        }

        /**
         * Loads cached items so the list can show before the network answers. initMainFilters and
         * raiseCrsTabsChanged do nothing until both tasks reach STATE_LOCAL, so the task that gets
         * there second fills in the tabs.
         */
        @Override
        public void onPreCall() {
            super.onPreCall();

            state = STATE_LOCAL;

            LecturesPaidFragment fm = refFragment.get();
            if (fm != null) {
                loadItemsFromFile(false, false);
                fm.initMainFilters();
                fm.refreshComplete(mItems);
                fm.raiseCrsTabsChanged(true);
            }
        }

        @Override
        public void onPostCall(Boolean result) {
            // STATE_REMOTE is set whether or not the download succeeded, so the other task's phase
            // checks can still match.
            state = STATE_REMOTE;

            LecturesPaidFragment fm = refFragment.get();
            if (fm != null) {
                if (result) {
                    fm.initMainFilters();
                    fm.refreshComplete(mItems);
                    fm.raiseCrsTabsChanged(false);
                }
                // The spinner is stopped even on failure, so it goes off when the first of the two
                // tasks finishes.
                fm.setRefreshing(false);
            }
            super.onPostCall(result);
        }
    }

    private static class AsyncCrsBonusDownloader extends AsyncCrsDownloader {

        /**
         * Fixed tab mode for bonus lectures; the fragment also uses it to hide the footer and turn
         * off filtering.
         */
        static final int TAB_MODE = 999;
        final String tabName = ResUtils.getString(R.string.title_lectures_bonus);

        AsyncCrsBonusDownloader(LecturesPaidFragment fm, boolean hard) {
            // Type 2 selects the bonus lecture list.
            super(fm, 2, hard);
        }

        @Override
        public void onPreCall() {
            super.onPreCall();

            state = STATE_LOCAL;

            LecturesPaidFragment fm = refFragment.get();
            if (fm != null) {
                loadItemsFromFile(false, false);
                // Cached bonus items are trimmed to the bonus tab before the fragment sees them,
                // just as downloaded ones are in call.
                updateCrsTabs();
                fm.initMainFilters();
                fm.refreshComplete(mItems);
                fm.raiseCrsTabsChanged(true);
            }
        }

        @Override
        public Boolean call() {
            // An empty download counts as a failure here, so onPostCall leaves the current list
            // alone.
            boolean isSucc = super.call() && mItems.size() > 0;
            if (isSucc)
                updateCrsTabs();
            return isSucc;
        }

        @Override
        public void onPostCall(Boolean result) {
            state = STATE_REMOTE;

            LecturesPaidFragment fm = refFragment.get();
            if (fm != null) {

                if (result) {
                    fm.initMainFilters();
                    fm.refreshComplete(mItems);
                    fm.raiseCrsTabsChanged(false);
                }

                fm.setRefreshing(false);
            }
            super.onPostCall(result);
        }

        /**
         * Walks backward so that removing an item does not skip the next one. Items whose
         * CrsTabMode is not 999 are dropped, and the ones kept are renamed to the bonus tab title.
         */
        private void updateCrsTabs() {
            LectureListItem item;
            for (int i = mItems.size() - 1; i >= 0; i--) {
                item = mItems.get(i);

                if (item.CrsTabMode != TAB_MODE) {
                    mItems.remove(item);
                } else {
                    item.CrsTabName = tabName;
                }
            }
        }
    }

    /**
     * Soft refresh with both tasks present: lecList is passed back into refreshComplete with a
     * short spinner flash and no download. A hard refresh is skipped only while both tasks still
     * run. In every other case a new pair of downloaders starts. After a successful remote phase
     * the slots are null, so the next refresh of either kind downloads again.
     */
    public void refresh(boolean hard) {
        AsyncCrsDownloader task1 = mAsyncLecturesTasks[0];
        AsyncCrsDownloader task2 = mAsyncLecturesTasks[1];

        if (task1 != null && task2 != null) {
            // When a download failed, raiseCrsTabsChanged was not called, the slots stay set, and
            // a later soft refresh only re-displays the list.
            if (!hard || (task1.isRunning() && task2.isRunning())) {
                if (!hard) {
                    setRefreshing(true);
                    refreshComplete(lecList);
                    setRefreshing(false);
                }
                return;
            }
        }

        setRefreshing(true);

        mAsyncLecturesTasks[0] = new AsyncCrsPaidDownloader(this, hard);
        mAsyncLecturesTasks[1] = new AsyncCrsBonusDownloader(this, hard);

        mAsyncLecturesTasks[0].execute();
        mAsyncLecturesTasks[1].execute();
    }

    /**
     * Does nothing until both tasks are in the same phase, so the filter set is built from both
     * tab lists together rather than from one half.
     */
    void initMainFilters() {
        final AsyncCrsDownloader task1 = mAsyncLecturesTasks[0];
        final AsyncCrsDownloader task2 = mAsyncLecturesTasks[1];
        if (callback == null || task1 == null || task2 == null) {
            return;
        }

        if (task1.state != task2.state)
            return;

        initMainFilters(getCrsTabs(task1, task2));
    }

    /**
     * Creates one main filter for each tab key, loaded for the current user with the same
     * arguments setFilter saves under.
     */
    private void initMainFilters(SparseArray<String> crsTabs) {
        allFilters.clear();

        for (int i = 0; i < crsTabs.size(); i++) {
            int mod = crsTabs.keyAt(i);

            LectureFilter mainFilter = LectureFilter.getInstance(App.auth().getUserID(), 1, mod);
            allFilters.put(mod, mainFilter);
        }
    }

    /**
     * lecList is rebuilt from both tasks' mItems, not from the items argument. That happens when
     * both are at STATE_LOCAL or either is at STATE_REMOTE. Passing lecList itself, as refresh
     * does, skips the rebuild through equals.
     */
    public void refreshComplete(List<LectureListItem> items) {
        if (!items.equals(lecList)) {
            // lecList is refilled from the items of both downloaders
            AsyncCrsDownloader task1 = mAsyncLecturesTasks[0];
            AsyncCrsDownloader task2 = mAsyncLecturesTasks[1];

            // The list is replaced once both tasks have reached STATE_LOCAL, and again when either
            // task reaches its remote phase.
            boolean isResetFilters = task1 != null && task2 != null && ((task1.state == AsyncCrsDownloader.STATE_LOCAL && task2.state == AsyncCrsDownloader.STATE_LOCAL) || task1.state == AsyncCrsDownloader.STATE_REMOTE || task2.state == AsyncCrsDownloader.STATE_REMOTE);
            if (isResetFilters) {
                lecList.clear();
                lecList.addAll(task1.mItems);
                lecList.addAll(task2.mItems);
            }
        }

        boolean refresh = true;

        // With no tab chosen yet, the lowest tab key is used, because SparseArray keeps keys in
        // ascending order.
        if (tabMode < 0 && allFilters.size() > 0) {
            tabMode = allFilters.keyAt(0);
        }
        if (tabMode < 0) {
            mFilter = allFilters.get(tabMode);
        }

        // Without a filter the footer buttons are disabled and the list is only redrawn.
        if (mFilter == null)
            refresh = false;

        favoritesButton.setEnabled(refresh);
        allButton.setEnabled(refresh);
        hiddenButton.setEnabled(refresh);

        if (refresh) {
            if (adapter != null) {
                adapter.initFilters(mFilter);
                setFilter();
                adapter.notifyDataSetChanged();
            }

            // A one-time switch to the favorites view. On an empty favorites view the footer
            // listener falls back to all.
            if (favoriteNotShown && favoritesButton != null) {
                favoriteNotShown = false;
                favoritesButton.performClick();
            }

        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        updateCountTitle();
    }

    /**
     * The value is kept in refreshing even without a view, so onCreateView can restore it.
     */
    @Override
    public void setRefreshing(boolean isRefreshing) {
        refreshing = isRefreshing;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(isRefreshing);
        }
    }

    /**
     * Reports the merged tab set, with the paid task's meta, to the host once both tasks share a
     * phase. The local phase passes hard=true and keeps the tasks; the remote phase clears both
     * slots so later refreshes start over.
     */
    private void raiseCrsTabsChanged(boolean hard) {
        // After onDetach, callback is null anyway; this check also skips the work for a fragment
        // detached from its UI.
        if (isDetached())
            return;

        final AsyncCrsDownloader task1 = mAsyncLecturesTasks[0];
        final AsyncCrsDownloader task2 = mAsyncLecturesTasks[1];
        if (callback == null || task1 == null || task2 == null)
            return;

        if (task1.state != task2.state)
            return;

        if (!hard) {
            mAsyncLecturesTasks[0] = null;
            mAsyncLecturesTasks[1] = null;
        }

        SparseArray<String> crsTabs = getCrsTabs(task1, task2);
        callback.onCrsTabsChanged(crsTabs, task1.meta);
    }

    /**
     * Paid tabs come from task1.crsTabs only when the paid task has items. The bonus tab, key 999,
     * is added when the bonus task has items. Because SparseArray orders by key, the bonus tab
     * sorts after every paid mode below 999.
     */
    private SparseArray<String> getCrsTabs(AsyncCrsDownloader task1, AsyncCrsDownloader task2) {
        SparseArray<String> crsTabs = new SparseArray<>();
        SparseArray<String> frontTabs = task1.crsTabs;

        int mod;

        if (task1.mItems.size() > 0) {
            for (int i = 0; i < frontTabs.size(); i++) {
                mod = frontTabs.keyAt(i);
                crsTabs.put(mod, frontTabs.get(mod));
            }
        }

        if (task2.mItems.size() > 0) {
            crsTabs.put(AsyncCrsBonusDownloader.TAB_MODE, ResUtils.getString(R.string.title_lectures_bonus));
        }
        return crsTabs;
    }

    /**
     * Implemented by the host activity to rebuild its tabs when the tab set or list meta changes.
     */
    public interface Callback {
        void onCrsTabsChanged(SparseArray<String> crsTabList, LectureListMeta meta);
    }

    /**
     * A null context clears all three delegates. Otherwise the same context is cast to each
     * interface, so a context that lacks one of them throws.
     */
    private void setCallback(Context context) {
        if (context == null) {
            callback = null;
            backPressDelegate = null;
            tabModeDelegate = null;
        } else {
            callback = (Callback) context;
            backPressDelegate = (IBackPressDelegate) context;
            tabModeDelegate = (TabModeInterface.TabModeDelegate) context;
        }
    }

    //
    // task: section continue <-
    //
    private static class AsyncSectionContinueTask extends SectionListDownloader {
        private final WeakReference<FragmentActivity> refActivity;
        private final WeakReference<LecturesPaidFragment> refFragment;
        private final LectureListItem lecture;

        AsyncSectionContinueTask(final FragmentActivity act, final LecturesPaidFragment me, final LectureListItem item) {
            super(item, false, true);
            refActivity = new WeakReference<>(act);
            refFragment = new WeakReference<>(me);
            lecture = item;
        }

        /**
         * Playback choice: a section with status 7 plays offline even without network; otherwise
         * streaming needs network and a live fragment; anything else shows the not-available
         * toast. Returning after playback starts skips the rest of this method, including clearing
         * the fragment's task reference.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onPostCall(Boolean result) {
            final FragmentActivity context = refActivity.get();
            final LecturesPaidFragment fragment = refFragment.get();

            if (context != null) {
                SectionListItem section;
                if (result && secItems.size() > 0) {
                    section = secItems.item(0);
                } else { // get from local
                    section = P.sectionList(lecture.userId, lecture.CrsCode).getLastViewedSection(lecture);
                }

                if (section != null) {
                    // status 7: play the downloaded section offline
                    if (section.downloadStatus == 7) {
                        new PlayOfflineTask(context, lecture, section).download();
                        return;
                    }
                    if (App.hasNetwork()) {
                        if (fragment != null) {
                            new PlayStreamTask(context, fragment, lecture, section).stream();
                        }
                        return;
                    }
                }

                ToastUtils.showToast(context, R.string.lectures_recent_not_available);
            }

            if (fragment != null) {
                fragment.mAsyncContinueTask = null;
            }

            super.onPostCall(result);
        }
    }

    //
    // task: hidden update <-
    //
    private static class AsyncHiddenUpdater extends LectureFavoriteHiddenUpdater {
        private AsyncHiddenUpdater(LecturesPaidFragment fragment, LectureListItem paid, boolean isOn) {
            super(paid, isOn);
            refFragment = new WeakReference<>(fragment);
        }

        /**
         * With state true the message is hide-on, with false hide-off; a failure gets the shared
         * favorite/hide failure message.
         */
        private int getMessage(boolean resultOk) {
            if (resultOk)
                return (state) ? R.string.lecture_hide_on : R.string.lecture_hide_off;
            return R.string.lecture_fav_hide_fail;
        }

        @SuppressWarnings({"ConstantConditions", "PointlessBooleanExpression"})
        @Override
        public void onPostCall(Boolean result) {
            final LecturesPaidFragment fragment = refFragment.get();
            if (fragment != null) {
                final Context context = fragment.getContext();
                if (context != null) {
                    ToastUtils.showToast(context, getMessage(result));

                    final LectureListItem item = refItem.get();
                    if (item != null) {
                        if (result) {
                            // On success the item leaves the list when it no longer fits the
                            // current view: it was hidden while favorites or all is checked, or it
                            // was unhidden while hidden is checked.
                            if (((fragment.favoritesButton != null && fragment.favoritesButton.isChecked()) && state ||
                                    (fragment.allButton != null && fragment.allButton.isChecked()) && state ||
                                    (fragment.hiddenButton != null && fragment.hiddenButton.isChecked()) && !state)) {
                                if (fragment.adapter != null) {
                                    fragment.adapter.removeItem(item);
                                }
                            }
                        } else {
                            // The flag written in onLectureHide is set back to its previous value,
                            // and the counts are redrawn to match.
                            P.lectureList(item.userId).putHidden(item.CrsCode, item.OpenCrsCode, !state);
                            fragment.updateCountTitle();
                        }
                        if (fragment.adapter != null) {
                            fragment.adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            super.onPostCall(result);
        }

        @Override
        protected String getUrl(LectureListItem paid) {
            return UrlHelper.getLectureHiddenUrl(paid.OpenCrsCode, paid.CrsCode, paid.ApplySeq, state);
        }

        private final WeakReference<LecturesPaidFragment> refFragment;
    }

    //
    // task: favorite update <-
    //
    private static class AsyncFavoriteUpdater extends LectureFavoriteHiddenUpdater {
        private AsyncFavoriteUpdater(LecturesPaidFragment fragment, LectureListItem paid, boolean isOn) {
            super(paid, isOn);
            refFragment = new WeakReference<>(fragment);
        }

        /**
         * With state true the message is favorite-on, with false favorite-off; a failure gets the
         * shared failure message.
         */
        private int getMessage(boolean resultOk) {
            if (resultOk)
                return (state) ? R.string.lecture_fav_on : R.string.lecture_fav_off;
            return R.string.lecture_fav_hide_fail;
        }

        @SuppressWarnings({"ConstantConditions", "PointlessBooleanExpression"})
        @Override
        public void onPostCall(Boolean result) {
            final LecturesPaidFragment fragment = refFragment.get();
            if (fragment != null) {
                final Context context = fragment.getContext();
                if (context != null) {
                    ToastUtils.showToast(context, getMessage(result));

                    final LectureListItem item = refItem.get();
                    if (item != null) {
                        if (result) {
                            // Only removing a favorite while the favorites view is checked takes
                            // the item out of the visible list.
                            if (fragment.favoritesButton != null && fragment.favoritesButton.isChecked() && !state) {
                                if (fragment.adapter != null) {
                                    fragment.adapter.removeItem(item);
                                }
                            }
                        } else {
                            // Reverts the favorite flag written in onLectureFavorite and redraws
                            // the counts.
                            P.lectureList(item.userId).putFavorite(item.CrsCode, item.OpenCrsCode, !state);
                            fragment.updateCountTitle();
                        }
                        if (fragment.adapter != null) {
                            fragment.adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            super.onPostCall(result);
        }

        @Override
        protected String getUrl(LectureListItem paid) {
            return UrlHelper.getLectureFavoriteUrl(paid.OpenCrsCode, paid.CrsCode, paid.ApplySeq, state);
        }

        private final WeakReference<LecturesPaidFragment> refFragment;
    }
}
