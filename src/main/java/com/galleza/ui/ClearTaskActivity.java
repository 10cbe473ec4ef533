/*
 * Provides a throwaway activity that is started into a cleared task and removes that task as soon
 * as it is created, so the caller's screens are closed and dropped from Recents.
 */
package com.galleza.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ClearTaskActivity extends Activity
{
//==============================================================================================================================
//	Override
//==============================================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// finishAndRemoveTask exists from LOLLIPOP; older devices can only finish the activity.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			super.finishAndRemoveTask();
		}
		else{
			finish();
		}
	}

//==============================================================================================================================
//	Static
//==============================================================================================================================

	public static void finishAndRemoveTask(Activity activity)
	{
		// NEW_TASK with CLEAR_TASK discards every activity in the target task before this one
		// starts. EXCLUDE_FROM_RECENTS and NO_ANIMATION keep the brief start invisible. The caller
		// is then finished unless it is already finishing.
		Intent intent = new Intent(activity, ClearTaskActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK |
				Intent.FLAG_ACTIVITY_NO_ANIMATION |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		activity.startActivity(intent);

		if(!activity.isFinishing())
			activity.finish();
	}
}
