/*
 * Builds the ordered list of navigation-drawer entries and opens the screen behind each one.
 * initList decides which entries exist for the current login state and which carry a badge flag.
 * getItems then orders them by numeric id from MY_CLASS up to MAX. start switches on the id to
 * open the matching activity, first clearing that entry's notification badge where it has one. The
 * id constants are therefore both the display order and the dispatch key.
 */
package com.galleza.data;

import androidx.appcompat.app.AppCompatActivity;

import com.galleza.App;
import com.galleza.R;
import com.galleza.storage.pref.P;
import com.galleza.ui.AdvBrowserActivity;
import com.galleza.ui.CoachMarkPQnAScreen;
import com.galleza.ui.DailyTestActivity;
import com.galleza.ui.DownloadQueueActivity;
import com.galleza.ui.EventsActivity;
import com.galleza.ui.IntroActivity;
import com.galleza.ui.LecturesFreeActivity;
import com.galleza.ui.LecturesOfflineActivity;
import com.galleza.ui.LecturesPaidActivity;
import com.galleza.ui.NewsListActivity;
import com.galleza.ui.NoticeListActivity;
import com.galleza.ui.QnaListActivity;
import com.galleza.ui.SettingsListActivity;
import com.galleza.ui.SubNoteCrsActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class DrawerItem {

    /**
     * Ids are consecutive and their numeric order is the order getItems lists entries in.
     * DRAWER_ITEM_NONE is never listed because the getItems scan starts at MY_CLASS.
     */
    public static final int DRAWER_ITEM_NONE = 0;
    public static final int MY_CLASS = 1;
    public static final int LECTURE_FREE = 2;
    public static final int LECTURE_OFFLINE = 3;
    public static final int DOWNLOAD_QUEUE = 4;
    public static final int LECTURE_SUB_NOTE = 5;
    public static final int DAILY_TEST = 6;
    public static final int PRODUCTS_EVENTS = 7;
    public static final int NEWS = 8;
    public static final int NOTICES = 9;
    public static final int GUIDE = 10;
    public static final int QNA = 11;
    public static final int PQNA = 12;
    public static final int SETTINGS = 13;

    /**
     * Upper bound of the getItems scan; an id above it would never be listed even if initList
     * added it.
     */
    public static final int MAX = SETTINGS;

    /**
     * id selects the branch in start, and title is a string resource id. icon holds whether the
     * entry's badge flag is on, as read from notification preferences in initList.
     */
    public final int id;
    public final int title;
    public boolean icon;

    public DrawerItem(int id, int title) {
        this(id, title, false);
    }

    public DrawerItem(int id, int title, boolean icon) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    /**
     * Clears the entry's badge key before opening its screen, so the flag is already off the next
     * time the drawer list is built. Returns whatever the screen's show method returns, and
     * returns false for an id with no case, such as DRAWER_ITEM_NONE.
     */
    public boolean start(AppCompatActivity activity) {
        switch (id) {
            case MY_CLASS:
                return LecturesPaidActivity.show(activity);
            case LECTURE_FREE:
                P.notifications().hideBadge("fcrs");
                return LecturesFreeActivity.show(activity);
            case LECTURE_OFFLINE:
                return LecturesOfflineActivity.show(activity);
            case DOWNLOAD_QUEUE:
                return DownloadQueueActivity.show(activity);
            case LECTURE_SUB_NOTE:
                return SubNoteCrsActivity.show(activity);
            case DAILY_TEST:
                P.notifications().hideBadge("dtest");
                return DailyTestActivity.show(activity);
            case PRODUCTS_EVENTS:
                P.notifications().hideBadge("event");
                return EventsActivity.show(activity);
            case QNA:
                P.notifications().hideBadge("qna");
                return QnaListActivity.show(activity);
            case NEWS:
                P.notifications().hideBadge("news");
                return NewsListActivity.show(activity);
            case NOTICES:
                P.notifications().hideBadge("notice");
                return NoticeListActivity.show(activity);
            case GUIDE:
                P.notifications().hideBadge("guide");
                return IntroActivity.show(activity, false);
            case SETTINGS:
                return SettingsListActivity.show(activity);
            // PQNA also hides its coach mark before opening the in-app browser with a null second
            // argument.
            case PQNA:
                CoachMarkPQnAScreen.setHide();
                P.notifications().hideBadge("pqna");
                return AdvBrowserActivity.showPQnA(activity, null);
        }
        return false;
    }

    /**
     * Scans ids from MY_CLASS through MAX in ascending order and keeps only those that initList
     * created, so the result has no gaps. For example, when MY_CLASS (1) and LECTURE_SUB_NOTE (5)
     * are absent, the list begins LECTURE_FREE (2), LECTURE_OFFLINE (3), DOWNLOAD_QUEUE (4), then
     * DAILY_TEST (6).
     */
    public static ArrayList<DrawerItem> getItems() {
        HashMap<Integer, DrawerItem> items = initList();
        ArrayList<DrawerItem> ret = new ArrayList<>(items.size());
        for (int i = MY_CLASS; i <= DrawerItem.MAX; i++) {
            if (items.containsKey(i)) {
                ret.add(items.get(i));
            }
        }
        return new ArrayList<>(ret);
    }

    /**
     * Insertion order here has no effect because getItems reorders by id. Each badged entry reads
     * its flag under the same key that start later passes to hideBadge.
     */
    private static HashMap<Integer, DrawerItem> initList() {
        HashMap<Integer, DrawerItem> ret = new HashMap<>(11);

        // MY_CLASS and LECTURE_SUB_NOTE are only added for a paid login; every other entry put
        // here is added unconditionally.
        if (App.auth().isLoggedInPaid()) {
            ret.put(MY_CLASS, new DrawerItem(MY_CLASS, R.string.title_my_class));
        }
        ret.put(LECTURE_OFFLINE,
                new DrawerItem(LECTURE_OFFLINE, R.string.title_lectures_offline));
        ret.put(DOWNLOAD_QUEUE, new DrawerItem(DOWNLOAD_QUEUE, R.string.title_download_queue));
        ret.put(LECTURE_FREE,
                new DrawerItem(LECTURE_FREE, R.string.title_lectures_free, showBadge("fcrs")));

        if (App.auth().isLoggedInPaid()) {
            ret.put(LECTURE_SUB_NOTE,
                    new DrawerItem(LECTURE_SUB_NOTE, R.string.title_sub_note));
        }

        ret.put(DAILY_TEST,
                new DrawerItem(DAILY_TEST, R.string.title_daily_test, showBadge("dtest")));
        // The events badge is on when the locally stored event version is below the remote one, or
        // when the stored event badge is set. With local 3 and remote 4 it is true whatever the
        // badge says.
        ret.put(PRODUCTS_EVENTS, new DrawerItem(PRODUCTS_EVENTS, R.string.title_products_events,
                P.settings().getEventLocalVersion() < P.settings().getEventRemoteVersion()
                        | showBadge("event")));
        ret.put(NOTICES, new DrawerItem(NOTICES, R.string.title_notices, showBadge("notice")));

        ret.put(GUIDE, new DrawerItem(GUIDE, R.string.title_guide, showBadge("guide")));

        ret.put(QNA, new DrawerItem(QNA, R.string.title_qna, showBadge("qna")));
        ret.put(PQNA, new DrawerItem(PQNA, R.string.title_pqna, showBadge("pqna")));

        ret.put(SETTINGS, new DrawerItem(SETTINGS, R.string.title_settings));
        return ret;
    }

    /**
     * Reads the stored badge flag for one key, such as "fcrs" or "qna".
     */
    private static boolean showBadge(String type) {
        return P.notifications().showBadge(type);
    }
}
