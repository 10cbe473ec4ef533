/*
 * Shows the video download queue, built once per view from the section table: queued sections are
 * sorted in the order they are served and grouped under their lecture headers. The fragment binds
 * to DownloadQueueService when its view is created and registers a callback, which updates rows in
 * place for status and progress changes while the view exists. In onDestroyView it drops the view,
 * sets isStopping and unbinds, and a connection that arrives after that is unbound at once. Row
 * buttons send enqueue, pause, continue and stop requests to the service, and the play button
 * starts offline playback.
 */
package com.galleza.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionFile;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.mlearning2.IDownloadQueueService;
import com.galleza.mlearning2.IDownloadQueueServiceCallback;
import com.galleza.net.downloaders.PlayOfflineTask;
import com.galleza.services.DownloadQueueService;
import com.galleza.storage.VideoQueue;
import com.galleza.storage.pref.P;
import com.galleza.ui.adapters.DividerItemDecoration;
import com.galleza.ui.adapters.LectureViewAdapter;
import com.galleza.ui.adapters.SectionAdapterListener;
import com.galleza.ui.adapters.SectionViewAdapter;
import com.galleza.utils.StringUtils;
import com.galleza.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The video download queue: every queued or downloading section, grouped under its lecture, in
 * queue order. Rows follow the queue service's callbacks while the view exists.
 */
public class DownloadQueueFragment extends Fragment implements SectionAdapterListener, IBackPressedListener {

    /**
     * Null between onDestroyView and the next onCreateView; the callbacks check it before updating
     * rows.
     */
    private EmptyRecyclerView recyclerView;
    private SectionViewAdapter adapter;
    private IBackPressDelegate backPressDelegate;
    /**
     * Set only while connected, so bindServices and unbindServices use it to tell whether a
     * binding is live.
     */
    private IDownloadQueueService downloadQueueService;
    /**
     * Lets onServiceConnected tell that the view was destroyed while the connection was still
     * pending.
     */
    private boolean isStopping = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IBackPressDelegate, or this cast throws
        // ClassCastException.
        backPressDelegate = (IBackPressDelegate) context;
        backPressDelegate.addBackPressListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        backPressDelegate.removeBackPressListener(this);
        backPressDelegate = null;
    }

    /** Nothing here runs that a back press should cancel. */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared again so a connection for the new view is kept rather than unbound.
        isStopping = false;
        // Binding starts before the adapter exists, and callbacks that arrive before it is set are
        // ignored by their null checks.
        bindServices();

        View view = inflater.inflate(R.layout.sections_fragment, container, false);

        ArrayList<SectionListItem> sectionListItems = new ArrayList<>();
        List<LectureViewAdapter.Section> sections = new ArrayList<>();
        // The map keeps insertion order, so each course appears at the place of its first section
        // in served order.
        for (List<SectionListItem> lectureSections : queuedSections().values()) {
            // Each list holds at least one item, because a list is only created when an item is
            // added to it.
            LectureListItem lectureListItem = lectureSections.get(0).lectureListItem;
            // The header's first argument is the index of its first row in the flat list: two
            // sections of course A and three of course B give headers at 0 and 2.
            sections.add(new LectureViewAdapter.Section(sectionListItems.size(), lectureListItem));
            sectionListItems.addAll(lectureSections);
        }
        adapter = new SectionViewAdapter(this, sectionListItems);
        LectureViewAdapter lectureViewAdapter = new LectureViewAdapter(adapter);
        // Each adapter holds the other: the header adapter wraps the section adapter, and the
        // section adapter is told its header adapter.
        adapter.setHeaderAdapter(lectureViewAdapter);
        lectureViewAdapter.setSections(sections.toArray(new LectureViewAdapter.Section[0]));

        // The queue is read once per view; there is nothing to pull for.
        view.findViewById(R.id.swipe_refresh_layout).setEnabled(false);
        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setEmptyView(view.findViewById(android.R.id.empty));
        recyclerView.setAdapter(lectureViewAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.section_list_divider));
        // Rows updated in place by progress callbacks are redrawn without a cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The view fields are cleared and isStopping set before unbinding, so callbacks and late
        // connections see the view as gone.
        super.onDestroyView();
        recyclerView = null;
        adapter = null;
        isStopping = true;
        unbindServices();
    }

    /**
     * The queue as the section table holds it (queue id above 0, status below 5), served order
     * first, keyed by course code. Sections whose lecture row is missing are left out.
     */
    private static Map<String, List<SectionListItem>> queuedSections() {
        List<SectionListItem> queued = new ArrayList<>();
        for (SectionListItem item : App.db().sectionList().select()) {
            // Only sections with a queue id above 0 and a status below 5 count as queued.
            if (item.downloadQueueId > 0 && item.downloadStatus < 5) queued.add(item);
        }
        // selectDownload serves the largest queue id first.
        queued.sort((item1, item2) -> Integer.compare(item2.downloadQueueId, item1.downloadQueueId));

        Map<String, List<SectionListItem>> byLecture = new LinkedHashMap<>();
        for (SectionListItem item : queued) {
            // Runs one lecture lookup per queued section and stores the result on the section,
            // where the headers read it.
            item.lectureListItem = App.db().lectureList().selectByCourse(item.userId, item.CrsCode);
            if (item.lectureListItem == null) continue;
            List<SectionListItem> list = byLecture.get(item.CrsCode);
            if (list == null) {
                list = new ArrayList<>();
                byLecture.put(item.CrsCode, list);
            }
            list.add(item);
        }
        return byLecture;
    }

    @Override
    public void onPlayClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
        // Plays offline only when the fixed URL base is not blank; otherwise the click does
        // nothing.
        String urlBase = VideoQueue.urlBaseFix(sectionItem.getSecUrl());
        if (StringUtils.isNotBlank(urlBase)) new PlayOfflineTask(getActivity(), lectureItem, sectionItem).download();
    }

    @Override
    public void onEnqueueClicked(LectureListItem lectureItem, SectionListItem sectionItem, boolean priority) {
        // The service takes a list, so the single section is wrapped in one.
        SectionListItems sectionItems = new SectionListItems();
        sectionItems.addSectionListItem(sectionItem);
        DownloadQueueService.actionEnqueue(getContext(), lectureItem, sectionItems);
    }

    @Override
    public void onPauseClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
        // Pause is sent when this row has status 4 or the queue is downloading anything.
        if (sectionItem.downloadStatus == 4 || App.videoQueue().isDownloading()) {
            DownloadQueueService.actionPause(getContext());
        }
    }

    @Override
    public void onContinueClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
        // Continue is sent when this row has status 2 or the queue is idle, and the request is
        // recorded as made by the user before the service is told.
        if (sectionItem.downloadStatus == 2 || !App.videoQueue().isDownloading()) {
            P.downloads().queuedByUser();
            DownloadQueueService.actionContinue(getContext());
        }
    }

    @Override
    public void onStopClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
        SectionListItems sectionItems = new SectionListItems();
        sectionItems.addSectionListItem(sectionItem);
        DownloadQueueService.actionStop(getContext(), lectureItem, sectionItems);
    }

    // The queue rows offer no streaming, documents or sub-notes.

    @Override
    public void onStreamClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
    }

    @Override
    public void onDocumentItemOpen(SectionFile sectionFile) {
    }

    @Override
    public void onDocumentItemsDownload(List<SectionFile> items) {
    }

    @Override
    public void onSubNoteItemClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
    }

    private void bindServices() {
        // The application context keeps the binding apart from the activity, and BIND_AUTO_CREATE
        // starts the service if it is not running.
        if (downloadQueueService == null) {
            Intent intent = new Intent(App.i(), DownloadQueueService.class);
            App.i().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindServices() {
        // When the connection has not arrived yet, nothing is unbound here; onServiceConnected
        // unbinds once it sees isStopping.
        if (downloadQueueService != null) {
            try {
                // The callback is removed before unbinding; a RemoteException is only logged so
                // the unbind still runs.
                downloadQueueService.unregisterCallback(downloadQueueServiceCallback);
            } catch (RemoteException e) {
                Timber.e(e);
            }
            App.i().unbindService(serviceConnection);
            downloadQueueService = null;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The connection can arrive after onDestroyView.
            if (isStopping) {
                // Unbinding here ends a binding that no field points to any more.
                App.i().unbindService(this);
                return;
            }
            // asInterface wraps the binder so the calls below reach the service.
            downloadQueueService = IDownloadQueueService.Stub.asInterface(service);
            try {
                // A failed registration is only logged, and the rows then get no live updates.
                downloadQueueService.registerCallback(downloadQueueServiceCallback);
            } catch (RemoteException e) {
                Timber.e(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays registered, but the service is treated as not connected until
            // onServiceConnected runs again.
            downloadQueueService = null;
        }
    };

    /** Binder callbacks; the view can be gone while the service keeps reporting. */
    private final IDownloadQueueServiceCallback downloadQueueServiceCallback = new IDownloadQueueServiceCallback.Stub() {
        @Override
        public void onStarted(String crsCode, int secNo) {
            if (recyclerView != null && adapter != null) {
                // A started download is shown with status 4; -1 stands in place of a file id here.
                adapter.notifyStatus(recyclerView, crsCode, secNo, -1, 4);
            }
        }

        @Override
        public void onChange(String crsCode, int secNo, int fileId, int downloadStatus) {
            if (recyclerView != null && adapter != null) {
                adapter.notifyStatus(recyclerView, crsCode, secNo, fileId, downloadStatus);
            }
        }

        @Override
        public void onProgress(String crsCode, int secNo, int progress, int total) {
            if (recyclerView != null && adapter != null) {
                // Progress rows are drawn with status 4 along with the progress and total values
                // from the service.
                adapter.notifyProgress(recyclerView, crsCode, secNo, 4, progress, total);
            }
        }
    };
}
