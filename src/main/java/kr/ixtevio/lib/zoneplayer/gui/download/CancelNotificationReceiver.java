/*
 * Broadcast receiver that raises the shared static isCancelNotification flag and then removes the
 * notification posted under NOTIFICATION_ID.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;

public class CancelNotificationReceiver extends BroadcastReceiver implements BaseInterface
{
	/**
	 * Static, so the flag is shared by every receiver instance and stays set until other code
	 * clears it.
	 */
	public static boolean isCancelNotification = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		isCancelNotification = true;
		notificationManager.cancel(NOTIFICATION_ID);
	}
}
