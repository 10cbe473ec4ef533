/*
 * Handles a deep link whose last path segment is "mlVideo.asp" by copying its query parameters
 * into a LectureListItem, downloading that lecture's section list, and then playing the requested
 * section offline or by streaming. onCreate only turns away an intent without data, or a recreated
 * instance whose saved state says a run already started. The real work starts in onResume once
 * login is confirmed, so coming back from the login screen starts it. The videoRunner field is the
 * shared state: it is non-null once a download has started, that fact is saved across recreation,
 * and it is cleared when the activity finishes or the download completes.
 */
package com.galleza.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.net.downloaders.PlayOfflineTask;
import com.galleza.net.downloaders.PlayStreamTask;
import com.galleza.net.downloaders.SectionListDownloader;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.fragments.UiRefreshProgress;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.NumberUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.WindowUtils;

import java.lang.ref.WeakReference;

public class UrlSchemeActivity extends FragmentActivity implements UiRefreshProgress {

    private AsyncVideoRunner videoRunner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtils.setRequestedOrientationSettings(this);
        // A recreated instance whose runner had already been created closes rather than running
        // the same link a second time.
        if (savedInstanceState != null) {
            boolean alreadyRun = savedInstanceState.getBoolean("alreadyRun");
            if (alreadyRun) {
                ClearTaskActivity.finishAndRemoveTask(this);
            }
        }

        // A URI is needed for anything to play, so an intent without one closes the activity at
        // once.
        if (getIntent().getData() == null) {
            ClearTaskActivity.finishAndRemoveTask(this);
        }
    }

    /**
     * Numeric parameters go through getIntOrZero, so a missing or non-numeric value becomes 0; for
     * example "sNo=abc" gives section 0, which safeExecute then rejects as below 1.
     */
    private AsyncVideoRunner getVideoRunner(Uri data) {
        String uId = data.getQueryParameter("uId");
        int lType = NumberUtils.getIntOrZero(data.getQueryParameter("lType"));
        LectureListItem lectureListItem = new LectureListItem();
        lectureListItem.OpenCrsCode = data.getQueryParameter("oCode");
        lectureListItem.CrsCode = data.getQueryParameter("cCode");
        lectureListItem.ApplySeq = NumberUtils.getIntOrZero(data.getQueryParameter("aSeq"));
        lectureListItem.CrsLimitTime = NumberUtils.getIntOrZero(data.getQueryParameter("cLim"));
        lectureListItem.LectureType = lType;
        lectureListItem.userId = uId;

        int secNo = NumberUtils.getIntOrZero(data.getQueryParameter("sNo"));
        return new AsyncVideoRunner(this, lectureListItem, secNo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether a runner was created, which onCreate reads after recreation.
        final boolean alreadyRun = videoRunner != null;
        outState.putBoolean("alreadyRun", alreadyRun);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.setRequestedOrientationSettings(this);

        // When the user is not logged in, the login screen opens and nothing runs; the next
        // onResume after login tries again.
        if (doAutoLogin(this)) {
            final Uri data = getIntent().getData();
            // The null check stops a repeated onResume from starting a second download; a later
            // resume while a runner is set, or any URI for another page, closes the activity.
            if (videoRunner == null && data != null &&
                    data.getLastPathSegment() != null &&
                    data.getLastPathSegment().equals("mlVideo.asp")) {
                videoRunner = getVideoRunner(data);
                videoRunner.safeExecute();
            } else {
                ClearTaskActivity.finishAndRemoveTask(this);
            }
        }
    }

    private boolean doAutoLogin(Context context) {
        if (!App.auth().isLoggedIn()) {
            LoginActivity.show(context);
            return false;

        } else
            return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The download is cancelled only when the activity is really finishing, so a pause for a
        // configuration change leaves it running.
        if (isFinishing()) {
            BaseTask.safeCancel(videoRunner);
            videoRunner = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoRunner = null;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setRefreshing(boolean refrehing) {

    }

    /**
     * Applies the same path test as onResume, so callers can check whether a URI belongs here
     * before calling show.
     */
    public static boolean canHandle(@Nullable Uri data) {
        return data != null && data.getLastPathSegment() != null && data.getLastPathSegment().equals("mlVideo.asp");
    }

    public static void show(@NonNull Context context, Uri data) {

        Intent intent = new Intent(context, UrlSchemeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance of this
        // activity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(data);
        context.startActivity(intent);
    }

    /**
     * Runs the SectionListDownloader for the lecture and then picks the section from secItems in
     * onPostCall; the activity is held through a WeakReference, so a pending download does not
     * keep it alive.
     */
    private static class AsyncVideoRunner extends SectionListDownloader {


        private final LectureListItem lectureListItem;
        private final int secNo;
        private final WeakReference<UrlSchemeActivity> refActivity;

        public AsyncVideoRunner(@NonNull UrlSchemeActivity activity, LectureListItem lectureListItem, int secNo) {
            super(lectureListItem, false);
            this.lectureListItem = lectureListItem;
            this.secNo = secNo;
            this.refActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPostCall(Boolean result) {
            final UrlSchemeActivity activity = refActivity.get();
            if (activity != null) {
                // A null result counts as a network failure, and any non-null result counts as a
                // successful download.
                final boolean isSuccess = result != null;
                // secNo is 1-based
                if (isSuccess && secNo <= secItems.size()) {
                    // For example sNo=3 reads index 2; a secNo above the list size, such as 5 with
                    // 4 sections, falls through to the video-error toast.
                    SectionListItem posItem = secItems.item(secNo - 1);
                    if (posItem.videoAvailable()) {
                        // A downloadStatus of 7 plays the local copy through PlayOfflineTask; any
                        // other status streams.
                        if (posItem.downloadStatus == 7) {
                            new PlayOfflineTask(activity, lectureListItem, posItem).download();
                        } else
                            new PlayStreamTask(activity, activity, lectureListItem, posItem).stream();
                        // Returning here keeps the activity open and videoRunner set while
                        // playback starts, and super.onPostCall is not called.
                        return;
                    } else {
                        ToastUtils.showToast(activity, R.string.player_video_not_supported);
                    }
                } else if (isSuccess) {
                    ToastUtils.showToast(activity, R.string.player_video_error);
                } else {
                    ToastUtils.showToast(activity, R.string.msg_network_slow);
                }
                // When this activity is the root of its task, for example when it was opened from
                // an external link, the whole task is removed; otherwise only this screen closes.
                if (activity.isTaskRoot()) {
                    ClearTaskActivity.finishAndRemoveTask(activity);
                } else {
                    activity.finish();
                }

                activity.videoRunner = null;
            }
            super.onPostCall(result);
        }

        /**
         * Checks the parsed item before any network call, in this order: lecture type, user id,
         * open course code, course code, then section number; only the first failing check sets
         * the error.
         */
        public void safeExecute() {
            String error = null;

            if (!(lectureListItem.isFree() || lectureListItem.isPaid() || lectureListItem.isBonus()))
                error = "Invalid LectureType";
            else if (StringUtils.isBlank(lectureListItem.userId))
                error = "Invalid UserId";
            else if (StringUtils.isBlank(lectureListItem.OpenCrsCode))
                error = "Invalid OpenCrsCode";
            else if (StringUtils.isBlank(lectureListItem.CrsCode))
                error = "Invalid CrsCode";
            else if (secNo < 1)
                error = "Invalid SecNo";

            if (StringUtils.isBlank(error))
                execute();
            else {
                UrlSchemeActivity activity = refActivity.get();
                if (activity != null) {
                    // Debuggable builds show the specific reason, and other builds show the
                    // generic unsupported-video text in the dialog.
                    String errMsg = App.debuggable ? error : activity.getString(R.string.player_video_not_supported);
                    DialogUtils.showAlertDialogAndKillActivity(activity, errMsg);
                }
            }
        }
    }
}
