package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.R;
import com.galleza.services.FCMMessagingService;
import com.galleza.storage.pref.P;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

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

    @Test
    public void aPushOpensItsScreenOnlyOnce() throws Exception {
        logIn("alice", "alice1234");
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app").setMessageId("m-1")
                .addData("title", "새 공지").addData("body", "서버 점검 안내")
                .addData("actionType", FCMMessagingService.ACTION_SCREEN).addData("actionUri", "notice").build());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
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
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(Set.of("Land", "Cop", "Gov")));
    }
}
