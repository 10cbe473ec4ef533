/*
 * Hosts the offline lectures screen in a drawer layout with a back-arrow toolbar. onResume
 * recreates the activity when the theme differs from the one recorded in onCreate; otherwise it
 * reapplies the orientation setting and refreshes the drawer after a successful auto-login. Back
 * presses go to registered listeners in the order they were added, and the first that returns true
 * consumes the press. The default handling runs only if none does.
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

public class LecturesOfflineActivity extends AppCompatActivity implements IBackPressDelegate {
    private DrawerLayoutView drawerLayoutView;
    private boolean isDark = false;
    private List<IBackPressedListener> backPressedListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDark = ThemeUtils.isDarkTheme();
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.lectures_offline_activity);
        MlToolBar.init(this, getString(R.string.title_lectures_offline), true);
        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, 3, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning right after recreate skips the orientation and login work, which the new
        // instance redoes in its own onResume.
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
        for (IBackPressedListener backPressedListener : backPressedListeners) {
            if (backPressedListener.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void addBackPressListener(IBackPressedListener listener) {
        // Adding the same listener twice puts it in the list twice, so it is asked twice; each
        // remove call drops only one entry.
        backPressedListeners.add(listener);
    }

    @Override
    public void removeBackPressListener(IBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    public static boolean show(Context context) {
        Intent intent = new Intent(context, LecturesOfflineActivity.class);
        context.startActivity(intent);
        return true;
    }
}
