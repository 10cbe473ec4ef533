/*
 * Registers the app's notification channels on Android 8.0 and later, and can delete a channel by
 * id. init creates a silent service channel and a default-importance events channel; below API 26
 * it returns at once.
 */
package com.galleza.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.galleza.R;

public final class NotifyChannels {

    public static final String DEFAULT_CHANNEL = "default-channel";

    public static final String EVENTS = "notify_channel_events";

    public static void init(Context context) {
        // Channels exist only from API 26, so this return also guards createDownload3Override,
        // which has no API annotation of its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        createDownload3Override(context);

        create(context, NotificationManager.IMPORTANCE_DEFAULT, EVENTS,
                R.string.notify_channel_events, R.string.notify_channel_events_desc);
    }

    private static void createDownload3Override(Context context) {
        // The channel id comes from resources and the name is the app name; IMPORTANCE_NONE keeps
        // notifications on this channel from being shown.
        String channelId = context.getString(R.string.service_channel_id);
        String channelName = context.getString(R.string.app_name);

        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        // Public lockscreen visibility shows the full notification content on a locked screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A null manager skips creation silently, as in the other methods.
        if (manager != null) manager.createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void create(Context context, int importance, String id, int name, int desc) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            CharSequence _name = context.getString(name);
            String _desc = context.getString(desc);
            NotificationChannel channel = new NotificationChannel(id, _name, importance);
            channel.setDescription(_desc);
            manager.createNotificationChannel(channel);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void delete(Context context, String id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.deleteNotificationChannel(id);
    }
}
