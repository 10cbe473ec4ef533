/*
 * Receives "action_study_history" broadcasts that carry a play-progress report string, turns each
 * report into a StudyTime record covering the time since the previous report, and saves it for
 * upload. A small cache file holds the previous report and the time it was received. Each handled
 * report rewrites that file, so consecutive broadcasts form back-to-back intervals. init must run
 * first: it resets the cache, passes the period to PlayerUtils and registers this receiver and
 * StudyTimeNetworkReceiver. After a report, the upload service starts when a network is available;
 * otherwise crsLimitCheck may stop the player.
 */
package com.galleza.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.galleza.App;
import com.galleza.PlayerUtils;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.StudyTime;
import com.galleza.storage.pref.P;
import com.galleza.utils.InStream;
import com.galleza.utils.NumberUtils;
import com.galleza.utils.OutStream;
import com.galleza.utils.PathUtils;
import com.galleza.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;

import timber.log.Timber;

public final class StudyTimeReceiver extends BroadcastReceiver {
    /**
     * Holds two strings: the last accepted report and the millisecond time it was handled.
     * saveToCache writes it and loadFromCache reads it.
     */
    public static final File studyTimeCache = new File(PathUtils.getCacheDirPath(), "st.cache");

    public static final int STUDY_TIME_PERIOD = 10 * 60;

    /**
     * Static because each registration creates a new receiver instance. Set from the latest report
     * in onReceive and read by crsLimitCheck.
     */
    public static boolean isPlaying = false;

    public static void init(final Context ctx) {
        StudyTimeReceiver.registerReceiver(ctx);
        StudyTimeNetworkReceiver.registerReceiver(ctx);
    }

    private static void registerReceiver(final Context ctx) {
        // Clears any earlier report and stamps the current time, so the first report's interval
        // starts at registration and is not compared with a stale report.
        saveToCache("", System.currentTimeMillis());
        PlayerUtils.setStudyTimePeriod(STUDY_TIME_PERIOD);

        final IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("action_study_history");
        ContextCompat.registerReceiver(ctx, new StudyTimeReceiver(), iFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        try {
            // No cache update happens when nothing is playing, so the next interval still starts
            // at the last handled report.
            final Pair<LectureListItem, SectionListItem> pair = P.player().getPlayingLecture();
            if (pair == null) return;

            final long endTime = System.currentTimeMillis();
            // The stored time becomes this report's start time. The current time is the fallback
            // when the cache is unreadable.
            final Pair<String, Long> insight = loadFromCache(endTime);

            final String action = intent.getAction();

            if (StringUtils.isBlank(action)) return;

            if (action.equals("action_study_history")) {
                isPlaying = updateStudyTime(intent, pair, insight, endTime);

                // Online, the service uploads the queue and the server's reply decides about
                // stopping. Offline, the local limit check runs only while the report says the
                // player is playing.
                if (App.hasNetwork()) {
                    StudyTimeService.startAsync(App.i());
                } else {
                    if (isPlaying) crsLimitCheck(context, pair);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Decides whether offline playback may continue. A CrsLimitTime below 1 always gets the "not
     * supported" message. A passing limitTimeCheck returns without action. Otherwise the message
     * depends on whether the section is offline-available, with CrsLimitTime filled in.
     */
    public static void crsLimitCheck(final Context ctx,
                                     final Pair<LectureListItem, SectionListItem> pair) {
        // Repeats the caller's checks because this method is public.
        if (!isPlaying) return;
        if (App.hasNetwork()) return;

        final LectureListItem lectureItem = pair.first;
        final SectionListItem sectionItem = pair.second;

        if (lectureItem == null || sectionItem == null) return;

        String msg;
        if (lectureItem.CrsLimitTime < 1) {
            msg = ctx.getString(R.string.lecture_offline_not_supported);
        } else if (StudyTimeService.limitTimeCheck(lectureItem)) {
            return;
        } else if (sectionItem.offlineAvailable()) {
            msg = ctx.getString(R.string.lecture_offline_time_limit_over, lectureItem.CrsLimitTime);
        } else {
            msg = ctx.getString(R.string.lecture_time_limit_over, lectureItem.CrsLimitTime);
        }

        StudyTimeService.showDialogAndQuitPlayer(ctx, msg);
    }

    /**
     * Returns the playing flag of the built record, or false when the lecture, section or start
     * time is missing. A baseTime of exactly 1 updates the preferences but is not queued; only
     * values above 1 are inserted.
     */
    private boolean updateStudyTime(final Intent intent,
                                    final Pair<LectureListItem, SectionListItem> pair,
                                    final Pair<String, Long> insight,
                                    final long endTime) throws JSONException {
        final String action = intent.getStringExtra("key_study_history");
        final String prevAction = insight.first;
        final Long startTime = insight.second;

        final LectureListItem lecture = pair.first;
        final SectionListItem section = pair.second;

        if (lecture == null || section == null || startTime == null) return false;

        final StudyTime hisTime = getStudyTime(prevAction, lecture, section, action, startTime, endTime);

        if (hisTime.baseTime > 1) {
            App.db().studyRate().insert(hisTime);
        }

        if (hisTime.baseTime > 0) {
            P.sectionList(section.userId, section.CrsCode).setLastViewedSection(section);

            P.sectionList(section.userId, section.CrsCode).setVideoPlayedDate(section.SecNo, endTime);
            P.lectureList(lecture.userId).setVideoPlayedDate(lecture.CrsCode, lecture.OpenCrsCode, endTime);

            // Converts the reported position with a factor of 1000, e.g. 125 becomes 125000.
            P.sectionList(section.userId, section.CrsCode).setVideoPosition(section.SecNo, hisTime.playCurTime * 1000);
            P.sectionList(section.userId, section.CrsCode).setBookmarks(section.SecNo, hisTime.bookmarkListString);
        }

        return hisTime.isPlaying;
    }

    /**
     * Parses the report and compares it with the playing lecture and with the previous report. A
     * mismatch with either, or an unchanged position, yields a record with baseTime 0. Only a
     * matching report with a moved position copies the reported values.
     */
    private StudyTime getStudyTime(final String prevAction,
                                   final LectureListItem lectureItem,
                                   final SectionListItem sectionItem,
                                   final String action,
                                   final long startTime,
                                   final long endTime) throws JSONException {
        final StudyTime hisTime = new StudyTime();
        final StudyTime obj = new StudyTime(action);

        if (!obj.crsCode.equals(lectureItem.CrsCode) ||
                obj.secNo != sectionItem.SecNo) {
            hisTime.baseTime = 0;
            // The cache is cleared so the next report is not compared against another lecture's
            // report.
            saveToCache("", endTime);
            return hisTime;
        }

        if (StringUtils.isNotBlank(prevAction)) {
            final StudyTime prevObj = new StudyTime(prevAction);

            if (!obj.crsCode.equals(prevObj.crsCode) ||
                    obj.secNo != prevObj.secNo) {
                hisTime.baseTime = 0;
                saveToCache("", endTime);
                return hisTime;
            }

            // Play position unchanged since the last report: nothing was studied
            if (obj.playCurTime == prevObj.playCurTime) {
                hisTime.baseTime = 0;
                // Keeps the report but advances the time, so the idle gap is not counted in the
                // next interval.
                saveToCache(action, endTime);
                return hisTime;
            }
        }

        hisTime.baseTime = obj.baseTime;
        hisTime.rateTime = obj.rateTime;
        hisTime.playCurTime = obj.playCurTime;
        hisTime.progressTime = obj.progressTime;
        hisTime.bookmarkListString = obj.bookmarkListString;
        hisTime.isPlaying = obj.isPlaying;

        // Identity fields come from the locally playing lecture, not from the report.
        hisTime.userId = lectureItem.userId;
        hisTime.openCrsCode = lectureItem.OpenCrsCode;
        hisTime.crsCode = lectureItem.CrsCode;
        hisTime.secNo = sectionItem.SecNo;
        hisTime.applySeq = lectureItem.ApplySeq;

        // Example: a cached time of 1000 and a current time of 601000 give a 600000 ms interval.
        hisTime.startTime = startTime;
        hisTime.endTime = endTime;

        saveToCache(action, endTime);

        return hisTime;
    }

    public static void saveToCache(final String action, final long endTime) {
        try {
            final String[] buf = {action, String.valueOf(endTime)};
            OutStream.fromStrings(OutStream.streamFromFile(studyTimeCache), buf);
        } catch (FileNotFoundException e) {
            Timber.e(e);
        }
    }

    /**
     * Falls back to an empty report and defaultTime if reading or indexing the file fails. A
     * stored time that yields 0 or less is also replaced by defaultTime.
     */
    public static Pair<String, Long> loadFromCache(long defaultTime) {
        try {
            final String[] buf = InStream.toStrings(InStream.streamFromFile(studyTimeCache));
            final String prevAction = buf[0];
            long startTime = NumberUtils.getLongOrZero(buf[1]);

            if (startTime <= 0) {
                startTime = defaultTime;
            }

            return new Pair<>(prevAction, startTime);
        } catch (Exception e) {
            Timber.e(e);
        }

        return new Pair<>("", defaultTime);
    }


}
