/*
 * Hosts the notice list screen: the layout's list fragment reports taps through the Callback, and
 * each tap stacks a detail fragment over the list in a back-stacked transaction. Other screens
 * enter through show, which first runs showCheck to require network, login and paid status. On
 * resume the screen recreates itself when the theme no longer matches the flag captured in
 * onCreate; otherwise it reapplies orientation and refreshes the drawer after a successful
 * auto-login.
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
import com.galleza.ui.fragments.NoticeFragment;
import com.galleza.ui.fragments.NoticeListFragment;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import timber.log.Timber;

public class NoticeListActivity extends AppCompatActivity implements NoticeListFragment.Callback {
    /**
     * Theme state at creation time; onResume compares it with the current theme to decide whether
     * to recreate.
     */
    private boolean isDark = false;
    private DrawerLayoutView drawerLayoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDark = ThemeUtils.isDarkTheme();
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.notice_list_activity);
        MlToolBar.init(this, getString(R.string.title_notices), true);

        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, 9, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreating rebuilds the screen under the new theme, so the orientation and drawer work
        // below runs in the new instance's own onResume instead.
        if (ThemeUtils.themeChanged(isDark)) {
            super.recreate();
        }else {
            WindowUtils.setRequestedOrientationSettings(this);
            if (LoginActivity.doAutoLogin(this)) {
                drawerLayoutView.refresh();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        drawerLayoutView.close();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer; the normal back handling runs only when close() returns
        // false.
        if (drawerLayoutView.close()) return;
        super.onBackPressed();
    }

    @Override
    public void onItemSelected(int itemPosition, BoardListItem item) {
        NoticeFragment fragment = NoticeFragment.newInstance(itemPosition, item);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // add rather than replace keeps the list fragment under the detail, and the back-stack
        // entry lets Back pop the detail and show the list again.
        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: no network gives a toast, while a
     * missing login or a free account gives an alert dialog, and the caller gets false in each
     * case.
     */
    public static boolean showCheck(FragmentActivity activity) {
        if (!App.hasNetwork()) {
            ToastUtils.showToast(activity, activity.getString(R.string.msg_network_needed_to_proceed));
            return false;
        }
        if (!App.auth().isLoggedIn()) {
            DialogUtils.showAlertDialog(activity, activity.getString(R.string.msg_feature_needs_login));
            return false;
        }
        if (!App.auth().isPaidUser()) {
            DialogUtils.showAlertDialog(activity, activity.getString(R.string.msg_not_available_for_free_login));
            return false;
        }
        return true;
    }

    public static boolean show(FragmentActivity activity) {
        boolean ok = showCheck(activity);
        if (ok) {
            try {
                Intent intent = new Intent(activity, NoticeListActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of this screen to the
                // front instead of stacking a second one; a failure to start is logged and
                // returned as false.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            } catch (Exception e) {
                Timber.e(e);
                ok = false;
            }
        }
        return ok;
    }
}
