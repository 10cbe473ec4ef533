/*
 * Lists the current user's lectures that have at least one fully downloaded section, and for each
 * one lets the user continue playback, open its section list, or open a Q&A screen that needs the
 * network. refresh starts an AsyncLoader, which reads lectures and sections from the database and
 * last-study times from three offline XML lists in the background. It then hands the result to
 * refreshComplete, which refills the items list the adapter was built on. The left button starts
 * an AsyncSectionContinueTask that picks a section and either plays it offline or streams it. Both
 * tasks hold the fragment only weakly, so a destroyed fragment simply drops their results.
 */
package com.galleza.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.parsers.CrsListXmlParser;
import com.galleza.net.downloaders.PlayOfflineTask;
import com.galleza.net.downloaders.PlayStreamTask;
import com.galleza.net.downloaders.SectionListDownloader;
import com.galleza.storage.pref.P;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.AdvBrowserActivity;
import com.galleza.ui.SectionsOfflineActivity;
import com.galleza.ui.adapters.LectureListAdapter;
import com.galleza.ui.adapters.LectureListOfflineAdapter;
import com.galleza.utils.IOUtils;
import com.galleza.utils.InStream;
import com.galleza.utils.PathUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.views.EmptyRecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class LecturesOfflineFragment extends Fragment implements LectureListAdapter.Callback, UiRefreshProgress {

    private EmptyRecyclerView recyclerView;
    private LectureListOfflineAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Mirrors the pull-to-refresh spinner state, so a view created while a load is running starts
     * with the spinner shown.
     */
    private boolean refreshing = false;
    private TextView status;
    private AsyncLoader asyncLoaderTask;
    /**
     * The adapter is built on this same list instance, so refreshComplete replaces its contents in
     * place rather than swapping in a new list.
     */
    private final List<LectureListItem> items = new ArrayList<>();
    private AsyncSectionContinueTask mAsyncContinueTask;
    private TextView statusTitle;

    public static LecturesOfflineFragment newInstance() {
        return new LecturesOfflineFragment();
    }

    @Override
    public void onLeftButtonClicked(int position, LectureListItem item) {
        // Cancels any continue task still running, so at most one continue request from this
        // fragment is in flight and a quick second tap replaces the first.
        BaseTask.safeCancel(mAsyncContinueTask);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            mAsyncContinueTask = new AsyncSectionContinueTask(activity, this, item);
            mAsyncContinueTask.execute();
        }
    }

    @Override
    public void onRightButtonClicked(int position, LectureListItem item) {
        Context context = getContext();
        if (context != null) {
            if (App.hasNetwork()) {
                AdvBrowserActivity.showPQnA(context, item);
            } else {
                ToastUtils.showToast(context, R.string.msg_network_needed_to_proceed);
            }
        }
    }

    @Override
    public void onDefaultClicked(int position, LectureListItem item) {
        Context context = getContext();
        if (context != null) {
            SectionsOfflineActivity.show(context, item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads the list unless a loader is still running, so sections downloaded
        // elsewhere appear on return.
        refresh(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lectures_offline_fragment, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(() -> refresh(true));
        // Restores the spinner if a load started before this view existed, for example when the
        // view was destroyed and recreated while AsyncLoader ran.
        swipeRefreshLayout.setRefreshing(refreshing);

        adapter = new LectureListOfflineAdapter(items);
        adapter.setCallback(this);

        TextView emptyView = view.findViewById(android.R.id.empty);
        emptyView.setText(R.string.offline_files_empty);

        recyclerView = swipeRefreshLayout.findViewById(android.R.id.list);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);

        View statusLayout = view.findViewById(R.id.footer_layout);
        float statusHeight = 156f;
        ViewDimension.setHeight(statusLayout, statusHeight);

        statusTitle = statusLayout.findViewById(R.id.status_title);
        ViewDimension.setTextStyle(statusTitle, 48f);
        statusTitle.setPadding(ViewDimension.i().getScaledPxInt(45f), 0, 0, 0);

        status = statusLayout.findViewById(R.id.status);
        ViewDimension.setTextStyle(status, 48f);
        statusRefresh();

        ViewDimension dim = ViewDimension.i();
        View refresh = statusLayout.findViewById(R.id.refresh);
        refresh.setPadding(0, dim.getScaledPxInt(38f), 0, dim.getScaledPxInt(39f));
        // The refresh button re-reads storage figures only; it does not reload the lecture list.
        refresh.setOnClickListener(v -> statusRefresh());

        return view;
    }

    /**
     * Fills the footer with the free and total space of the storage path in use, free first, and
     * titles it external or internal according to PathUtils.
     */
    private void statusRefresh() {
        String path = PathUtils.getExternalStoragePath();

        long total = IOUtils.totalMemory(path);
        long free = IOUtils.freeMemory(path);

        String sTotal = IOUtils.humanReadableByteCount(total, true);
        String sFree = IOUtils.humanReadableByteCount(free, true);

        status.setText(String.format("%s/%s", sFree, sTotal));

        statusTitle.setText(PathUtils.usingExternalStoragePath()
                ? R.string.capacity_external : R.string.capacity_internal);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        swipeRefreshLayout = null;
        recyclerView = null;
        adapter = null;
        status = null;
    }

    /**
     * Since && binds tighter than ||, a new loader starts when none was ever created, or when
     * refresh is true and the previous loader has finished. With refresh false and a loader
     * already created, the cached items are reapplied instead. With refresh true while a loader is
     * running, nothing happens and that loader's result arrives later through refreshComplete.
     */
    public void refresh(boolean refresh) {
        if (asyncLoaderTask == null || refresh && !asyncLoaderTask.isRunning()) {
            asyncLoaderTask = new AsyncLoader(this);
            asyncLoaderTask.execute();
        } else if (!refresh) {
            // pass a copy, refreshComplete clears the items list before refilling it
            refreshComplete(new ArrayList<>(items));
        }
    }

    /**
     * Replaces the shared list contents, notifies the adapter only while a view exists, and hides
     * the spinner in every case.
     */
    void refreshComplete(List<LectureListItem> result) {
        items.clear();
        items.addAll(result);

        if (adapter != null)
            adapter.notifyDataChanged();

        setRefreshing(false);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Fetches the lecture's section list, then resumes playback from a chosen section once the
     * fetch finishes.
     */
    private static class AsyncSectionContinueTask extends SectionListDownloader {

        private final WeakReference<FragmentActivity> refActivity;
        private final WeakReference<LecturesOfflineFragment> refFragment;
        private final LectureListItem lecture;

        AsyncSectionContinueTask(FragmentActivity activity, LecturesOfflineFragment refFragment, LectureListItem lecture) {
            super(lecture, false, true);
            this.refActivity = new WeakReference<>(activity);
            this.refFragment = new WeakReference<>(refFragment);
            this.lecture = lecture;
        }

        @Override
        public void onPostCall(Boolean result) {
            FragmentActivity activity = refActivity.get();
            if (activity != null) {
                SectionListItem section;

                // Prefers the first section of a freshly fetched, non-empty list; on failure or an
                // empty list it falls back to the last viewed section stored in preferences for
                // this user and course.
                if (result && secItems.size() > 0) {
                    section = secItems.item(0);
                } else {
                    section = P.sectionList(lecture.userId, lecture.CrsCode).getLastViewedSection(lecture);
                }

                if (section != null) {
                    // 7: section fully downloaded, play it offline
                    if (section.downloadStatus == 7) {
                        new PlayOfflineTask(activity, lecture, section).download();
                        return;
                    } else if (App.hasNetwork()) {
                        LecturesOfflineFragment fragment = refFragment.get();
                        if (fragment != null) {
                            new PlayStreamTask(activity, fragment, lecture, section).stream();
                        }
                        // Both play branches return before super.onPostCall, so the base handling
                        // runs only on the toast path or when the activity is gone.
                        return;
                    }
                }

                // Reached when no section was found, or when the section is not downloaded and
                // there is no network.
                ToastUtils.showToast(activity, R.string.lectures_recent_not_available);
            }

            super.onPostCall(result);
        }
    }

    private static class AsyncLoader extends BaseTask<List<LectureListItem>> {

        private final WeakReference<LecturesOfflineFragment> refFragment;

        AsyncLoader(LecturesOfflineFragment refFragment) {
            this.refFragment = new WeakReference<>(refFragment);
            // Marked running at construction, before execute, so a refresh call made right after
            // creation already sees it as busy.
            this.running = true;
        }

        @Override
        public List<LectureListItem> call() {
            List<LectureListItem> userSelected = App.db().lectureList().select(App.auth().getUserID(), "mltests");
            List<SectionListItem> allAvailable = App.db().sectionList().select();

            // Collects every course code that has at least one section with download status 7;
            // duplicates collapse in the set.
            Set<String> hash = new HashSet<>();
            for (int i = allAvailable.size() - 1; i >= 0; i--) {
                SectionListItem section = allAvailable.get(i);
                if (section.downloadStatus == 7) {
                    hash.add(section.CrsCode);
                }
            }

            ArrayList<LectureListItem> available = new ArrayList<>(hash.size());
            // Keeps the user's lectures in database order and drops any whose course has no such
            // section.
            for (LectureListItem user : userSelected) {
                if (hash.contains(user.CrsCode)) {
                    available.add(user);
                }
            }

            // The paid, bonus and free offline lists are appended in that order, so for a course
            // code present in more than one list the paid entry is matched first.
            ArrayList<LectureListItem> mlls = new ArrayList<>(hash.size());
            mlls.addAll(loadFrom(
                    PathUtils.getOfflineMyCrsPaid(),
                    App.auth().getUserID(),
                    1
            ));
            mlls.addAll(loadFrom(
                    PathUtils.getOfflineMyCrsBonus(),
                    App.auth().getUserID(),
                    2
            ));
            mlls.addAll(loadFrom(
                    PathUtils.getOfflineFreeCrs(),
                    "mltests",
                    0
            ));

            // Copies the last study time from the first offline entry with the same course code;
            // lectures with no match keep the value read from the database.
            for (LectureListItem u : available) {
                for (LectureListItem m : mlls) {
                    if (u.CrsCode.equals(m.CrsCode)) {
                        u.LastStudyTime = m.LastStudyTime;
                        break;
                    }
                }
            }

            return available;
        }

        @Override
        public void onPostCall(List<LectureListItem> result) {
            super.onPostCall(result);

            LecturesOfflineFragment fragment = refFragment.get();
            if (!isCancelled() && fragment != null) {
                // Skips delivery when cancelled or when the fragment was collected; running is
                // cleared afterwards in every case so refresh can start a new loader.
                fragment.refreshComplete(result);
            }

            this.running = false;
        }

        /**
         * Parses one offline course list file and tags its entries with the given source and play
         * type; a parse failure or IOException yields an empty list, discarding any entries parsed
         * before the error.
         */
        private ArrayList<LectureListItem> loadFrom(File f, String source, int playType) {
            ArrayList<LectureListItem> out = new ArrayList<>();
            boolean success = false;

            try (Reader reader = InStream.readerFromFile(f)) {
                CrsListXmlParser parser = new CrsListXmlParser(this, source, playType, out, null);
                success = parser.parse(reader, false);
            } catch (IOException e) {
                Timber.e(e);
            }
            if (!success) out.clear();

            return out;
        }
    }
}
