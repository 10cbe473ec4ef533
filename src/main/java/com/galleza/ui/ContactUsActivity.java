/*
 * Shows a contact screen with a call action and a link to the written Q&A list, inside the shared
 * drawer layout. onCreate builds the toolbar, drawer and scaled views. onResume recreates the
 * screen when the theme changed since creation, and otherwise refreshes the drawer after a
 * successful auto login. Sizes and margins go through ViewDimension scaling in initViews.
 */
package com.galleza.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galleza.R;
import com.galleza.utils.IntentUtils;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

public class ContactUsActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * The theme state captured in onCreate; onResume compares it to the current theme to detect a
	 * change.
	 */
	private boolean isDark = false;

	private DrawerLayoutView drawerLayoutView;

//==============================================================================================================================
//	Override
//==============================================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		isDark = ThemeUtils.isDarkTheme();

		WindowUtils.setRequestedOrientationSettings(this);

		super.setContentView(R.layout.contact_us_activity);

		MlToolBar.init(this, getString(R.string.settings_contact_us), true);

		drawerLayoutView = findViewById(R.id.drawer_view);
		drawerLayoutView.init(this, 13, false);

		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(ThemeUtils.themeChanged(isDark))
		{
			// recreate screen for currently selected theme
			super.recreate();
			// Returning here skips the orientation and drawer work, which the recreated instance
			// does itself.
			return;
		}

		WindowUtils.setRequestedOrientationSettings(this);

		// display correct user to drawer
		if(LoginActivity.doAutoLogin(this))
			drawerLayoutView.refresh();
	}

	@Override
	public void onClick(View v)
	{
		// The contact number image and the call button both open the dialer with the same number.
		switch (v.getId())
		{
			case R.id.contact_num:
			case R.id.contact_us_call :		callDefaultNumber(); break;
			case R.id.contact_us_write :	QnaListActivity.show(this); break;
		}
	}

//==============================================================================================================================
//	Utils
//==============================================================================================================================

	private void callDefaultNumber()
	{
		IntentUtils.launchDialer(this, "02-0000-0000");
	}

	private void initViews()
	{
		// Each block sizes one view and sets its margins through vd.getScaledPxInt, so spacing
		// scales with the screen like the text sizes.
		final ViewDimension vd = ViewDimension.i();

		View v = findViewById(R.id.banner_wrapper);
		{
			// specific hack for different banner height
			if(WindowUtils.isPortrait())
			{
				// The banner wrapper and image get a fixed height only in portrait; in landscape
				// the layout's own height stays.
				ViewDimension.setHeight(v, 698);
				ViewDimension.setHeight((ImageView)v.findViewById(R.id.banner), 698);
			}

			ImageView contactNum = v.findViewById(R.id.contact_num);
			{
				ViewDimension.setSize(contactNum, 659, 78);
				contactNum.setOnClickListener(this);
			}

			TextView tv = v.findViewById(R.id.contact_us_title);
			{
				ViewDimension.setTextStyle(tv, 44);
				LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)tv.getLayoutParams());
				lp.topMargin = vd.getScaledPxInt(88);
			}

			tv = v.findViewById(R.id.contact_us_timing1);
			{
				ViewDimension.setTextStyle(tv, 44);
				LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)tv.getLayoutParams());
				lp.topMargin = vd.getScaledPxInt(50);
			}

			tv = v.findViewById(R.id.contact_us_timing2);
			{
				ViewDimension.setTextStyle(tv, 44);
				LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)tv.getLayoutParams());
				lp.topMargin = vd.getScaledPxInt(25);
			}
		}

		TextView tv = findViewById(R.id.contact_us_desc);
		{
			ViewDimension.setTextStyle(tv, 44);
			LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)tv.getLayoutParams());
			lp.topMargin = vd.getScaledPxInt(88);
			lp.bottomMargin = vd.getScaledPxInt(75);
		}

		Button bt = findViewById(R.id.contact_us_call);
		{
			ViewDimension.setHeight(bt, 140);
			ViewDimension.setTextStyle(bt, 56);

			LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)bt.getLayoutParams());
			lp.leftMargin = vd.getScaledPxInt(60);
			lp.rightMargin = vd.getScaledPxInt(60);
			bt.setOnClickListener(this);
		}

		// Unlike the call button, this button keeps its layout height; it also gets a top margin
		// to separate it from the call button.
		bt = findViewById(R.id.contact_us_write);
		{
			ViewDimension.setTextStyle(bt, 56);

			LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)bt.getLayoutParams());
			lp.leftMargin = vd.getScaledPxInt(60);
			lp.rightMargin = vd.getScaledPxInt(60);
			lp.topMargin = vd.getScaledPxInt(44);
			bt.setOnClickListener(this);
		}
	}

//==============================================================================================================================
//	Static Utils
//==============================================================================================================================

	public static boolean show(Context context)
	{
		// Always returns true; startActivity is not guarded here.
		Intent i = new Intent(context, ContactUsActivity.class);
		context.startActivity(i);
		return true;
	}
}
