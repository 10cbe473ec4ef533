/*
 * Hosts the daily test screen inside the shared drawer layout. Entry goes through show(), which
 * first checks network and login. A list adapter reports item clicks back through onItemClicked,
 * which stacks a DailyTestFragment over the list. onResume recreates the screen after a theme
 * change and refreshes the drawer after auto login.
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
import com.galleza.ui.adapters.DailyTestListAdapter;
import com.galleza.ui.fragments.DailyTestFragment;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import timber.log.Timber;

public class DailyTestActivity extends AppCompatActivity implements DailyTestListAdapter.DailyTestListAdapterListener
{
	private boolean isDark = false;
	private DrawerLayoutView drawerLayoutView;

	//==============================================================================================================================
//	Static
//==============================================================================================================================

	public static boolean showCheck(FragmentActivity activity)
	{
		// The network check comes first, so an offline user sees the network message even when
		// also logged out.
		if(!App.hasNetwork())
		{
			ToastUtils.showToast(activity, activity.getString(R.string.msg_network_needed_to_proceed));
			return false;
		}
		else if(!App.auth().isLoggedIn())
		{
			ToastUtils.showToast(activity, activity.getString(R.string.msg_feature_needs_login));
			return false;
		}
		return true;
	}

	public static boolean show(FragmentActivity activity)
	{
		// Stays false when a check fails or startActivity throws; the exception is logged rather
		// than propagated.
		boolean success = false;

		if(showCheck(activity))
		{
			try
			{
				Intent i = new Intent(activity, DailyTestActivity.class);
				activity.startActivity(i);
				success = true;
			}
			catch (Exception ex)
			{
				Timber.e(ex);
			}
		}

		return success;
	}

//==============================================================================================================================
//	Override
//==============================================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		isDark = ThemeUtils.isDarkTheme();

		WindowUtils.setRequestedOrientationSettings(this);

		super.setContentView(R.layout.daily_test_activity);

		MlToolBar.init(this, getString(R.string.title_daily_test), true);

		drawerLayoutView = findViewById(R.id.drawer_view);
		drawerLayoutView.init(this, 6, false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Recreating rebuilds the screen in the new theme; returning skips work the new instance
		// repeats.
		if(ThemeUtils.themeChanged(isDark))
		{
			// recreate screen for currently selected theme
			super.recreate();
			return;
		}

		WindowUtils.setRequestedOrientationSettings(this);

		// display correct user to drawer
		if(LoginActivity.doAutoLogin(this))
			drawerLayoutView.refresh();
	}

	@Override
	public void onItemClicked(String test, String extra)
	{
		// The fragment is built from the extra value only. add() keeps the list beneath it, and
		// the back-stack entry lets Back remove the fragment and return to the list.
		DailyTestFragment dtf = DailyTestFragment.newInstance(extra);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_container, dtf);
		ft.addToBackStack(null);
		ft.commit();
	}
}
