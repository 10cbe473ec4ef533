/*
 * Asks the server whether a lecture may be played for the first given section, showing a refresh
 * indicator while the request runs. download starts the task and the indicator; call builds the
 * play-record-check URL and reduces the response to a code through
 * StudyTimeService.getResponseCode. onPostCall hides the indicator and shows an alert for codes
 * 13, 3 or 14, or a debug toast on an XML parse error.
 */
package com.galleza.net.downloaders;

import androidx.fragment.app.FragmentActivity;

import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.net.UrlHelper;
import com.galleza.services.StudyTimeService;
import com.galleza.tasks.NetTextTask;
import com.galleza.ui.fragments.UiRefreshProgress;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlayDownloadTask extends NetTextTask {
    private final LectureListItem lectureListItem;
    protected final List<SectionListItem> sectionListItems;
    private final WeakReference<FragmentActivity> refActivity;
    protected final WeakReference<UiRefreshProgress> refProgress;

    public PlayDownloadTask(FragmentActivity activity, UiRefreshProgress progressBar,
                            LectureListItem lectureListItem, List<SectionListItem> sectionListItems) {

        this.lectureListItem = lectureListItem;

        this.sectionListItems = sectionListItems;

        this.refActivity = new WeakReference<>(activity);
        this.refProgress = new WeakReference<>(progressBar);
    }

    public PlayDownloadTask(FragmentActivity activity, UiRefreshProgress progressBar,
                            LectureListItem lectureListItem, SectionListItem sectionListItem) {
        this.lectureListItem = lectureListItem;
        this.sectionListItems = new ArrayList<>();
        this.sectionListItems.add(sectionListItem);

        this.refActivity = new WeakReference<>(activity);
        this.refProgress = new WeakReference<>(progressBar);
    }

    @Override
    public StringBuilder call() {
        // Only the first section is used; download refuses an empty list, so on that path get(0)
        // always has an item.
        requestUrl = UrlHelper.getCrsPlayRecordCheckUrl(lectureListItem, sectionListItems.get(0));
        // requestUrl must be set before super.call(), which performs the request against it.
        return StudyTimeService.getResponseCode(super.call());
    }

    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onPostCall(StringBuilder result) {
        // The indicator is hidden before the result is inspected, so it is cleared even when the
        // result is null.
        UiRefreshProgress progress = refProgress.get();
        if (progress != null)
            dismissProgress(progress);

        FragmentActivity activity = refActivity.get();
        if (result != null && activity != null) {
            String retCode = new String(result);

            if (retCode.startsWith("XML_PARSE_ERROR: "))
                ToastUtils.debugToast(activity, retCode);
            else
                switch (retCode) {
                    case "13":
                        DialogUtils.showAlertDialog(activity, R.string.lecture_not_available);
                        break;
                    case "3":
                        DialogUtils.showAlertDialog(activity, R.string.lecture_time_over);
                        break;
                    case "14":
                        DialogUtils.showAlertDialog(activity, R.string.lecture_illegal_access);
                        break;
                }
        }
    }

    private void showProgress(UiRefreshProgress holder) {
        holder.setRefreshing(true);
    }

    protected void dismissProgress(UiRefreshProgress holder) {
        holder.setRefreshing(false);
    }

    public final void download() {
        // An empty section list starts nothing.
        if (sectionListItems.size() <= 0)
            return;

        UiRefreshProgress progress = refProgress.get();
        // The task runs only while the indicator still exists; a cleared reference makes download
        // do nothing.
        if (progress != null) {
            execute();
            showProgress(progress);
        }
    }
}
