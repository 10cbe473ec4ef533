/*
 * Shows the news board: a list fragment whose selections push a detail fragment onto the back
 * stack, with a toolbar back arrow and a navigation drawer. Callers enter through show(), which
 * checks network, login and paid status first. On resume the activity recreates itself if the
 * theme changed since onCreate; otherwise it asks LoginActivity.doAutoLogin and refreshes the
 * drawer only when no login screen was opened.
 */
package com.galleza.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.BoardListItem;
import com.galleza.ui.fragments.NewsFragment;
import com.galleza.ui.fragments.NewsListFragment;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import timber.log.Timber;

/**
 * @description news list activity with news fragments and a navigation drawer(aside)
 */

public class NewsListActivity extends AppCompatActivity
        implements NewsListFragment.Callback {
    private DrawerLayoutView drawerLayoutView;
    /**
     * Theme at creation time, which onResume compares to detect a theme change.
     */
    private boolean isDark = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDark = ThemeUtils.isDarkTheme();
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.news_list_activity);

        MlToolBar.init(this, getString(R.string.title_news), true);

        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, 8, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ThemeUtils.themeChanged(isDark)) {
            recreate();
            // Returning skips the remaining setup on an activity that is about to be recreated.
            return;
        }
        WindowUtils.setRequestedOrientationSettings(this);
        // True means no login screen was launched, so the drawer can refresh for the current
        // session.
        if (LoginActivity.doAutoLogin(this)) {
            drawerLayoutView.refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        drawerLayoutView.close();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. close() returns true when it closed something.
        if (drawerLayoutView.close()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onItemSelected(int index, BoardListItem boardListItem) {
        NewsFragment newsFragment = NewsFragment.newInstance(index, boardListItem);

        // Go to fragment and pass data
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // add rather than replace keeps the list underneath, so popping the back stack shows it
        // again.
        fragmentTransaction.add(R.id.fragment_container, newsFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Checks run in order: network, then login, then paid status. The first failure shows one
     * message (a toast for network, a dialog otherwise) and returns false.
     */
    public static boolean showCheck(FragmentActivity context) {
        if (!App.hasNetwork()) {
            ToastUtils.showToast(context, context.getString(R.string.msg_network_needed_to_proceed));
        } else if (!App.auth().isLoggedIn()) {
            String noLoginDescription = context.getString(R.string.msg_feature_needs_login);
            DialogUtils.showAlertDialog(context, noLoginDescription);
        } else if (!App.auth().isPaidUser()) {
            DialogUtils.showAlertDialog(context, context.getString(R.string.msg_not_available_for_free_login));
        } else {
            return true;
        }

        return false;
    }

    public static boolean show(FragmentActivity context) {
        boolean checkPassed = showCheck(context);

        if (checkPassed) {
            try {
                final Intent intent = new Intent(context, NewsListActivity.class);
                // If an instance is already in the stack, CLEAR_TOP with SINGLE_TOP reuses it and
                // removes the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            } catch (Exception e) {
                Timber.e(e);
                return false;
            }
        }

        return checkPassed;
    }
}
