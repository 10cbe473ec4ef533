/*
 * Hosts the download queue screen inside a drawer layout, with a toolbar titled for the queue and
 * a back arrow. onCreate records whether the dark theme was active so that onResume can recreate
 * the activity when the theme has since changed. Otherwise onResume reapplies the orientation
 * setting and refreshes the drawer when auto-login reports true. Back presses go first to the
 * drawer, then to registered listeners in the order they were added, and reach the default
 * handling only when none consumes them.
 */
package com.galleza.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galleza.R;
import com.galleza.ui.fragments.IBackPressDelegate;
import com.galleza.ui.fragments.IBackPressedListener;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import java.util.ArrayList;
import java.util.List;

public class DownloadQueueActivity extends AppCompatActivity implements IBackPressDelegate {
    private DrawerLayoutView drawerLayoutView;
    private boolean isDark = false;
    private List<IBackPressedListener> backPressedListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDark = ThemeUtils.isDarkTheme();
        WindowUtils.setRequestedOrientationSettings(this);
        setContentView(R.layout.download_queue_activity);
        MlToolBar.init(this, getString(R.string.title_download_queue), true);
        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, 4, false);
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
    public void onBackPressed() {
        if (drawerLayoutView.close()) {
            return;
        }
        // The first listener returning true stops the loop, so listeners added earlier take
        // precedence; with no listeners the press falls straight through to the default.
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
    public void finish() {
        super.finish();
        // This runs after super.finish() so that the closing transition is a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void removeBackPressListener(IBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    public static boolean show(Context context) {
        Intent intent = new Intent(context, DownloadQueueActivity.class);
        context.startActivity(intent);
        return true;
    }
}
