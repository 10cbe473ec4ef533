/*
 * Hosts the settings list under a toolbar and a side drawer, fading in on start and out on finish.
 * A selected item either opens the contact screen (index 2) or adds a SettingsFragment over the
 * list with a back-stack entry. A back press first closes an open drawer. Otherwise it resets the
 * toolbar title to the settings title before the default handling pops that fragment or finishes
 * the activity.
 */
package com.galleza.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galleza.R;
import com.galleza.ui.fragments.SettingsFragment;
import com.galleza.ui.fragments.SettingsListFragment;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import timber.log.Timber;

public class SettingsListActivity extends AppCompatActivity implements SettingsListFragment.OnItemSelectedListener {

    /**
     * The toolbar's back arrow runs the same path as the system back key.
     */
    private final View.OnClickListener onBackButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private DrawerLayoutView drawerLayoutView;
    /**
     * The toolbar's title view, which setTitle writes to.
     */
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.settings_list_activity);

        final View mlToolBar = MlToolBar.init(this, getString(R.string.title_settings), onBackButtonOnClickListener);
        titleView = mlToolBar.findViewById(R.id.title);

        final DrawerLayoutView drawerLayoutView = (DrawerLayoutView) findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, 13, false);
        this.drawerLayoutView = drawerLayoutView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.setRequestedOrientationSettings(this);
        // The drawer is refreshed only when doAutoLogin returns true.
        if(LoginActivity.doAutoLogin(this))
            drawerLayoutView.refresh();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public static boolean show(Activity activity) {
        try {
            final Intent intent = new Intent(activity, SettingsListActivity.class);
            // With these flags, an instance already in the task has everything above it cleared
            // and is reused instead of a second one being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            return true;
        } catch(Exception e) {
            Timber.e(e);
            return false;
        }
    }

    @Override
    public void onItemSelected(int index) {
        if(index == 2) {
            ContactUsActivity.show(this);
            return;
        }

        final SettingsFragment f = SettingsFragment.newInstance(index);
        final FragmentManager fragMgr = getSupportFragmentManager();
        final FragmentTransaction fragTrans = fragMgr.beginTransaction();
        // add rather than replace keeps the list underneath, and the back-stack entry lets a back
        // press remove the fragment again.
        fragTrans.add(R.id.fragment_container, f);
        fragTrans.addToBackStack(null);
        fragTrans.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the drawer so it is not still open when the screen comes back.
        drawerLayoutView.close();
    }

    @Override
    public void onBackPressed() {
        // A true result from close means this press was used up by closing the drawer.
        if(drawerLayoutView.close())
            return;
        final String newTitle = getString(R.string.title_settings);
        // Resets the toolbar title before the default back handling runs, since setTitle writes
        // only to the toolbar.
        setTitle(newTitle);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
