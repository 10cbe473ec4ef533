/*
 * Hosts the paid lectures screen with a drawer, toolbar and tab row whose tabs come from the
 * fragment through onCrsTabsChanged. Tab selections go back to the fragment through the single
 * TabModeListener it registers, and getTabMode lets it read the current tab. On each resume the
 * screen recreates itself after a theme change and sends a logged-in user without a paid login to
 * the free lectures screen. Back presses go to registered listeners first, in order, before the
 * default handling.
 */
package com.galleza.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListMeta;
import com.galleza.ui.fragments.IBackPressDelegate;
import com.galleza.ui.fragments.IBackPressedListener;
import com.galleza.ui.fragments.LecturesPaidFragment;
import com.galleza.ui.fragments.TabModeInterface;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * "My class" home screen of a paid login: one tab per course tab the lecture lists bring, with
 * the paid lectures fragment below them.
 */
public class LecturesPaidActivity extends AppCompatActivity implements IBackPressDelegate,
        LecturesPaidFragment.Callback, TabModeInterface.TabModeDelegate {
    private DrawerLayoutView drawerLayoutView;
    private TabLayout tabLayout;
    /**
     * Recorded in onCreate so onResume can tell whether the theme changed while this screen was
     * away.
     */
    private boolean isDark = false;
    /**
     * Listeners are asked in registration order; the same listener can be in the list twice.
     */
    private final List<IBackPressedListener> backPressedListeners = new ArrayList<>();
    /**
     * Only one listener is kept; a later call to setBackTabModeListener replaces the earlier one.
     */
    private TabModeInterface.TabModeListener tabModeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set, so it matches the theme the views are inflated with.
        isDark = ThemeUtils.isDarkTheme();
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.lectures_paid_activity);
        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, 1, false);
        MlToolBar.init(this, getString(R.string.title_my_class), drawerLayoutView);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag is the Integer key set in onCrsTabsChanged; with no listener set the
                // selection is not passed on.
                if (tabModeListener != null)
                    tabModeListener.onTabModeChanged((Integer) tab.getTag(), String.valueOf(tab.getText()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // recreate() rebuilds the screen with the new theme, so the return skips the rest of this
        // resume.
        if (ThemeUtils.themeChanged(isDark)) {
            recreate();
            return;
        }
        WindowUtils.setRequestedOrientationSettings(this);
        // The paid check and the drawer refresh run only when doAutoLogin returns true.
        if (LoginActivity.doAutoLogin(this)) {
            // A free login has no paid lectures: its home is the free lectures screen.
            if (!App.auth().isLoggedInPaid()) {
                LecturesFreeActivity.showAsRoot(this);
                finish();
                return;
            }
            drawerLayoutView.refresh();
        }
    }

    @Override
    public void onCrsTabsChanged(SparseArray<String> crsTabList, LectureListMeta meta) {
        // The selected tab is kept by its key when the new set still has it.
        final Pair<Integer, String> current = getTabMode();
        // The tab set is rebuilt from scratch each time, and the selection is saved in current
        // before the old tabs go.
        tabLayout.removeAllTabs();
        for (int i = 0; i < crsTabList.size(); i++) {
            final int key = crsTabList.keyAt(i);
            // With a selected key of 5 and new keys 3, 5 and 8, the tab with key 5 is selected;
            // with no earlier selection, the first tab is selected.
            tabLayout.addTab(tabLayout.newTab().setText(crsTabList.valueAt(i)).setTag(key),
                    current != null ? key == current.first : i == 0);
        }
        // When the earlier key is not in the new set, no tab was selected while adding, so the
        // first tab is selected here.
        if (tabLayout.getSelectedTabPosition() < 0 && tabLayout.getTabCount() > 0) {
            tabLayout.getTabAt(0).select();
        }
        // A single course tab is hidden because there is nothing to switch between.
        tabLayout.setVisibility(crsTabList.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setBackTabModeListener(TabModeInterface.TabModeListener listener) {
        tabModeListener = listener;
    }

    @Override
    public Pair<Integer, String> getTabMode() {
        // With no tab selected the position is -1, getTabAt returns null, and this method returns
        // null.
        final TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        return tab == null ? null : new Pair<>((Integer) tab.getTag(), String.valueOf(tab.getText()));
    }

    @Override
    public void clearTabModeListener() {
        tabModeListener = null;
    }

    @Override
    public void onBackPressed() {
        // The first listener that returns true handles the press, and the rest are not asked.
        for (IBackPressedListener backPressedListener : backPressedListeners) {
            if (backPressedListener.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void addBackPressListener(IBackPressedListener listener) {
        backPressedListeners.add(listener);
    }

    @Override
    public void removeBackPressListener(IBackPressedListener listener) {
        // Removes one occurrence of the listener.
        backPressedListeners.remove(listener);
    }

    public static boolean show(Context context) {
        // Always reports true once the activity is started.
        context.startActivity(getIntent(context));
        return true;
    }

    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, LecturesPaidActivity.class);
        // CLEAR_TOP finishes the activities above an existing instance of this screen in the task
        // instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Bridge of the lectures pass page (AdvBrowserActivity titled title_lectures_pass).
     */
    public static class AndroidBride extends AdvBrowserActivity.AndroidBride {
        /**
         * Adds nothing to the base bridge; only the activity is passed up.
         */
        public AndroidBride(Activity activity) {
            super(activity);
        }
    }
}
