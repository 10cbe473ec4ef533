package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.R;
import com.galleza.services.FCMMessagingService;
import com.galleza.storage.pref.P;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class PushJobTest extends LoggedInJobTest {

    /**
     * Delivers a push as Google Play services does: a RECEIVE broadcast with the message's extras,
     * which Firebase's receiver hands on to the app's messaging service; returns its notification.
     */
    private Notification push(String messageId, String screen) throws Exception {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", messageId)
                .putExtra("title", "새 소식").putExtra("body", "서버 점검 안내")
                .putExtra("actionType", FCMMessagingService.ACTION_SCREEN).putExtra("actionUri", screen));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        runner.runUntil("notification", () -> (shown[0] = shadowOf(manager).getAllNotifications().stream().filter(n ->
                messageId.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("google.message_id")))
                .findFirst().orElse(null)) != null);
        return shown[0];
    }

    /**
     * FirebaseMessaging queues each topic operation in its preferences until Google Play services
     * confirms it (never, here); FirebaseApp keeps the Application of the first test that started it.
     */
    private static List<String> topicOperations() {
        SharedPreferences fcm = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        return List.of(fcm.getString("topic_operation_queue", "").split(","));
    }

    @Test
    public void aTappedPushOpensItsScreenOnceAndOnlyWhereTheScreensChecksPass() throws Exception {
        startAndLogIn("alice", "alice1234");
        // the start joins the site's topic
        assertTrue(P.notifications().getStaticChannels().contains("galleza"));
        waitFor("site topic", () -> topicOperations().contains("S!galleza"));
        Notification notice = push("m-1", "notice");
        notice.contentIntent.send();
        runner.runUntil("notices", () -> runner.top() instanceof NoticeListActivity);
        // back from the notices, the app goes on from its start screen
        runner.top().onBackPressed();
        runner.runUntil("my class", () -> runner.top() instanceof LecturesPaidActivity);

        // the same message again (e.g. the notification and the launcher both deliver it)
        notice.contentIntent.send();
        runner.runUntilQuiet();
        assertTrue(String.valueOf(runner.top()), runner.top() instanceof LecturesPaidActivity);

        // logged out, a Q&A push opens the login, not the last user's Q&A
        runner.top().findViewById(R.id.login_layout).performClick(); // the drawer header
        runner.runUntil("login", () -> runner.top() instanceof LoginActivity);
        push("m-2", "qna").contentIntent.send();
        runner.runUntilQuiet();
        assertTrue(String.valueOf(runner.top()), runner.top() instanceof LoginActivity);
    }

    @Test
    public void myClassSubscribesTheTopicsOfItsCourseSubjects() throws Exception {
        logIn("alice", "alice1234");
        LecturesPaidActivity myClass = open(LecturesPaidActivity.class, landing).get();
        TabLayout tabs = myClass.findViewById(R.id.tab_layout);
        SwipeRefreshLayout refresh = myClass.findViewById(R.id.swipe_refresh_layout);
        waitFor("course list", () -> tabs.getTabCount() == 3 && !refresh.isRefreshing());

        // 0101… land, 0203… police (before the 02… civil service it starts with), 0201… civil service
        assertEquals(Set.of("Land", "Cop", "Gov"), P.notifications().getSubjects());
        waitFor("topic subscriptions", () -> topicOperations().containsAll(List.of("S!Land", "S!Cop", "S!Gov")));
    }
}
