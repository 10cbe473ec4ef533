/*
 * Hosts the Qna list screen and opens each tapped item in QnaActivity in view mode. QnaActivity is
 * started for a result with request code 0, which matches ACTIVITY_RESULT, and sets RESULT_OK
 * after a successful request; onActivityResult then calls reset on the list fragment. Other
 * screens enter through show, which runs the same network, login and paid-user gate as the notice
 * list first.
 */
package com.galleza.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.BoardListItem;
import com.galleza.ui.fragments.QnaListFragment;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import timber.log.Timber;

public class QnaListActivity extends AppCompatActivity implements QnaListFragment.Callback {
    /**
     * Request code checked in onActivityResult; it equals the 0 that QnaActivity.show passes to
     * startActivityForResult.
     */
    public static final int ACTIVITY_RESULT = 0;
    private boolean isDark = false;
    private DrawerLayoutView drawerLayoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDark = ThemeUtils.isDarkTheme();
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.qna_list_activity);
        MlToolBar.init(this, getString(R.string.title_qna), true);

        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, 11, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A theme switch since onCreate rebuilds the activity; otherwise orientation is reapplied
        // and the drawer refreshed when auto-login returns true.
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
        // Back closes the drawer first; normal back handling runs only when close() returns false.
        if (drawerLayoutView.close()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onItemSelected(int itemPosition, BoardListItem item) {
        QnaActivity.show(this, item, QnaActivity.MODE_VIEW);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK, set by QnaActivity.finishDirty, triggers a reset; a plain back press
        // leaves the default cancelled result and the list untouched.
        if (requestCode == ACTIVITY_RESULT && resultCode == RESULT_OK) {
            // The fragment is looked up by its layout id and may not be found, hence the null
            // check before reset.
            QnaListFragment fragment = (QnaListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
            if (fragment != null) {
                fragment.reset();
            }
        }
    }

    /**
     * Same ordered gate as the notice list: no network gives a toast, no login or a free account
     * gives an alert dialog, and the first failure returns false.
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
                Intent intent = new Intent(activity, QnaListActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of this screen instead of
                // stacking another; a failed start is logged and returned as false.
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
