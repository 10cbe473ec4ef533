/*
 * Shows product events in tabs. An all-events tab is created at once; it is filled, and one more
 * tab is added per group, when the event list download started in onCreate succeeds. The download
 * runs through a nested downloader subclass that reaches the activity only through a weak
 * reference, so it does not keep the activity alive. Each tab uses a custom bold text view whose
 * color the tab-selection listener rewrites: orange for the selected tab and gray for the rest.
 * Back presses close the drawer first; otherwise they cancel any pending download before leaving.
 */
package com.galleza.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.Event;
import com.galleza.net.downloaders.EventListDownloader;
import com.galleza.storage.pref.P;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.adapters.ViewFragmentPagerAdapter;
import com.galleza.ui.fragments.EventsFragment;
import com.galleza.ui.fragments.UiRefreshEvents;
import com.galleza.utils.ColorUtils;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class EventsActivity extends AppCompatActivity {
    private DrawerLayoutView drawerLayoutView;
    private ViewFragmentPagerAdapter viewFragmentPagerAdapter;
    /**
     * This holds the pending event download and is set to null after the download succeeds and
     * after it is cancelled on back press.
     */
    private EventListDownloader downloader;
    private TabLayout tabLayout;
    private boolean isDark = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDark = ThemeUtils.isDarkTheme();
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.events_activity);
        MlToolBar.init(this, getString(R.string.title_products_events), true);
        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, 7, false);
        initViews();
        downloader = new AsyncEventListDownloader(this);
        // The download starts after initViews because its success path fills
        // viewFragmentPagerAdapter, which must already exist.
        downloader.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ThemeUtils.themeChanged(isDark)) {
            recreate();
            return;
        }
        WindowUtils.setRequestedOrientationSettings(this);
        if (LoginActivity.doAutoLogin(this)) {
            drawerLayoutView.refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the drawer on pause means a returning user sees the content rather than an open
        // drawer.
        drawerLayoutView.close();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayoutView.close()) {
            return;
        }
        // Cancelling here stops a download that would otherwise later try to fill the tabs of an
        // activity that is leaving.
        BaseTask.safeCancel(downloader);
        downloader = null;
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The adapter's own state travels in the same bundle that the activity saves in
        // onSaveInstanceState below.
        viewFragmentPagerAdapter.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewFragmentPagerAdapter.onSaveInstanceState(outState);
    }

    private void initViews() {
        viewFragmentPagerAdapter = new ViewFragmentPagerAdapter(getSupportFragmentManager());
        viewFragmentPagerAdapter.addFragment(getString(R.string.event_all), EventsFragment.i());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(viewFragmentPagerAdapter);
        tabLayout = findViewById(R.id.tab_layout);
        ViewDimension.setHeight(tabLayout, 150);
        tabLayout.setupWithViewPager(viewPager);
        // Tab 0 starts orange because it is the only tab, and the selected one, until groups are
        // added.
        setCustomTab(0, getString(R.string.event_all), R.color.orange);//set orange default event
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.orange));
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
    }

    /**
     * Replaces the tab's default label with a bold, centered text view; an index that has no tab
     * is skipped silently.
     */
    private void setCustomTab(int tabIndex, String title, int colorId) {
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        if (tab == null) {
            return;
        }
        TextView textView = new TextView(this);
        ViewDimension.setTextStyle(textView, 40);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setText(title);
        textView.setTextColor(ColorUtils.getColorStateList(ContextCompat.getColor(this, colorId), ContextCompat.getColor(this, R.color.orange)));
        tab.setCustomView(textView);
    }


    /**
     * Only fragments implementing UiRefreshEvents receive the events; any other fragment is passed
     * over without notice.
     */
    private void setFragmentData(Fragment fragment, List<Event> items) {
        if (fragment instanceof UiRefreshEvents) {
            ((UiRefreshEvents) fragment).refreshComplete(items);
        }
    }

    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Every tab is reset to gray before the chosen one turns orange. With three tabs and
            // tab 2 selected, tabs 0 to 2 go gray and then tab 2 goes orange.
            for (int i = 0; i < viewFragmentPagerAdapter.getCount(); i++) {
                updateCustomTab(i, R.color.gray_text);
            }
            updateCustomTab(tab.getPosition(), R.color.orange);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        private void updateCustomTab(int tabIndex, int colorId) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
            if (tab == null) {
                return;
            }
            // Tabs without a custom view, such as ones not yet passed through setCustomTab, are
            // left alone.
            TextView textView = (TextView) tab.getCustomView();
            if (textView == null) {
                return;
            }
            textView.setTextColor(ColorUtils.getColorStateList(ContextCompat.getColor(EventsActivity.this, colorId), ContextCompat.getColor(EventsActivity.this, R.color.orange)));
        }
    };

    /**
     * The local event version is stored before the tabs are filled. Groups land on tabs 1, 2, ...
     * after the all-events tab.
     */
    private void populateTabs(long updatedOn, List<Event> events, ArrayList<Pair<String, ArrayList<Event>>> groups) {
        P.settings().putEventLocalVersion(updatedOn);
        // Tab 0 receives the full list, while each group gets a fresh fragment filled with only
        // that group's events.
        setFragmentData(viewFragmentPagerAdapter.getItem(0), events);
        String title;
        ArrayList<Event> events1;
        Fragment fragment;
        for (Pair<String, ArrayList<Event>> group : groups) {
            title = group.first;
            events1 = group.second;
            fragment = EventsFragment.i();
            viewFragmentPagerAdapter.addFragment(title, fragment);
            setFragmentData(fragment, events1);
        }
        // The tab layout rebuilds every tab from the adapter here, so the custom tab views are set
        // after it (the all-events tab's again).
        viewFragmentPagerAdapter.notifyDataSetChanged();
        for (int i = 0; i < viewFragmentPagerAdapter.getCount(); i++) {
            // Every tab, tab 0 included, comes back gray here; the selection listener recolors a
            // tab only when a selection happens.
            setCustomTab(i, String.valueOf(viewFragmentPagerAdapter.getPageTitle(i)), R.color.gray_text);
        }
    }

    private static class AsyncEventListDownloader extends EventListDownloader {
        /**
         * The reference is weak so the pending download does not keep the activity alive; if the
         * reference has been cleared, the results are dropped.
         */
        private final WeakReference<EventsActivity> refActivity;

        AsyncEventListDownloader(EventsActivity activity) {
            this.refActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPostCall(Boolean result) {
            // A failed download leaves the tabs and the downloader field as they are;
            // super.onPostCall runs in every case.
            if (result) {
                EventsActivity activity = refActivity.get();
                if (activity != null) {
                    activity.populateTabs(updatedOn, mItems, groups);
                    activity.downloader = null;
                }
            }
            super.onPostCall(result);
        }
    }

    /**
     * Refuses to open the screen without a network connection and tells the user why through a
     * toast.
     */
    public static boolean showCheck(FragmentActivity activity) {
        if (!App.hasNetwork()) {
            ToastUtils.showToast(activity, activity.getString(R.string.msg_network_needed_to_proceed));
            return false;
        }
        return true;
    }

    public static boolean show(FragmentActivity activity) {
        boolean allow = showCheck(activity);
        if (allow) {
            try {
                Intent intent = new Intent(activity, EventsActivity.class);
                // With both flags set, an existing instance in the task is brought to the front
                // with the activities above it removed, rather than a second copy being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            } catch (Exception e) {
                Timber.e(e);
                allow = false;
            }
        }
        return allow;
    }
}
