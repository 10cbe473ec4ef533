/*
 * Plays a downloaded lecture section in an external player app. The background call() first checks
 * whether playback is allowed: online against the server's play-record check, offline against the
 * lecture's limit time. It then loads the stored download record for the section's file id.
 * onPostCall turns any returned code into an alert dialog. When no code came back, it marks the
 * lecture as playing, builds a player-scheme URI from the download record and launches it. A null
 * response is the signal to play, so the data field written in call() is read only after call()
 * has finished.
 */
package com.galleza.net.downloaders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import androidx.fragment.app.FragmentActivity;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.net.UrlHelper;
import com.galleza.services.StudyTimeReceiver;
import com.galleza.services.StudyTimeService;
import com.galleza.storage.pref.P;
import com.galleza.tasks.NetTextTask;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.IntentUtils;
import com.galleza.utils.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import timber.log.Timber;

public class PlayOfflineTask extends NetTextTask {

    private final WeakReference<FragmentActivity> refActivity;
    private final LectureListItem lectureListItem;
    private final SectionListItem sectionListItem;
    /**
     * Written by call() on the background path and read in onPostCall; it stays null whenever
     * call() returns before the database lookup.
     */
    private ZoneDownloadData data;

    public PlayOfflineTask(FragmentActivity activity, LectureListItem lectureListItem, SectionListItem sectionListItem) {
        this.lectureListItem = lectureListItem;
        this.sectionListItem = sectionListItem;
        this.refActivity = new WeakReference<>(activity);
    }

    /**
     * Runs the task only when both items are present; otherwise nothing happens and no dialog is
     * shown.
     */
    public final void download() {
        if (lectureListItem != null && sectionListItem != null) execute();
    }

    @Override
    public StringBuilder call() {
        if (App.hasNetwork()) {
            requestUrl = UrlHelper.getCrsPlayRecordCheckUrl(lectureListItem, sectionListItem);

            StringBuilder response = super.call();
            // A null or empty check response returns null. Because data then stays null,
            // onPostCall takes the play branch, parseDRMAuthResponse returns false, and the
            // playing lecture is cleared again.
            if (response != null && response.length() > 0) {
                // A non-null code from getResponseCode is returned as the response so onPostCall
                // can show its dialog; a null code lets the method go on to load the download
                // record.
                StringBuilder errorResponse = StudyTimeService.getResponseCode(response);
                if (errorResponse != null) return errorResponse;
            } else return null;
        } else {
            // Offline, a CrsLimitTime below 1 (for example 0) yields "-99", shown as
            // offline-not-supported. Otherwise a failed limitTimeCheck yields "-98", shown
            // together with the limit time.
            if (lectureListItem.CrsLimitTime < 1) return new StringBuilder("-99");
            if (!StudyTimeService.limitTimeCheck(lectureListItem)) return new StringBuilder("-98");
        }

        final FragmentActivity activity = refActivity.get();
        // The activity may already be destroyed; in that case no record is loaded and the play
        // attempt in onPostCall fails on the null data.
        if (activity == null) return null;

        data = ContentsDatabase2.getInstance(activity).getFileInfoDetail(sectionListItem.fileId);
        return null; // response is informative; data signals readiness to play
    }

    @Override
    public void onPostCall(StringBuilder response) {
        super.onPostCall(response);

        final FragmentActivity activity = refActivity.get();
        if (activity == null) return;

        // A non-null response is always a code to report. Codes not listed below fall through with
        // neither a dialog nor playback.
        if (response != null) {
            try {
                String msg = new String(response);
                // Error text with this prefix is only shown as a debug toast, not as a dialog.
                if (msg.startsWith("XML_PARSE_ERROR: ")) {
                    ToastUtils.debugToast(activity, msg);
                    return;
                }

                switch (msg) {
                    case "3":
                        DialogUtils.showAlertDialog(activity, R.string.lecture_time_over);
                        break;
                    case "4":
                        DialogUtils.showAlertDialog(activity, R.string.lecture_being_viewed_already);
                        break;
                    case "13":
                        DialogUtils.showAlertDialog(activity, R.string.lecture_not_available);
                        break;
                    case "14":
                        DialogUtils.showAlertDialog(activity, R.string.lecture_illegal_access);
                        break;
                    case "-99":
                        DialogUtils.showAlertDialog(activity, R.string.lecture_offline_not_supported);
                        break;
                    case "-98":
                        DialogUtils.showAlertDialog(activity, activity.getString(R.string.lecture_offline_time_limit_over, lectureListItem.CrsLimitTime));
                        break;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        } else {
            // The lecture is stored as playing before the launch and cleared if the launch is not
            // attempted, so the stored lecture agrees with StudyTimeReceiver.isPlaying.
            P.player().setPlayingLecture(lectureListItem, sectionListItem);
            StudyTimeReceiver.isPlaying = parseDRMAuthResponse(activity);
            if (!StudyTimeReceiver.isPlaying) P.player().clearPlayingLecture();
        }
    }

    /**
     * Returns true once a download record with a positive fileId produces a non-blank URI that
     * parses and is handed to safeLaunchActivity. It returns false when there is no record, the
     * URI is blank, or the URI does not parse.
     */
    private boolean parseDRMAuthResponse(Context context) {
        if (data != null && data.fileId > 0) {
            String mrl = "http://localhost:" + IMGApplication.mZoneHttpDPort + data.filePath;
            String zoneData = convertZonePlayerData(context, data, mrl);

            if (!StringUtil.isNotBlank(zoneData)) return false;

            try {
                // For a URI that does not start with "intent:", parseUri yields a view intent
                // carrying the URI as its data, so the player-scheme URI becomes the intent data.
                Intent intent = Intent.parseUri(zoneData, Intent.URI_INTENT_SCHEME);
                // The browsable category and the application-id extra make the intent look like
                // one sent from a browser link.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                IntentUtils.safeLaunchActivity(context, intent);
                return true;
            } catch (URISyntaxException e) {
                Timber.e(e);
            }
        }
        return false;
    }

    /**
     * Packs every field of the download record, plus the local media URL, resume point and
     * bookmarks, into query parameters of a player-scheme URI with authority "player".
     */
    private String convertZonePlayerData(Context context, ZoneDownloadData download, String mrl) {
        String zoneParam = "";
        String escapeEtcinfo = "";
        // The escaped value is sent under both extinfo and etcinfo; it stays empty when extInfo is
        // null or encoding fails.
        if(download.extInfo != null) {
            try {
                String etcinfo = download.extInfo;
                escapeEtcinfo = URLEncoder.encode(etcinfo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // A null or non-numeric playCurTime makes parseInt throw, and the resume point then stays
        // 0.
        int playCurTime = 0;
        try {
            playCurTime = Integer.parseInt(download.playCurTime);
        } catch (NumberFormatException ignored) {}
        // Backs the resume point up by five: 120 becomes 115, while a value of 5 or less (for
        // example 3) is left unchanged.
        if (playCurTime > 5) playCurTime -= 5; // Resume Play Point 조절

        String bookmarkList = P.sectionList(lectureListItem.userId, lectureListItem.CrsCode).getBookmarks(sectionListItem.SecNo);
        // Joins lectureId, "강. " and fileTitle; lectureId "3" and title "Intro" give "3강. Intro".
        String playTitle = String.format(Locale.KOREAN, "%s" + "강. " + "%s", download.lectureId, download.fileTitle);
        Uri uri = new Uri.Builder().scheme(context.getString(R.string.player_scheme)).authority("player")
                .appendQueryParameter("siteid", download.siteId)
                .appendQueryParameter("userid", download.userId)
                .appendQueryParameter("playid", download.playId)
                .appendQueryParameter("lmsurl", download.lmsUrl)
                .appendQueryParameter("lmsreqtime", download.lmsReqTime)
                .appendQueryParameter("authurl", download.authUrl)
                .appendQueryParameter("authreqtime", download.authReqTime)
                .appendQueryParameter("mrl", mrl)
                .appendQueryParameter("playtitle", playTitle)
                .appendQueryParameter("durationtime", download.totalLength)
                .appendQueryParameter("playcurtime", Integer.toString(playCurTime))
                .appendQueryParameter("bookmarklist", bookmarkList)
                .appendQueryParameter("extinfo", escapeEtcinfo)
                .appendQueryParameter("islocalplay", "1")
                .appendQueryParameter("fileid", Integer.toString(download.fileId))
                .appendQueryParameter("lmsid", Integer.toString(download.lmsId))
                .appendQueryParameter("drmauthurl", download.drmAuthUrl)
                .appendQueryParameter("drmauthtime", download.drmAuthTime)
                .appendQueryParameter("drmauthid", download.drmAuthId)
                .appendQueryParameter("deviceinfo", "")
                // zone download 추가 정보
                .appendQueryParameter("subtitlespath", download.subtitlesPath)
                .appendQueryParameter("subtitlescharset", download.subtitlesCharset)
                .appendQueryParameter("courseid", download.courseId)
                .appendQueryParameter("coursename", download.courseName)
                .appendQueryParameter("courseseq", Integer.toString(download.courseIndex))
                .appendQueryParameter("teachername", download.teacherName)
                .appendQueryParameter("lectureid", download.lectureId)
                .appendQueryParameter("lecturename", download.lectureName)
                .appendQueryParameter("lectureseq", Integer.toString(download.lectureIndex))
                .appendQueryParameter("etcinfo", escapeEtcinfo)
                .appendQueryParameter("prerollurl", download.prerollUrl)
                .appendQueryParameter("prerolltime", download.prerollTime)
                .build();

        zoneParam = uri.toString();
        return zoneParam;
    }

}
