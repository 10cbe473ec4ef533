/*
 * Shows one lecture's sections in a tabbed pager above a progress card, and lets the user queue,
 * cancel and play section videos. onCreate reads the lecture from the intent and builds the views,
 * tabs and fragments, and each onResume starts a remote reload through AsyncSectionDownloader.
 * Loaded sections are copied into secItems, pushed to every fragment through refreshComplete, and
 * the card is then rebound. A footer under the download and material tabs carries multi-select,
 * select-all, bulk download and cancel controls, and its checkbox state is kept per tab in four
 * flags that survive recreation. The left button resumes the last section through
 * AsyncSectionContinueTask, choosing offline or streaming playback.
 */
package com.galleza.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.net.downloaders.PlayOfflineTask;
import com.galleza.net.downloaders.PlayStreamTask;
import com.galleza.net.downloaders.SectionListDownloader;
import com.galleza.services.DownloadQueueService;
import com.galleza.storage.pref.P;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.adapters.ViewFragmentPagerAdapter;
import com.galleza.ui.fragments.SectionsFragment;
import com.galleza.ui.fragments.UiDownloadMany;
import com.galleza.ui.fragments.UiDownloadMode;
import com.galleza.ui.fragments.UiRefreshEvents;
import com.galleza.ui.fragments.UiRefreshProgress;
import com.galleza.ui.fragments.UiSelectAll;
import com.galleza.ui.fragments.UiSelectAllMode;
import com.galleza.utils.AnimationUtils;
import com.galleza.utils.ColorUtils;
import com.galleza.utils.DateUtils;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.HtmlUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class SectionsActivity extends AppCompatActivity implements SectionsFragment.Callback, UiSelectAll, UiDownloadMode, UiRefreshProgress {

    /**
     * Bundle keys under which onSaveInstanceState stores the per-tab select-all and multi-select
     * flags, and from which onCreate reads them back.
     */
    static final String ARG_DOCUMENT_SELECT_ALL = "doc_sel_all";
    static final String ARG_DOCUMENT_SELECT_MULT = "doc_sel_mul";
    static final String ARG_DOWNLOAD_SELECT_ALL = "down_sel_all";
    static final String ARG_DOWNLOAD_SELECT_MULT = "down_sel_mul";
    /**
     * Shared by every instance; refreshComplete uses it to format the locally stored last play
     * time into LastStudyTime.
     */
    private static final DateFormat dateTimeFormat = DateUtils.getAppDateFormat();
    /**
     * The one list every fragment is handed; refreshComplete clears and refills it in place rather
     * than swapping in a new object, so the instance the fragments hold stays current.
     */
    private final SectionListItems secItems = new SectionListItems();
    private TabLayout tabLayout;
    private TextView subject;
    private TextView title;
    private TextView progressPercent;
    private TextView progress;
    private TextView crsTerm;
    private TextView lastStudied;
    private LectureListItem lectureListItem;
    private ViewFragmentPagerAdapter viewFragmentPagerAdapter;
    private ViewPager viewPager;
    private View downloadFooter;
    private View selectAllLayout;
    private CheckBox selectAllButton;
    private View multiSelectLayout;
    private CheckBox multiSelectButton;
    private TextView downloadQueueButton;
    private Button downloadManyButton;
    private Button cancelManyButton;
    private Button leftButton;
    private Button rightButton;

    private SectionListDownloader mAsyncSectionListTask;

    /**
     * Reads the checkbox after the click has already toggled it, so the mode is set to the new
     * checked state.
     */
    View.OnClickListener onMultiSelectClicked = v -> {
        final boolean on = multiSelectButton.isChecked();
        setMultiSelectMode(on);
    };

    /**
     * Saves the new checked state into the flags for the selected tab, so updateDownloadFooter can
     * restore it when the user comes back to that tab. Position 1 writes the downloads flag,
     * position 2 the documents flag, and any other position stores nothing.
     */
    private final CompoundButton.OnCheckedChangeListener onMultiSelectChanged = (buttonView, isChecked) -> {
        switch (tabLayout.getSelectedTabPosition()) {
            case 1 -> downloadsMultiSelect = isChecked;
            case 2 -> documentsMultiSelect = isChecked;
        }
    };

    /**
     * Passes the new select-all state only to the fragment on the visible page, and only when it
     * implements UiSelectAll.
     */
    View.OnClickListener onSelectAllClicked = v -> {
        final int tabPosition = tabLayout.getSelectedTabPosition();
        final boolean on = selectAllButton.isChecked();
        final Fragment fragment = viewFragmentPagerAdapter.getItem(tabPosition);
        if (fragment instanceof UiSelectAll) {
            ((UiSelectAll) fragment).onSelectChanged(on);
        }
    };

    /**
     * Records select-all per tab, following the same position rule as onMultiSelectChanged.
     */
    private final CompoundButton.OnCheckedChangeListener onSelectAllChanged = (buttonView, isChecked) -> {
        switch (tabLayout.getSelectedTabPosition()) {
            case 1 -> downloadsSelectAll = isChecked;
            case 2 -> documentsSelectAll = isChecked;
        }
    };

    /**
     * One handler for the three footer buttons, chosen by view id.
     */
    private final View.OnClickListener onFooterButtonsListener = v -> {
        switch (v.getId()) {
            case R.id.download_many_button -> {
                int tabPosition = tabLayout.getSelectedTabPosition();
                Fragment fragment = viewFragmentPagerAdapter.getItem(tabPosition);
                // The download button is only visible while multi-select is checked, so the
                // performClick below unchecks it. That runs both multi-select listeners, which
                // leaves multi-select mode and stores false for this tab.
                if (fragment instanceof UiDownloadMany) {
                    ((UiDownloadMany) fragment).downloadSelected();
                    multiSelectButton.performClick();
                }
            }
            case R.id.download_queue_button -> DownloadQueueActivity.show(v.getContext());
            // Cancels every pending download of this lecture. A section with status 4 is not
            // removed from the queue but stopped through DownloadQueueService. If several have
            // status 4, only the last one found is stopped.
            case R.id.cancel_many_button -> {
                SectionListItem stoppingItem = null;
                for (int i = 0; i < secItems.size(); i++) {
                    var sectionListItem = secItems.get(i);
                    if (sectionListItem.downloadStatus == 4) {
                        stoppingItem = sectionListItem;
                        continue;
                    }
                    // Sections with status 6 or above are left untouched; lower statuses are taken
                    // out of the queue and reset to 0.
                    if (sectionListItem.downloadStatus < 6) {
                        App.videoQueue().remove(lectureListItem, sectionListItem);
                        sectionListItem.downloadStatus = 0;
                    }
                }
                if (stoppingItem != null) {
                    SectionListItems stoppingItems = new SectionListItems();
                    stoppingItems.addSectionListItem(stoppingItem);
                    DownloadQueueService.actionStop(this, lectureListItem, stoppingItems);
                    stoppingItem.downloadStatus = 0;
                }
                // A local refresh re-delivers the changed statuses to the fragments. The delayed
                // onDownloading(false) then switches the footer back to selection controls after
                // the queue has had half a second to settle.
                refresh(false);
                v.postDelayed(() -> onDownloading(false), 500);
            }
        }
    };
    /**
     * Runs after the footer has slid into view and pads the pager bottom by the height reported by
     * MlToolBar, so the last list rows stay reachable above the footer.
     */
    AnimatorListenerAdapter onSlideUp = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            int marginBottom = MlToolBar.getHeight();
            setPagerBottomPadding(marginBottom);
        }
    };
    /**
     * Recolors the tab labels and the indicator and shows or hides the footer for the chosen tab.
     * The tab order depends on whether the streaming tab was added in initViews.
     */
    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        // Holds the accent resource of the last selected tab, which is applied to the indicator at
        // the end of onTabSelected.
        int currentColor = R.color.purple;

        // Gives one tab's custom text view a two-state text color; tabs without a custom view are
        // skipped.
        private void updateCustomTab(int position, int idNormal, int idSelected) {
            final TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab == null) {
                return;
            }
            final TextView textView = (TextView) tab.getCustomView();
            if (textView == null) {
                return;
            }
            @ColorInt int colorNormal = ContextCompat.getColor(SectionsActivity.this, idNormal);
            @ColorInt int colorSelected = ContextCompat.getColor(SectionsActivity.this, idSelected);
            ColorStateList stateList = ColorUtils.getColorStateList(colorNormal, colorSelected);
            textView.setTextColor(stateList);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // With a streaming tab there are three or four tabs, otherwise exactly two, so the tab
            // count tells which layout is in use.
            final boolean hasStreaming = tabLayout.getTabCount() > 2;
            // First every tab is reset to gray with its own accent, so the tab that was selected
            // before loses its highlight.
            if (hasStreaming) { // 스트리밍 탭이 있는 경우.
                updateCustomTab(0, R.color.gray_text, R.color.purple);
                updateCustomTab(1, R.color.gray_text, R.color.orange);
                updateCustomTab(2, R.color.gray_text, R.color.teal);
                if (lectureListItem.isPaid()) {
                    updateCustomTab(3, R.color.gray_text, R.color.blue);
                }
            } else { // 스트리밍 탭이 없는 경우.
                updateCustomTab(0, R.color.gray_text, R.color.orange);
                updateCustomTab(1, R.color.gray_text, R.color.teal);
            }
            // Example: with streaming, position 1 is the download tab and gets orange. Without
            // streaming, position 0 is the download tab and also gets orange, while position 1
            // gets teal. The first branch catches streaming position 0, which is why the next test
            // can match position 0 alone.
            if (hasStreaming && tab.getPosition() == 0) {
                currentColor = R.color.purple;
                // The streaming and sub-note tabs have no footer, so the padding reserved for it
                // is removed and the footer slides away.
                setPagerBottomPadding(0);
                AnimationUtils.slideDown(downloadFooter);
                updateCustomTab(0, R.color.purple, R.color.purple_hi);
            } else if ((hasStreaming && tab.getPosition() == 1) || tab.getPosition() == 0) {
                currentColor = R.color.orange;
                updateDownloadFooter();
                updateCustomTab(tab.getPosition(), R.color.orange, R.color.orange_hi);
            } else if ((hasStreaming && tab.getPosition() == 2) || tab.getPosition() == 1) {
                currentColor = R.color.teal;
                updateDownloadFooter();
                updateCustomTab(tab.getPosition(), R.color.teal, R.color.teal_hi);
            } else if (tab.getPosition() == 3) {
                currentColor = R.color.blue;
                setPagerBottomPadding(0);
                AnimationUtils.slideDown(downloadFooter);
                updateCustomTab(3, R.color.blue, R.color.blue_hi);
            }

            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(SectionsActivity.this, currentColor));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
    /**
     * The notice can only be opened when the loaded list carries one; bindViews attaches this
     * listener only in that case.
     */
    private final View.OnClickListener onNoticeClickListener = v -> {
        if (secItems != null && secItems.hasNotice()) {
            DialogUtils.showAlertDialog(this, secItems.getNoticeName());
        }
    };

    /**
     * Cancels any earlier continue task first, so two rapid taps start only one playback.
     */
    private final View.OnClickListener onLeftClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseTask.safeCancel(mAsyncContinueTask);
            mAsyncContinueTask = new AsyncSectionContinueTask(SectionsActivity.this, lectureListItem);
            mAsyncContinueTask.execute();
        }

    };
    /**
     * The Q&A browser needs a connection, so without one only a toast is shown.
     */
    private final View.OnClickListener onRightClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (App.hasNetwork()) {
                AdvBrowserActivity.showPQnA(v.getContext(), lectureListItem);
            } else
                ToastUtils.showToast(v.getContext(), R.string.msg_network_needed_to_proceed);
        }
    };
    /**
     * Per-tab footer state, written by the checkbox change listeners and restored in onCreate.
     */
    private boolean downloadsMultiSelect = false;
    private boolean downloadsSelectAll = false;
    private boolean documentsMultiSelect = false;
    private boolean documentsSelectAll = false;
    private AsyncSectionContinueTask mAsyncContinueTask;

    /**
     * Saves the footer flags and lets the pager adapter save its own state, which initViews
     * restores before the fragments are added.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_DOWNLOAD_SELECT_MULT, downloadsMultiSelect);
        outState.putBoolean(ARG_DOWNLOAD_SELECT_ALL, downloadsSelectAll);
        outState.putBoolean(ARG_DOCUMENT_SELECT_MULT, documentsMultiSelect);
        outState.putBoolean(ARG_DOCUMENT_SELECT_ALL, documentsSelectAll);
        viewFragmentPagerAdapter.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate and again in onResume.
        WindowUtils.setRequestedOrientationSettings(this);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extra key "l" matches the one written by show(); without a valid lecture the screen
        // closes at once.
        lectureListItem = intent.getParcelableExtra("l");
        if (!LectureListItem.isValid(lectureListItem)) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            downloadsMultiSelect = savedInstanceState.getBoolean(ARG_DOWNLOAD_SELECT_MULT);
            downloadsSelectAll = savedInstanceState.getBoolean(ARG_DOWNLOAD_SELECT_ALL);
            documentsMultiSelect = savedInstanceState.getBoolean(ARG_DOCUMENT_SELECT_MULT);
            documentsSelectAll = savedInstanceState.getBoolean(ARG_DOCUMENT_SELECT_ALL);
        }
        // The flags are restored before initViews, so the first updateDownloadFooter already sees
        // them.
        super.setContentView(R.layout.sections_activiry);
        MlToolBar.init(this, getString(lectureListItem.isPaid() ? R.string.title_my_class : R.string.title_lectures_free), true);
        initViews(savedInstanceState);
        // This first bind runs before any sections have loaded, so the notice icon can only appear
        // after a later refreshComplete.
        bindViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowUtils.setRequestedOrientationSettings(this);
        // Every resume marks the fragments as refreshing and asks for a remote reload.
        setRefreshing(true);
        refresh(true);
    }

    /**
     * Shows or hides the select-all box and the bulk download button, and tells the visible
     * fragment about the mode change if it implements UiSelectAllMode. INVISIBLE is used instead
     * of GONE so the footer keeps its layout.
     */
    private void setMultiSelectMode(boolean on) {
        final int visibility = on ? View.VISIBLE : View.INVISIBLE;
        selectAllLayout.setVisibility(visibility);
        downloadManyButton.setVisibility(visibility);
        int tabPosition = tabLayout.getSelectedTabPosition();
        Fragment fragment = viewFragmentPagerAdapter.getItem(tabPosition);
        if (fragment instanceof UiSelectAllMode) {
            ((UiSelectAllMode) fragment).onModeChanged(on);
        }

    }

    /**
     * The footer appears only on tab 1 when there are sections or on tab 2 when there are files,
     * and only with a network and a non-empty list. Otherwise it slides down.
     */
    public void updateDownloadFooter() {
        final int tabPosition = tabLayout.getSelectedTabPosition();
        boolean shown = (tabPosition == 1 && secItems.size() > 0) || (tabPosition == 2 && secItems.hasFiles()); // 다운로드 브라우저일 때만, 컨텐츠가 있는때만.
        if (shown && App.hasNetwork() && secItems.size() > 0) {
            // The slide-up animation runs only when the footer is hidden, so repeated calls do not
            // restart it.
            if (downloadFooter.getVisibility() != View.VISIBLE) {
                AnimationUtils.slideUp(downloadFooter, onSlideUp);
            }
            // Reapplies the saved state of the selected tab.
            if (tabPosition == 2) setCheckedState(documentsMultiSelect, documentsSelectAll);
            else setCheckedState(downloadsMultiSelect, downloadsSelectAll);
        } else {
            AnimationUtils.slideDown(downloadFooter);
        }
    }

    /**
     * Changes only the bottom padding of the pager and keeps the other three sides.
     */
    private void setPagerBottomPadding(int bottomMargin) {
        int left = viewPager.getPaddingLeft();
        int top = viewPager.getPaddingTop();
        int right = viewPager.getPaddingRight();
        int bottom = bottomMargin;
        viewPager.setPadding(left, top, right, bottom);
    }

    /**
     * Setting the checkboxes fires their change listeners, which store the same values back into
     * the current tab's flags, and setMultiSelectMode then informs the fragment.
     */
    private void setCheckedState(boolean multiSelect, boolean selectAll) {
        multiSelectButton.setChecked(multiSelect);
        selectAllButton.setChecked(selectAll);
        final int visibility = multiSelect ? View.VISIBLE : View.INVISIBLE;
        selectAllLayout.setVisibility(visibility);
        downloadManyButton.setVisibility(visibility);
        setMultiSelectMode(multiSelect);
    }

    /**
     * Fills the progress card from lectureListItem. It is called again after each refreshComplete,
     * so the notice icon and LastStudyTime follow the latest data.
     */
    private void bindViews() {
        // 과목, title
        subject.setText(String.format(Locale.KOREAN, "%s.%s", lectureListItem.Subject, lectureListItem.ProfName)); // 과목,title;
        // 제목 및 공지사항
        final String courseName = lectureListItem.CrsName;
        final Spannable title = new SpannableString(HtmlUtils.fromHtml(courseName));
        // The image span covers the title's last character, so the note icon is drawn in place of
        // that character. The length check keeps the span range inside the text.
        if (secItems.hasNotice() && title.length() > 0 && !StringUtils.isNullOrEmpty(courseName)) { //Add image at end of string
            title.setSpan(new ImageSpan(this, R.drawable.icon_note), title.length() - 1, title.length(), 0);
            this.title.setOnClickListener(onNoticeClickListener);
        } else
            this.title.setOnClickListener(null);
        this.title.setText(title);
        // 이수기간
        crsTerm.setText(lectureListItem.getCrsTerm());
        // 최근학습일
        lastStudied.setText(lectureListItem.getLastStudyTime());
        // 진행 퍼센트
        progressPercent.setText(String.format(Locale.ENGLISH, "%d%%", lectureListItem.CrsProgress));
        // 총 강의 수
        final String format = getString(R.string.lecture_progress_format, lectureListItem.NumOfStudiedCourse, lectureListItem.NumOfCourse);
        progress.setText(format);

        // An empty LastStudyTime means the lecture was never studied, so the button reads open
        // rather than continue.
        leftButton.setText(StringUtils.isEmpty(lectureListItem.LastStudyTime) ? R.string.action_lectures_open : R.string.action_lectures_continue);
    }

    /**
     * Looks up, sizes and wires every view, then builds the tab list. The sizes passed to
     * ViewDimension are design units that it scales to pixels.
     */
    private void initViews(Bundle savedInstanceState) {
        final ViewDimension d = ViewDimension.i();
        final boolean portrait = WindowUtils.isPortrait();
        // ***progress_card*** ~
        final AppBarLayout appBar = findViewById(R.id.app_bar);
        // The app bar starts expanded only in portrait.
        appBar.setExpanded((portrait));
        final View cardView = appBar.findViewById(R.id.progress_card);
        CollapsingToolbarLayout.LayoutParams lp = (CollapsingToolbarLayout.LayoutParams) cardView.getLayoutParams();
        lp.topMargin = d.getScaledPxInt(150);

        subject = cardView.findViewById(R.id.lecture_subject);
        ViewDimension.setTextStyle(subject, 40);

        title = cardView.findViewById(R.id.lecture_title);
        ViewDimension.setTextStyle(title, 50);

        progressPercent = cardView.findViewById(R.id.progress_percent);
        ViewDimension.setTextStyle(progressPercent, 54, true);

        progress = cardView.findViewById(R.id.progress);
        ViewDimension.setTextStyle(progress, 32);

        TextView crs_term_title = cardView.findViewById(R.id.crs_term_title);
        ViewDimension.setTextStyle(crs_term_title, 33, true);
        crsTerm = cardView.findViewById(R.id.crs_term);
        ViewDimension.setTextStyle(crsTerm, 33);

        TextView last_studied_title = cardView.findViewById(R.id.last_studied_title);
        ViewDimension.setTextStyle(last_studied_title, 33, true);
        lastStudied = cardView.findViewById(R.id.last_studied);
        ViewDimension.setTextStyle(lastStudied, 33);
        lastStudied.setMinWidth(d.getScaledPxInt(265));
        // ***progress_card*** ^~

        leftButton = findViewById(R.id.left_button);
        ViewDimension.setSize(leftButton, 490, 125);
        ViewDimension.setTextStyle(leftButton, 50);
        leftButton.setOnClickListener(onLeftClicked);

        rightButton = findViewById(R.id.right_button);
        ViewDimension.setSize(rightButton, 490, 125);
        ViewDimension.setTextStyle(rightButton, 50);
        rightButton.setOnClickListener(onRightClicked);

        // ***DOWNLOAD_FOOTER*** ~

        downloadFooter = findViewById(R.id.download_footer);
        ViewDimension.setHeight(downloadFooter, 160);
        // The footer starts GONE, and updateDownloadFooter slides it in when a suitable tab is
        // selected.
        downloadFooter.setVisibility(View.GONE);

        selectAllLayout = downloadFooter.findViewById(R.id.select_all_layout);
        selectAllButton = selectAllLayout.findViewById(R.id.select_all_button);
        selectAllButton.setOnClickListener(onSelectAllClicked);
        selectAllButton.setOnCheckedChangeListener(onSelectAllChanged);
        ViewDimension.setSize(selectAllButton, 70, 70);

        TextView select_all_title = selectAllLayout.findViewById(R.id.select_all_title);
        ViewDimension.setTextStyle(select_all_title, 32);
        // Tapping anywhere in the row counts as a checkbox click, so the click listener runs as
        // well as the change listener.
        selectAllLayout.setOnClickListener(v -> selectAllButton.performClick());

        multiSelectLayout = downloadFooter.findViewById(R.id.multi_select_layout);
        multiSelectButton = multiSelectLayout.findViewById(R.id.multi_select_button);
        multiSelectButton.setOnClickListener(onMultiSelectClicked);
        multiSelectButton.setOnCheckedChangeListener(onMultiSelectChanged);
        ViewDimension.setSize(multiSelectButton, 70, 70);

        TextView multi_select_title = multiSelectLayout.findViewById(R.id.multi_select_title);
        ViewDimension.setTextStyle(multi_select_title, 32);
        multiSelectLayout.setOnClickListener(v -> multiSelectButton.performClick());

        downloadManyButton = downloadFooter.findViewById(R.id.download_many_button);
        ViewDimension.setSize(downloadManyButton, 492, 110);
        ViewDimension.setTextStyle(downloadManyButton, 46);
        downloadManyButton.setOnClickListener(onFooterButtonsListener);

        downloadQueueButton = downloadFooter.findViewById(R.id.download_queue_button);
        ViewDimension.setSize(downloadQueueButton, 492, 110);
        ViewDimension.setTextStyle(downloadQueueButton, 46);
        downloadQueueButton.setOnClickListener(onFooterButtonsListener);

        cancelManyButton = downloadFooter.findViewById(R.id.cancel_many_button);
        ViewDimension.setSize(cancelManyButton, 492, 110);
        ViewDimension.setTextStyle(cancelManyButton, 46);
        cancelManyButton.setOnClickListener(onFooterButtonsListener);
        // ***DOWNLOAD_FOOTER*** ^~

        viewFragmentPagerAdapter = new ViewFragmentPagerAdapter(getSupportFragmentManager());
        // State is restored before the fragments are added and before the pager is attached.
        viewFragmentPagerAdapter.onRestoreInstanceState(savedInstanceState);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(viewFragmentPagerAdapter);

        tabLayout = findViewById(R.id.tab_layout);
        ViewDimension.setHeight(tabLayout, 150);
        // Linking the tabs before the fragments are added means the tab labels come from the
        // adapter's titles once notifyDataSetChanged runs.
        tabLayout.setupWithViewPager(viewPager);

        // Streaming and sub-note tabs only exist while online.
        final boolean networkConnected = App.hasNetwork();
        // The tab set is fixed here at creation: streaming first when online, then downloads and
        // materials, then the sub-note tab for paid lectures when online. The position checks
        // elsewhere depend on this order.
        if (networkConnected) {
            viewFragmentPagerAdapter.addFragment(getString(R.string.title_sections_streaming), SectionsFragment.i(0, lectureListItem));
        }
        viewFragmentPagerAdapter.addFragment(getString(R.string.title_sections_downloads), SectionsFragment.i(1, lectureListItem));
        viewFragmentPagerAdapter.addFragment(getString(R.string.title_sections_materials), SectionsFragment.i(2, lectureListItem));
        if (networkConnected && lectureListItem.isPaid())
            viewFragmentPagerAdapter.addFragment(getString(R.string.title_sub_note), SectionsFragment.i(3, lectureListItem));

        viewFragmentPagerAdapter.notifyDataSetChanged();

        // Matches the color onTabSelected gives the first tab in each layout: purple for streaming
        // and orange for downloads.
        @ColorRes int color = networkConnected ? R.color.purple : R.color.orange;
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(SectionsActivity.this, color));
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
    }

    /**
     * Example: with no task yet, any call starts one. With remote true and the last task finished,
     * a new remote task starts. With remote true and a task still running, nothing more happens
     * and that task will deliver. With remote false and a task already created, the cached
     * secItems are re-sent right away.
     */
    @Override
    public void refresh(boolean remote) {
        // Switches the footer to queue-progress mode when the video queue is not empty.
        onDownloading(true);
        if (mAsyncSectionListTask == null || (remote && !mAsyncSectionListTask.isRunning())) {
            mAsyncSectionListTask = new AsyncSectionDownloader(this, lectureListItem, remote);
            mAsyncSectionListTask.execute();
        } else {
            if (!remote) {
                refreshComplete(secItems);
            }
        }
    }

    /**
     * Passes the refreshing indicator to each SectionsFragment page; other fragment types are
     * skipped.
     */
    @Override
    public void setRefreshing(boolean on) {
        int count = viewFragmentPagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final Fragment f = viewFragmentPagerAdapter.getItem(i);
            if (f instanceof SectionsFragment) {
                ((SectionsFragment) f).setRefreshing(on);
            }
        }
    }

    /**
     * Copies the new sections only when they differ from the current list. It then notifies every
     * page implementing UiRefreshEvents, applies the local last play date, and rebinds the card.
     */
    public void refreshComplete(SectionListItems newItems) {

        if (!newItems.equals(secItems)) {
            secItems.clear();
            secItems.loadItems(newItems);
        }

        int count = viewFragmentPagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final Fragment f = viewFragmentPagerAdapter.getItem(i);
            if (f instanceof UiRefreshEvents) {
                ((UiRefreshEvents) f).refreshComplete(secItems);
            }
        }

        // A play time stored on the device wins over the server value whenever it is greater than
        // 0.
        long videoPlayedDate = P.lectureList(lectureListItem.userId).getVideoPlayedDate(lectureListItem.CrsCode, lectureListItem.OpenCrsCode);
        if (videoPlayedDate > 0) {
            lectureListItem.LastStudyTime = dateTimeFormat.format(new Date(videoPlayedDate));
        }
        bindViews();
    }

    /**
     * Lets a fragment mirror its own selection in the footer's select-all box, which also records
     * the state through onSelectAllChanged.
     */
    @Override
    public void onSelectChanged(boolean select) {
        selectAllButton.setChecked(select);
    }

    /**
     * Example: with 5 queued videos and current 2, the queue button shows 2/5 with the 2 in red,
     * and the cancel button replaces the selection controls. An empty queue, or a current position
     * beyond the size, falls back to the selection controls.
     */
    @Override
    public void onDownloading(final boolean downloading) {

        int queueSize = App.videoQueue().size();
        int curQueuePosition = App.videoQueue().current();

        if (downloading && queueSize > 0 && curQueuePosition <= queueSize) {
            String currentDownloadStatus = String.format(Locale.KOREAN,
                    "다운로드 진행 함 (<font color=\"#ea3e3a\">%d</font>/%d)",
                    curQueuePosition, queueSize);

            downloadQueueButton.setText(HtmlUtils.fromHtml(currentDownloadStatus));
            downloadQueueButton.setVisibility(View.VISIBLE);
            cancelManyButton.setVisibility(View.VISIBLE);
            multiSelectLayout.setVisibility(View.INVISIBLE);
            selectAllLayout.setVisibility(View.INVISIBLE);
            downloadManyButton.setVisibility(View.GONE);

        } else {
            downloadQueueButton.setVisibility(View.GONE);
            cancelManyButton.setVisibility(View.GONE);
            multiSelectLayout.setVisibility(View.VISIBLE);
            // Outside download mode, the select-all box and bulk button follow the multi-select
            // checkbox.
            if (multiSelectButton.isChecked()) {
                selectAllLayout.setVisibility(View.VISIBLE);
                downloadManyButton.setVisibility(View.VISIBLE);
            } else {
                selectAllLayout.setVisibility(View.INVISIBLE);
                downloadManyButton.setVisibility(View.INVISIBLE);
            }

        }
    }


    /**
     * Starts this screen for one lecture under the intent key that onCreate reads.
     */
    public static void show(Context context, LectureListItem lectureListItem) {
        Intent intent = new Intent(context, SectionsActivity.class);
        intent.putExtra("l", lectureListItem);
        context.startActivity(intent);
    }

    /**
     * Returns the activity itself as the context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Loads the section list for the activity. It is static and holds the activity only weakly, so
     * a task that outlives the screen does not keep it in memory.
     */
    private static class AsyncSectionDownloader extends SectionListDownloader {

        private final WeakReference<SectionsActivity> refActivity;

        AsyncSectionDownloader(SectionsActivity activity, LectureListItem lectureListItem, boolean refresh) {
            super(lectureListItem, refresh);
            this.refActivity = new WeakReference<>(activity);
            // The fragments show refreshing from the moment the task is created.
            activity.setRefreshing(true);
        }

        /**
         * secItems here is the downloader's own list, not the activity's field. When it already
         * holds sections before the call, they are shown at once so the screen is not blank while
         * waiting.
         */
        @Override
        public void onPreCall() {
            super.onPreCall();
            final SectionsActivity activity = refActivity.get();
            if (activity != null && secItems.size() > 0) {
                activity.refreshComplete(secItems);
            }
        }

        /**
         * Sections are delivered only on success, but the refreshing indicator is cleared in every
         * case while the activity is still alive.
         */
        @Override
        public void onPostCall(Boolean result) {

            final SectionsActivity activity = refActivity.get();
            if (activity != null) {
                if (result) {
                    activity.refreshComplete(secItems);
                }
                activity.setRefreshing(false);
            }

            super.onPostCall(result);
        }
    }

    /**
     * Finds the section to resume when the left button is pressed and starts playback.
     */
    private static class AsyncSectionContinueTask extends SectionListDownloader {

        private final WeakReference<SectionsActivity> refActivity;
        private final LectureListItem lecture;

        AsyncSectionContinueTask(SectionsActivity activity, LectureListItem lectureListItem) {
            super(lectureListItem, false, true);
            this.refActivity = new WeakReference<>(activity);
            lecture = lectureListItem;

        }

        @Override
        public void onPostCall(Boolean result) {
            final SectionsActivity activity = refActivity.get();
            if (activity != null) {

                // On success the first loaded section is used; on failure or an empty result, the
                // last viewed section stored for this user and course is used instead.
                SectionListItem section = null;
                if (result && secItems.size() > 0) {
                    section = secItems.item(0);
                } else {
                    section = P.sectionList(lecture.userId, lecture.CrsCode).getLastViewedSection(lecture);
                }

                if (section != null) {
                    // Status 7 plays from the local copy; any other status streams it. When no
                    // section can be found, an alert says no recent lecture is available.
                    if (section.downloadStatus == 7) {
                        new PlayOfflineTask(activity, lecture, section).download();
                    } else {
                        new PlayStreamTask(activity, activity, lecture, section).stream();
                    }
                } else {
                    DialogUtils.showAlertDialog(activity, R.string.lectures_recent_not_available);
                }
            }

            super.onPostCall(result);
        }
    }

}
