package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushJobTest extends LoggedInJobTest {

    /** Taps the notification: starts what its content intent names, as the system does. */
    private static ActivityController<FCMSchemeActivity> tap(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FCMSchemeActivity.class.getName(), intent.getComponent().getClassName());
        return open(FCMSchemeActivity.class, intent);
    }

    /**
     * Delivers a push as Google Play services does: a RECEIVE broadcast with the message's extras, which
     * Firebase's receiver hands on to the app's messaging service by binding it (Robolectric is told
     * which binder that is).
     */
    private void push(Intent message) {
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()),
                new ComponentName(context, FCMMessagingService.class), service.onBind(null));
        context.sendBroadcast(message);
    }

    @Test
    public void aPushOpensItsScreenOnlyOnce() throws Exception {
        logIn("alice", "alice1234");
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m-1")
                .putExtra("title", "새 공지").putExtra("body", "서버 점검 안내")
                .putExtra("actionType", FCMMessagingService.ACTION_SCREEN).putExtra("actionUri", "notice"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        ActivityController<FCMSchemeActivity> first = tap(notification);
        assertEquals(NoticeListActivity.class.getName(),
                shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());

        // the same message again (e.g. the notification and the launcher both deliver it)
        ActivityController<FCMSchemeActivity> again = tap(notification);
        assertTrue(again.get().isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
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
        // FirebaseMessaging queues each topic operation in its preferences until Google Play services
        // confirms it (never, here); FirebaseApp keeps the Application of the first test that started it.
        SharedPreferences fcm = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        waitFor("topic subscriptions", () -> List.of(fcm.getString("topic_operation_queue", "").split(","))
                .containsAll(List.of("S!Land", "S!Cop", "S!Gov")));
    }
}
