/*
 * Hosts the free lectures screen in a drawer layout and implements the back-press delegate by
 * routing presses to registered listeners in insertion order. Each resume recreates the activity
 * if the theme changed, reruns auto-login and rebuilds the toolbar: logged-in paid users get a
 * back arrow, and everyone else gets a drawer toggle. A paid user who reaches this screen as the
 * root of its task is moved to the paid lectures screen instead.
 */
package com.galleza.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galleza.App;
import com.galleza.R;
import com.galleza.ui.fragments.IBackPressDelegate;
import com.galleza.ui.fragments.IBackPressedListener;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import java.util.ArrayList;
import java.util.List;

public class LecturesFreeActivity extends AppCompatActivity implements IBackPressDelegate {
    private DrawerLayoutView drawerLayoutView;
    private boolean isDark = false;
    private List<IBackPressedListener> backPressedListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDark = ThemeUtils.isDarkTheme();
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.lectures_free_activity);
        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, 2, false);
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
            // isTaskRoot limits the switch to launches such as showAsRoot; when this screen is
            // opened on top of another, it stays, so back still returns to the screen below.
            if (App.auth().isLoggedInPaid() && isTaskRoot()) {
                LecturesPaidActivity.show(this);
                finish();
                return;
            }
            drawerLayoutView.refresh();
        }
        // The toolbar is set up here rather than in onCreate because its mode depends on the login
        // state, which can change between resumes.
        if (App.auth().isLoggedIn() && App.auth().isLoggedInPaid()) {
            MlToolBar.init(this, getString(R.string.title_lectures_free), true);
        } else {
            MlToolBar.init(this, getString(R.string.title_lectures_free), drawerLayoutView);
        }
    }


    @Override
    public void onBackPressed() {
        // Unlike the drawer-first handling in the other screens, presses here go only to the
        // listeners and then to the default.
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
        backPressedListeners.remove(listener);
    }

    public static boolean show(Context context) {
        context.startActivity(getIntent(context));
        return true;
    }

    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, LecturesFreeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static boolean showAsRoot(Context context) {
        Intent intent = new Intent(context, LecturesFreeActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task and makes this activity its root,
        // which the isTaskRoot check in onResume relies on.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
