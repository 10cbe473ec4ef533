package com.galleza.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.RemoteCommand;
import com.galleza.data.parsers.RemoteCommandXmlParser;
import com.galleza.storage.pref.Notifications;
import com.galleza.storage.pref.P;
import com.galleza.ui.DailyTestActivity;
import com.galleza.ui.EventsActivity;
import com.galleza.ui.FCMSchemeActivity;
import com.galleza.ui.LecturesFreeActivity;
import com.galleza.ui.LecturesPaidActivity;
import com.galleza.ui.LoginActivity;
import com.galleza.ui.NewsListActivity;
import com.galleza.ui.NoticeListActivity;
import com.galleza.ui.QnaListActivity;
import com.galleza.ui.UrlSchemeActivity;
import com.galleza.ui.WebBrowserActivity;
import com.galleza.utils.NotifyChannels;
import com.galleza.utils.StringUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Push messages and topics. A message's data may hold:
 * <ul>
 * <li>title, body: shown as a notification (when either is set); a tap opens FCMSchemeActivity
 * with google.message_id, actionType and actionUri;</li>
 * <li>rc: remote commands for RemoteCommandXmlParser. Type "topic" with name "subscribe" or
 * "unsubscribe" joins or leaves the topic named by data.</li>
 * </ul>
 * Topics: the site code (static), "debug" in debuggable builds (static), the subjects derived
 * from the paid courses, and those joined by command (user channels).
 */
public class FCMMessagingService extends FirebaseMessagingService {

    /** actionUri is a web page, opened in the in-app browser. */
    public static final String ACTION_WEB = "web";
    /** actionUri is a lecture link (mlVideo.asp), played through UrlSchemeActivity. */
    public static final String ACTION_VIDEO = "video";
    /** actionUri is a screen, named by its badge tag (Notifications.BADGE_…). */
    public static final String ACTION_SCREEN = "screen";

    private static final String DEBUG_TOPIC = "debug";

    @Override
    public void onNewToken(String token) {
        P.notifications().putUserToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        String commands = data.get("rc");
        if (StringUtils.isNotBlank(commands)) {
            runCommands(RemoteCommandXmlParser.parse(this, commands));
        }

        String title = data.get("title");
        String body = data.get("body");
        if (StringUtils.isNotBlank(title) || StringUtils.isNotBlank(body)) {
            showNotification(message.getMessageId(), title, body, data.get("actionType"), data.get("actionUri"));
        }
    }

    private void showNotification(String messageId, String title, String body, String actionType, String actionUri) {
        Intent intent = new Intent(this, FCMSchemeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("google.message_id", messageId);
        intent.putExtra("actionType", actionType);
        intent.putExtra("actionUri", actionUri);

        // One notification and one pending intent per message.
        int id = messageId != null ? messageId.hashCode() : (int) System.currentTimeMillis();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotifyChannels.EVENTS)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(StringUtils.isNotBlank(title) ? title : getString(R.string.app_name))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(id, builder.build());
    }

    /**
     * Topic commands join or leave a topic and keep the user channels in step.
     */
    private static void runCommands(ArrayList<RemoteCommand> commands) {
        if (commands == null) return;
        Set<String> channels = new HashSet<>(P.notifications().getUserChannels());
        for (RemoteCommand command : commands) {
            if (!"topic".equals(command.type) || StringUtils.isBlank(command.data)) continue;
            if ("subscribe".equals(command.name)) {
                FirebaseMessaging.getInstance().subscribeToTopic(command.data);
                channels.add(command.data);
            } else if ("unsubscribe".equals(command.name)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(command.data);
                channels.remove(command.data);
            }
        }
        P.notifications().putUserChannels(channels);
    }

    private static void subscribe(Set<String> topics) {
        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    private static void putStaticChannel(String topic) {
        Set<String> channels = new HashSet<>(P.notifications().getStaticChannels());
        channels.add(topic);
        P.notifications().putStaticChannels(channels);
    }

    /**
     * At the start: joins the topic of the site the login stored and (re)joins every stored topic.
     */
    public static void start(Context context) {
        putStaticChannel(P.auth().getSiteCode());
        subscribe(P.notifications().getStaticChannels());
        subscribe(P.notifications().getUserChannels());
        subscribe(P.notifications().getSubjects());
    }

    /**
     * Debuggable builds also join the debug topic, for test pushes.
     */
    public static void addDebugTopics() {
        if (App.debuggable) {
            putStaticChannel(DEBUG_TOPIC);
            FirebaseMessaging.getInstance().subscribeToTopic(DEBUG_TOPIC);
        }
    }

    public static void removeSubjectTopics(Set<String> subjects) {
        for (String subject : subjects) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(subject);
        }
    }

    public static void addSubjectTopics(Set<String> subjects) {
        subscribe(subjects);
    }

    /**
     * The screen for a notification's action; the default screen for an unknown one.
     */
    public static Intent getActionIntent(Context context, String actionType, String actionUri) {
        Intent intent = null;
        switch (actionType) {
            case ACTION_WEB:
                intent = WebBrowserActivity.getIntent(context, actionUri, true, false);
                break;
            case ACTION_VIDEO: {
                Uri uri = Uri.parse(actionUri);
                if (UrlSchemeActivity.canHandle(uri)) {
                    intent = new Intent(context, UrlSchemeActivity.class);
                    intent.setData(uri);
                }
                break;
            }
            case ACTION_SCREEN:
                intent = getScreenIntent(context, actionUri);
                break;
        }
        return intent != null ? intent : getDefaultIntent(context);
    }

    /**
     * The screen, where the checks of its show() pass (network, login, paid); else null.
     */
    private static Intent getScreenIntent(Context context, String tag) {
        boolean online = App.hasNetwork(), paid = online && App.auth().isLoggedInPaid();
        switch (tag) {
            case Notifications.BADGE_NOTICE:
                return paid ? new Intent(context, NoticeListActivity.class) : null;
            case Notifications.BADGE_NEWS:
                return paid ? new Intent(context, NewsListActivity.class) : null;
            case Notifications.BADGE_EVENT:
                return online ? new Intent(context, EventsActivity.class) : null;
            case Notifications.BADGE_QNA:
                return paid ? new Intent(context, QnaListActivity.class) : null;
            case Notifications.BADGE_DTEST:
                return online && App.auth().isLoggedIn() ? new Intent(context, DailyTestActivity.class) : null;
            case Notifications.BADGE_FCRS:
                return LecturesFreeActivity.getIntent(context);
            default:
                return null;
        }
    }

    /**
     * The start screen, chosen as SplashActivity chooses it.
     */
    public static Intent getDefaultIntent(Context context) {
        if (App.auth().isLoggedIn() && App.auth().isPaidUser()) {
            return LecturesPaidActivity.getIntent(context);
        } else if (App.auth().isLoggedIn()) {
            return LecturesFreeActivity.getIntent(context);
        }
        return LoginActivity.getIntent(context);
    }
}
