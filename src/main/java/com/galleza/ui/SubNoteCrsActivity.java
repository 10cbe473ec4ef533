/*
 * Shows the sub note course list inside a drawer layout and lets registered fragments intercept
 * the back button. onResume recreates the screen if the theme changed since creation; otherwise it
 * refreshes the drawer after a successful auto-login. The static show method runs a network, login
 * and paid-user check before launching, bringing an existing instance to the front with CLEAR_TOP
 * and SINGLE_TOP.
 */
package com.galleza.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.galleza.App;
import com.galleza.R;
import com.galleza.ui.fragments.IBackPressDelegate;
import com.galleza.ui.fragments.IBackPressedListener;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SubNoteCrsActivity extends AppCompatActivity implements IBackPressDelegate {

    private DrawerLayoutView drawerLayoutView;
    /**
     * The theme in use at creation, compared against the current theme on every resume.
     */
    private boolean isDark = false;

    /**
     * Listeners are asked in the order they registered.
     */
    private List<IBackPressedListener> backPressedListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDark = ThemeUtils.isDarkTheme();

        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.sub_note_crs_activity);
        MlToolBar.init(this, getString(R.string.title_sub_note), true);

        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, 5, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ThemeUtils.themeChanged(isDark)) {
            // Recreating applies the new theme, and the rest of the resume work is skipped until
            // the new instance resumes.
            recreate();
        } else {
            WindowUtils.setRequestedOrientationSettings(this);
            if (LoginActivity.doAutoLogin(this)) {
                // The drawer is refreshed only when doAutoLogin returns true.
                drawerLayoutView.refresh();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, and that uses up the back press.
        if (drawerLayoutView.close()) {
            return;
        }

        // The first listener that returns true uses up the press and later listeners are not
        // asked; if none returns true, the default back behaviour runs.
        for (IBackPressedListener listener : backPressedListeners) {
            if (listener.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void addBackPressListener(IBackPressedListener listener) {
        // Duplicates are not checked, so a listener added twice is asked twice, and each remove
        // drops only one entry.
        backPressedListeners.add(listener);
    }

    @Override
    public void removeBackPressListener(IBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    /**
     * The checks run in order and only the first one that fails shows its message; the method
     * returns true only when the network, login and paid-user checks all pass.
     */
    public static boolean showCheck(FragmentActivity activity) {
        if (!App.hasNetwork()) {
            ToastUtils.showToast(activity, activity.getString(R.string.msg_network_needed_to_proceed));
        } else if (!App.auth().isLoggedIn()) {
            DialogUtils.showAlertDialog(activity, activity.getString(R.string.msg_feature_needs_login));
        } else if (!App.auth().isPaidUser()) {
            DialogUtils.showAlertDialog(activity, activity.getString(R.string.msg_not_available_for_free_login));
        } else {
            return true;
        }
        return false;
    }

    public static boolean show(FragmentActivity activity) {
        boolean result = showCheck(activity);
        if (result) {
            try {
                Intent intent = new Intent(activity, SubNoteCrsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            } catch (Exception e) {
                Timber.e(e);
                result = false;
            }
        }
        return result;
    }
}
