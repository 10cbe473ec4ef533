/*
 * Runs as a bound and started Android service that puts itself in the foreground and passes
 * study-history strings from clients on to the app. A client binds, gets a Messenger binder from
 * onBind and sends Messages to it. IncomingHandler picks out MSG_STUDY_HISTORY, reads the string
 * under KEY_STUDY_HISTORY and rebroadcasts it within this package as an ACTION_STUDY_HISTORY
 * intent. onStartCommand and onBind both post the same notification build to the shared handler
 * and call startForeground. The start path uses the start id as the notification id and the bind
 * path uses 20000.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;

public class StudyHistoryInterfaceService extends Service {
    /**
     * 학습이력 수신 메시지
     */
    public static final int MSG_STUDY_HISTORY = 1;
    /**
     * 학습이력 수신 액션
     */
    public static final String ACTION_STUDY_HISTORY = "action_study_history";
    /**
     * 학습이력 수신 key
     */
    public static final String KEY_STUDY_HISTORY = "key_study_history";
    /**
     * Created with no Looper argument, so it is tied to the thread that constructs the service,
     * which for services is the main thread. Posted work runs there after the current callback
     * returns.
     */
    Handler handler = new Handler();

    /**
     * 서비스 시작 시 포그라운드 알림을 표시한다.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The foreground setup is posted instead of run inline, so onStartCommand returns first
        // and the notification is built in a later pass of the handler's loop.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Notification notification = null;
                // From API 26 a notification must name an existing channel, so the channel is
                // registered before building. The builder reads the id from
                // R.string.service_channel_id, the same id createNotificationChannel registers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel();
                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Builds the same notification as the branch above but creates no channel,
                    // because channels only exist from API 26.
                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // API 18 through 23 get a builder with the baseline_mode_edit icon and no
                    // priority or category.
                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.baseline_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .build();
                } else {
                    // Below API 18, a bare Notification with no icon or title is passed to
                    // startForeground.
                    notification = new Notification();
                }
                // The notification id here is this start request's id, unlike the fixed 20000 used
                // from onBind.
                startForeground(startId, notification);
            }
        });
        // Returns 0, the value of Service.START_STICKY_COMPATIBILITY, and that is how the system
        // reads this result.
        return 0;
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        /**
         * Relays only MSG_STUDY_HISTORY messages whose data bundle holds a non-null string under
         * KEY_STUDY_HISTORY. A message with that code but no such string is dropped without any
         * reply, and other codes go to Handler's default handling.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STUDY_HISTORY:
                    if (msg.getData() != null && msg.getData().getString(KEY_STUDY_HISTORY) != null) {
                        // When ConfigurationManager's debug flag is on, the received string is
                        // also shown as a toast and logged before the broadcast. The broadcast is
                        // sent in either case.
                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            Lib.toaster(getApplicationContext(), msg.getData().getString(KEY_STUDY_HISTORY));
                            Lib.log(msg.getData().getString(KEY_STUDY_HISTORY));
                        }
                        // Broadcast limited to this app's package: receivers registered for
                        // ACTION_STUDY_HISTORY get the string under the same key.
                        Intent intent = new Intent(ACTION_STUDY_HISTORY);
                        intent.setPackage(getPackageName());
                        intent.putExtra(KEY_STUDY_HISTORY, msg.getData().getString(KEY_STUDY_HISTORY));
                        sendBroadcast(intent);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Public no-argument constructor, which Android needs to create the service itself.
     */
    public StudyHistoryInterfaceService() {
    }

    /*
     * When binding to the service, we return an interface to our messenger
	 * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent i) {
        // Binding starts the same posted foreground setup as onStartCommand, so a client that only
        // binds still brings the service to the foreground.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Notification notification = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel();
                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.baseline_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .build();
                } else {
                    notification = new Notification();
                }
                // Fixed notification id for the bind path; a start request posts under its own
                // start id instead.
                startForeground(20000, notification);
            }
        });
        // The binder comes from the single messenger field, so every bound client sends into the
        // same IncomingHandler.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Registers an IMPORTANCE_NONE channel named after the app, with public lockscreen visibility.
     * Registering an id that already exists does not add a second channel, so repeating this on
     * each start or bind still leaves one channel.
     */
    private void createNotificationChannel() {
        CharSequence name = getString(R.string.app_name);
        NotificationChannel serviceChannel = new NotificationChannel(
                getString(R.string.service_channel_id), name, NotificationManager.IMPORTANCE_NONE
        );
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; in that case no channel is registered and the
        // notification is still built.
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
