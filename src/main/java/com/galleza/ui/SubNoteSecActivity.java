/*
 * Shows the sections of one course's sub notes: a header with the course name and write time above
 * a SubNoteSecListFragment built from the same course item. The item arrives under the extra "l";
 * if it fails SubNoteCrsListItem.isValid, the activity closes before any layout is set. The static
 * show method runs the same network, login and paid-user check as the course list before launching
 * with CLEAR_TOP and SINGLE_TOP.
 */
package com.galleza.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.SubNoteCrsListItem;
import com.galleza.ui.fragments.SubNoteSecListFragment;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;

import timber.log.Timber;

public class SubNoteSecActivity extends AppCompatActivity {

    private TextView title;
    private TextView writeTime;
    private SubNoteCrsListItem subNoteCrsListItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtils.setRequestedOrientationSettings(this);
        Intent intent = getIntent();
        // The key "l" must match the one that show writes.
        subNoteCrsListItem = intent.getParcelableExtra("l");
        // Validation runs before setContentView, so an invalid item closes the activity without
        // touching any view.
        if (!SubNoteCrsListItem.isValid(subNoteCrsListItem)) {
            finish();
        } else {
            super.setContentView(R.layout.sub_note_sec_activity);
            MlToolBar.init(this, getString(R.string.title_sub_note), true);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The fragment gets the same course item, so the list and the header describe one
            // course.
            Fragment frag = SubNoteSecListFragment.i(subNoteCrsListItem);
            // Added under a fixed tag into fragment_container from the layout set just above.
            transaction.add(R.id.fragment_container, frag, "SubNoteSecListFragment");
            transaction.commit();

            // initViews must run first, because bindViews writes to the fields it looks up.
            initViews();
            bindViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the orientation settings again on every resume, as the other sub note screens
        // do.
        WindowUtils.setRequestedOrientationSettings(this);
    }

    private void bindViews() {
        title.setText(subNoteCrsListItem.CrsName);
        writeTime.setText(subNoteCrsListItem.WriteTime);
    }

    private void initViews() {
        title = findViewById(R.id.lecture_title);
        ViewDimension.setTextStyle(title, 50.f);
        TextView writeTimeTitle = findViewById(R.id.write_time_title);
        ViewDimension.setTextStyle(writeTimeTitle, 38.f, true);
        writeTime = findViewById(R.id.write_time);
        ViewDimension.setTextStyle(writeTime, 38.f);
    }

    /**
     * Same gate as SubNoteCrsActivity.showCheck: only the first failing check shows its message,
     * and true means all three passed.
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

    public static boolean show(FragmentActivity activity, SubNoteCrsListItem item) {
        boolean result = showCheck(activity);
        if (result) {
            try {
                Intent intent = new Intent(activity, SubNoteSecActivity.class);
                // Stored under "l", the key onCreate reads and validates.
                intent.putExtra("l", item);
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
