/*
 * Streams a lecture section in an external player app. stream() starts the task and the refresh
 * indicator, and onPreCall starts the study-time service. The background call checks the play
 * record and then fetches key/auth text from a URL built from the user id. onPostCall stops the
 * indicator and turns short result codes into dialogs. Otherwise it appends the fetched text to
 * the section URL as its query string and launches a player-scheme URI. Nothing is done with the
 * result once the progress view is no longer reachable.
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
import com.galleza.ui.fragments.UiRefreshProgress;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.IntentUtils;
import com.galleza.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import timber.log.Timber;

public class PlayStreamTask extends NetTextTask {

    private final WeakReference<FragmentActivity> refActivity;
    private final WeakReference<UiRefreshProgress> refProgress;
    private final LectureListItem lectureListItem;
    private final SectionListItem sectionListItem;
    /**
     * Computed once at construction from the user id for this lecture's LectureType; it is used as
     * the second request of call().
     */
    private final String keyAuthUrl;

    public PlayStreamTask(FragmentActivity activity,
                          UiRefreshProgress progress,
                          LectureListItem lectureListItem, SectionListItem sectionListItem) {
        this.lectureListItem = lectureListItem;
        this.sectionListItem = sectionListItem;
        this.keyAuthUrl = UrlHelper.downloadKey(App.auth().getUserID(lectureListItem.LectureType));

        this.refActivity = new WeakReference<>(activity);
        this.refProgress = new WeakReference<>(progress);
    }

    @Override
    public void onPreCall() {
        super.onPreCall();

        final Context context = refActivity.get();
        // Starts the study-time service before the background work; it is skipped if the activity
        // is already gone.
        if (context != null) StudyTimeService.start(context);
    }

    @Override
    public StringBuilder call() {
        // Offline returns null, which onPostCall reports as a network failure.
        if (!App.hasNetwork()) return null;

        StringBuilder response = new StringBuilder();
        if (!httpRequestGet(response, UrlHelper.getCrsPlayRecordCheckUrl(lectureListItem, sectionListItem))) {
            return null;
        }

        // A result code from the play-record check is returned as is, and the key request is never
        // made.
        StringBuilder responseCode = StudyTimeService.getResponseCode(response);
        if (responseCode != null) return responseCode;

        // The buffer is cleared so that only the key response body is returned. The second
        // request's success flag is ignored, so a failed fetch can leave the buffer empty, and
        // onPostCall then shows the network-fail dialog.
        response.setLength(0);
        httpRequestGet(response, keyAuthUrl);
        return response;
    }

    @Override
    public void onPostCall(StringBuilder response) {
        super.onPostCall(response);

        final UiRefreshProgress progress = refProgress.get();
        // Without the progress view the method returns early: no dialog, no indicator change and
        // no launch.
        if (progress == null) return;

        dismissProgress(progress);

        final FragmentActivity activity = refActivity.get();
        if (activity != null) {
            if (response == null || response.length() <= 0) {
                DialogUtils.showAlertDialog(activity, R.string.dialog_message_network_fail);
                return;
            }
            // short responses are result codes of the play record check
            if (response.length() <= 2 || response.indexOf("XML_PARSE_ERROR: ") == 0) {
                String msg = new String(response);
                if (msg.startsWith("XML_PARSE_ERROR: ")) {
                    ToastUtils.debugToast(activity, msg);
                    return;
                } else {
                    switch (msg) {
                        case "3":
                            DialogUtils.showAlertDialog(activity, R.string.lecture_time_over);
                            return;
                        case "4":
                            DialogUtils.showAlertDialog(activity, R.string.lecture_being_viewed_already);
                            return;
                        case "13":
                            DialogUtils.showAlertDialog(activity, R.string.lecture_not_available);
                            return;
                        case "14":
                            DialogUtils.showAlertDialog(activity, R.string.lecture_illegal_access);
                            return;
                        default:
                            break;
                    }
                }
            }
        }

        // Playback uses the progress view's context, not the activity's, and this block runs
        // whether or not the activity checks above took place.
        final Context pContext = progress.getContext();
        if (pContext != null) {
            final String imgAuthData = String.valueOf(response);
            final String vodurl = String.format(Locale.ENGLISH, "%s?%s", sectionListItem.getSecUrl(), imgAuthData);
            final String bookmarkList = P.sectionList(lectureListItem.userId, lectureListItem.CrsCode).getBookmarks(sectionListItem.SecNo);
            // Section number 7 with name "Intro" gives the title "7강. Intro".
            final String vodtitle = String.format(Locale.KOREAN, "%d강. %s", sectionListItem.SecNo, sectionListItem.SecName);

            Uri uri = new Uri.Builder().scheme(pContext.getString(R.string.player_scheme)).authority("player")
                    .appendQueryParameter("siteid", "45")
                    .appendQueryParameter("courseid", lectureListItem.CrsCode)
                    .appendQueryParameter("lectureid", Integer.toString(sectionListItem.SecNo))
                    .appendQueryParameter("userid", sectionListItem.userId)
                    .appendQueryParameter("vodurl", vodurl)
                    .appendQueryParameter("vodtitle", vodtitle)
                    .appendQueryParameter("playcurtime", Long.toString(sectionListItem.getSafePosition()))
                    .appendQueryParameter("bookmarklist", bookmarkList)
                    .appendQueryParameter("prerollurl", sectionListItem.getPrerollUrl())
                    .appendQueryParameter("prerolltime", sectionListItem.getPrerollTime())
                    .build();

            P.player().setPlayingLecture(lectureListItem, sectionListItem);
            StudyTimeReceiver.isPlaying = startStreaming(pContext, uri.toString());
            if (!StudyTimeReceiver.isPlaying) P.player().clearPlayingLecture();
        }
    }

    /**
     * execute() is called before the indicator turns on, and both are skipped when the progress
     * view is gone or either item is null.
     */
    public final void stream() {
        final UiRefreshProgress progress = refProgress.get();
        if (progress == null) return;

        if (lectureListItem != null && sectionListItem != null) {
            execute();
            showProgress(progress);
        }
    }

    private void showProgress(UiRefreshProgress progress) {
        progress.setRefreshing(true);
    }

    private void dismissProgress(UiRefreshProgress progress) {
        progress.setRefreshing(false);
    }

    /**
     * Returns false on any exception, including a URI that cannot be parsed; otherwise it returns
     * true once safeLaunchActivity has been called.
     */
    private boolean startStreaming(Context context, String uri) {
        try {
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

            IntentUtils.safeLaunchActivity(context, intent);
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

}
