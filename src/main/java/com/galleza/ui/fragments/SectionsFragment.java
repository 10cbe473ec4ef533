/*
 * Shows a lecture's sections in a swipe-to-refresh list and turns each row action into a task or
 * service call: streaming, offline play, queueing video downloads, pausing or stopping the queue,
 * opening or downloading documents, and sub-notes. The factory i() puts the mode and lecture into
 * the arguments, and onCreate loads them into the shared secList and selectedItems. Each
 * onCreateView builds a new SectionListAdapter over those same lists. In MODE_SECTION_LIST the
 * view binds DownloadQueueService and receives row status through an AIDL callback. In
 * MODE_LECTURE_DOCUMENT_VIEW it listens for DownloadManager completion broadcasts instead, and
 * onDestroyView undoes whichever of the two was set up.
 */
package com.galleza.ui.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.CachedDocumentFile;
import com.galleza.data.DocReqData;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionFile;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.mlearning2.IDownloadQueueService;
import com.galleza.mlearning2.IDownloadQueueServiceCallback;
import com.galleza.net.downloaders.PlayDownloadTask;
import com.galleza.net.downloaders.PlayOfflineTask;
import com.galleza.net.downloaders.PlayStreamTask;
import com.galleza.services.DocumentDownloadService;
import com.galleza.services.DownloadQueueService;
import com.galleza.storage.VideoQueue;
import com.galleza.storage.pref.P;
import com.galleza.ui.SectionsActivity;
import com.galleza.ui.SubNoteActivity;
import com.galleza.ui.adapters.DividerItemDecoration;
import com.galleza.ui.adapters.SectionAdapterListener;
import com.galleza.ui.adapters.SectionListAdapter;
import com.galleza.ui.adapters.SelectedItem;
import com.galleza.ui.dialogs.MyListDialog;
import com.galleza.utils.IntentUtils;
import com.galleza.utils.PathUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.ZipUtils;
import com.galleza.views.EmptyRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The host activity must implement Callback, UiSelectAll and UiDownloadMode, because onAttach
 * casts the context to all three. The host also drives this fragment through the Ui* interfaces it
 * implements.
 */
public class SectionsFragment extends Fragment implements SectionAdapterListener,
        UiRefreshEvents<SectionListItems>, UiSelectAll, UiSelectAllMode, UiDownloadMany,
        UiRefreshProgress {

    /**
     * Request code sent with the tree-picker intent in onDocumentItemsDownload and matched again
     * in onActivityResult.
     */
    private static final int RQS_OPEN_DOCUMENT_TREE = 2;
    /**
     * Bundle key that initState reads the saved selection list from. The factory i() never writes
     * it.
     */
    static final String ARG_SELECTED_ITEMS = "selected_items";
    private EmptyRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SectionListAdapter adapter;
    /**
     * Lecture whose sections are listed, read from the "l" argument. It may be null, which is why
     * the banner check and AsyncPlayDownloadTask test it before use.
     */
    private LectureListItem lectureListItem;
    /**
     * Kept in the retained fragment so that an adapter recreated in onCreateView starts in the
     * same selection mode.
     */
    private boolean multiSelectMode = false;

    private UiSelectAll selectAllListener = null;

    /**
     * Passes the adapter's select-all state up to the host. It does nothing while the fragment is
     * detached.
     */
    private void raiseOnUiSelectAll(boolean state) {
        if (selectAllListener != null) selectAllListener.onSelectChanged(state);
    }

    private boolean downloading = false;
    private UiDownloadMode downloadModeListener = null;

    /**
     * Remembers the spinner state set while no view existed, so that onCreateView can apply it to
     * the new SwipeRefreshLayout.
     */
    private boolean refreshing = false;
    /**
     * Set in onDestroyView and cleared in onCreateView. serviceConnection reads it to drop a
     * binding that completes after the view is gone.
     */
    private boolean isStopping = false;

    /**
     * Records the state and tells the host. The queue callback reaches this through
     * AsyncRaiseDownloading, which is posted to the RecyclerView and so runs on the main thread.
     */
    private void raiseDownloading(String crsCode, boolean state) {
        downloading = state;
        if (downloadModeListener != null) {
            downloadModeListener.onDownloading(state);
        }
    }

    /**
     * Only MODE_SECTION_LIST and MODE_LECTURE_DOCUMENT_VIEW react to selection and select-all
     * changes and set up a listener. MODE_SECTION_LECTURE_VIEW does neither.
     */
    static final int MODE_SECTION_LECTURE_VIEW = 0;
    static final int MODE_SECTION_LIST = 1;
    static final int MODE_LECTURE_DOCUMENT_VIEW = 2;

    /**
     * Replaced by the "m" argument. The default applies only when no arguments are given.
     */
    private int mode = MODE_SECTION_LECTURE_VIEW;

    private Callback callback;

    /**
     * Implemented by the host activity. The swipe gesture calls refresh(true), and the host is
     * expected to answer through setRefreshing and refreshComplete.
     */
    public interface Callback {
        void refresh(boolean forceRefresh);
    }

    /**
     * Shared with the adapter by reference and refilled in place with clear and loadItems, so the
     * adapter sees new content without being rebuilt.
     */
    private final SectionListItems secList = new SectionListItems();

    /**
     * Shared with the adapter, with indices parallel to adapter positions: downloadSelected reads
     * entry i together with adapter.getItem(i).
     */
    private final ArrayList<SelectedItem> selectedItems = new ArrayList<>();

    /**
     * Does nothing on a null bundle. Sections are replaced only when "s" is present, and the
     * selection only when the saved list is non-empty, so an empty list keeps the current
     * selection.
     */
    private void initState(Bundle inState) {
        if (inState != null) {
            mode = inState.getInt("m");
            lectureListItem = inState.getParcelable("l");
            SectionListItems sectionItems = inState.getParcelable("s");
            if (sectionItems != null) {
                secList.clear();
                secList.loadItems(sectionItems);
            }
            ArrayList<SelectedItem> selected = inState.getParcelableArrayList(ARG_SELECTED_ITEMS);
            if (selected != null && selected.size() > 0) {
                selectedItems.clear();
                selectedItems.addAll(selected);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mode, lists, selection and multiSelectMode across
        // configuration changes, so only the view is rebuilt.
        setRetainInstance(true);

        Bundle arg = getArguments();
        if (arg != null) {
            initState(arg);
        }
        // In document mode, removes sections that have no files, right after loading them from the
        // arguments.
        filterDocuments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks any of the three interfaces fails here with a ClassCastException.
        callback = (Callback) context;

        selectAllListener = (UiSelectAll) context;
        downloadModeListener = (UiDownloadMode) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once these are null, the swipe listener, raiseOnUiSelectAll and raiseDownloading skip
        // calls into the old activity.
        callback = null;

        selectAllListener = null;
        downloadModeListener = null;
    }

    /**
     * AIDL proxy set by serviceConnection. It is non-null only while bound, which happens only in
     * MODE_SECTION_LIST.
     */
    private IDownloadQueueService downloadQueueService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared before binding so that a connection made for this new view is accepted rather
        // than dropped.
        isStopping = false;
        bindServices();

        View view = inflater.inflate(R.layout.sections_fragment, container, false);

        TextView sectionListMessage = view.findViewById(R.id.section_list_message);
        // The highlighted message is shown only in document mode and only for lectures whose
        // CrsCode starts with "06". In every other case it is hidden.
        if (lectureListItem != null && lectureListItem.CrsCode.startsWith("06")
                && mode == MODE_LECTURE_DOCUMENT_VIEW) {
            ViewDimension.setTextStyle(sectionListMessage, 40.0F);
            sectionListMessage.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.teal_hi));
            sectionListMessage.setVisibility(View.VISIBLE);
        } else {
            sectionListMessage.setVisibility(View.GONE);
        }

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (callback != null) callback.refresh(true);
        });
        swipeRefreshLayout.setRefreshing(refreshing);

        adapter = new SectionListAdapter(this, lectureListItem, secList, selectedItems, mode);
        // Items may already be loaded from the arguments or kept by the retained instance, so the
        // new adapter is told to draw them at once.
        if (secList.size() > 0) adapter.notifyDataChanged();

        if (mode == MODE_LECTURE_DOCUMENT_VIEW) {
            // Published through App while this view exists and cleared again in onDestroyView.
            App.putSectionListAdapter(adapter);
        }

        adapter.onSelectModeChanged(multiSelectMode);
        SectionsFragment that = this;
        // Forwards the adapter's select-all changes up to the host.
        adapter.setSelectAllListener(selected -> that.raiseOnUiSelectAll(selected));

        TextView emptyView = view.findViewById(android.R.id.empty);
        if (mode == MODE_LECTURE_DOCUMENT_VIEW) {
            emptyView.setText(R.string.lecture_material_not_found);
        }

        recyclerView = swipeRefreshLayout.findViewById(android.R.id.list);
        recyclerView.setEmptyView(emptyView);

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.section_list_divider));

        // Turns off change animations, or sets their duration to zero, so that the frequent
        // per-row status and progress updates from the download callbacks redraw in place.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            if (itemAnimator instanceof SimpleItemAnimator) {
                SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
                simpleItemAnimator.setSupportsChangeAnimations(false);
            } else {
                itemAnimator.setChangeDuration(0);
            }
        }

        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The service callback, the broadcast receiver and notifyDataSetChanged all null-check
        // these fields. Events that arrive after this point skip the UI.
        swipeRefreshLayout = null;
        recyclerView = null;
        adapter = null;
        if (mode == MODE_LECTURE_DOCUMENT_VIEW) App.putSectionListAdapter(null);
        // Set before unbinding so that a connection still in flight is released in
        // onServiceConnected.
        isStopping = true;
        unbindServices();
    }

    /**
     * Walks from the end so that each removal does not shift the indices still to be visited.
     * Example: with three sections where 0 and 1 have no files, i=2 is kept, then 1 and 0 are
     * removed, leaving one section.
     */
    private void filterDocuments() {
        if (mode == MODE_LECTURE_DOCUMENT_VIEW) {
            for (int i = secList.size() - 1; i >= 0; i--) {
                if (secList.get(i).Files.size() <= 0) secList.remove(i);
            }
        }
    }

    /**
     * Replaces the list contents in place, reapplies the document filter, redraws and stops the
     * spinner. In MODE_SECTION_LIST and MODE_LECTURE_DOCUMENT_VIEW it also asks a SectionsActivity
     * host to update its download footer.
     */
    @Override
    public void refreshComplete(SectionListItems items) {
        secList.clear();
        secList.loadItems(items);
        filterDocuments();

        if (adapter != null) adapter.notifyDataChanged();
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

        if (mode == MODE_SECTION_LIST || mode == MODE_LECTURE_DOCUMENT_VIEW) {
            FragmentActivity activity = getActivity();
            if (activity instanceof SectionsActivity) {
                SectionsActivity sectionsActivity = (SectionsActivity) activity;
                sectionsActivity.updateDownloadFooter();
            }
        }
    }

    /**
     * Stores the flag even when no view exists, so that onCreateView can restore it.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Ignored in MODE_SECTION_LECTURE_VIEW or when no adapter exists. The redraw is posted, not
     * run inline.
     */
    @Override
    public void onSelectChanged(boolean checked) {
        if (mode == MODE_SECTION_LIST || mode == MODE_LECTURE_DOCUMENT_VIEW) {
            if (adapter != null) {
                adapter.onSelectChanged(checked);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onModeChanged(boolean openMode) {
        if (mode == MODE_SECTION_LIST || mode == MODE_LECTURE_DOCUMENT_VIEW) {
            if (adapter != null) {
                // multiSelectMode changes only when an adapter exists. A change made while there
                // is no view is therefore lost.
                multiSelectMode = openMode;
                adapter.onSelectModeChanged(openMode);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts the notify to the RecyclerView's queue so it runs after the current pass. The adapter
     * is checked again inside because the view can be destroyed before the runnable runs.
     */
    private void notifyDataSetChanged() {
        if (recyclerView != null) {
            recyclerView.post(() -> {
                if (adapter != null) adapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Static and holding the fragment only through a WeakReference, so a pending task does not
     * keep a destroyed fragment alive. The priority flag is passed to VideoQueue.offer for every
     * section.
     */
    private static class AsyncPlayDownloadTask extends PlayDownloadTask {

        private final WeakReference<SectionsFragment> refFragment;
        private final boolean priority;

        AsyncPlayDownloadTask(FragmentActivity activity, SectionsFragment instance,
                              LectureListItem lectureItem, List<SectionListItem> sectionItems, boolean priority) {
            super(activity, instance, lectureItem, sectionItems);
            refFragment = new WeakReference<>(instance);
            this.priority = priority;
        }

        AsyncPlayDownloadTask(FragmentActivity activity, SectionsFragment instance,
                              LectureListItem lectureItem, SectionListItem sectionItem, boolean priority) {
            super(activity, instance, lectureItem, sectionItem);
            refFragment = new WeakReference<>(instance);
            this.priority = priority;
        }

        @Override
        public void onPostCall(StringBuilder builder) {
            // When the result builder is null or is exactly "4", the progress is dismissed and
            // each section is queued locally. Any other result is left to the base class. In both
            // cases running is cleared at the end.
            if (builder == null || (new String(builder).equals("4"))) {
                UiRefreshProgress progress = refProgress.get();
                if (progress != null) {
                    this.dismissProgress(progress);
                }
                SectionsFragment instance = refFragment.get();
                // If the fragment, its lecture, adapter or list is gone, nothing is queued. The
                // progress is still dismissed.
                if (instance != null && instance.lectureListItem != null
                        && instance.adapter != null && instance.recyclerView != null) {
                    VideoQueue opticService = App.videoQueue();
                    for (SectionListItem sectionListItem : sectionListItems) {
                        opticService.offer(priority, instance.lectureListItem, sectionListItem);
                        // Marks each queued row with status 1 right away, before the service
                        // reports anything.
                        instance.adapter.videoDownloadStatus(instance.recyclerView, instance.lectureListItem.CrsCode,
                                sectionListItem.SecNo, sectionListItem.fileId, 1);
                    }
                    // The queue service is started, and the host told, only when at least one
                    // section was queued and a host listener is attached.
                    if (sectionListItems.size() > 0 && instance.downloadModeListener != null) {
                        P.downloads().queuedByUser();
                        DownloadQueueService.actionStart(instance.getContext());
                        // Reports that the queue has been started.
                        instance.downloadModeListener.onDownloading(true);
                    }
                }
            } else {
                super.onPostCall(builder);
            }
            running = false;
        }
    }

    @Override
    public void onStreamClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
        // Rows whose fixed URL is blank are ignored. onPlayClicked and onEnqueueClicked apply the
        // same test.
        if (StringUtils.isNotBlank(VideoQueue.urlBaseFix(sectionItem.getSecUrl()))) {
            new PlayStreamTask(getActivity(), this, lectureItem, sectionItem).stream();
        }
    }

    @Override
    public void onPlayClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
        String urlBase = VideoQueue.urlBaseFix(sectionItem.getSecUrl());
        if (StringUtils.isNotBlank(urlBase)) new PlayOfflineTask(getActivity(), lectureItem, sectionItem).download();
    }

    @Override
    public void onEnqueueClicked(LectureListItem lectureItem, SectionListItem sectionItem, boolean priority) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            String urlBase = VideoQueue.urlBaseFix(sectionItem.getSecUrl());
            if (StringUtils.isNotBlank(urlBase)) {
                // A single-item enqueue. The priority chosen on the row decides where
                // VideoQueue.offer places the section.
                new AsyncPlayDownloadTask(activity, this, lectureItem, sectionItem, priority).download();
            }
        }
    }

    @Override
    public void onPauseClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
        // Pauses when this row has status 4 or the queue reports that it is downloading. Otherwise
        // the click does nothing.
        if (sectionItem.downloadStatus == 4 || App.videoQueue().isDownloading()) {
            DownloadQueueService.actionPause(getContext());
        }
    }

    @Override
    public void onContinueClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
        // Continues when this row has status 2 or the queue is idle. The user-queued mark is
        // recorded before the service is told.
        if (sectionItem.downloadStatus == 2 || !App.videoQueue().isDownloading()) {
            P.downloads().queuedByUser();
            DownloadQueueService.actionContinue(getContext());
        }
    }

    @Override
    public void onStopClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
        // actionStop takes a list, so the single section is wrapped in a fresh SectionListItems.
        SectionListItems lectureItems = new SectionListItems();
        lectureItems.addSectionListItem(sectionItem);
        DownloadQueueService.actionStop(getContext(), lectureItem, lectureItems);
        downloadModeListener.onDownloading(false);
    }

    @Override
    public void onDocumentItemOpen(SectionFile sectionFile) {
        // Opens only a file that already exists in the cache. For a name ending in "zip", the
        // archive itself is launched and then a chooser lists its entries.
        CachedDocumentFile cachedFile = sectionFile.offlineFile(false);
        if (cachedFile != null && cachedFile.exists()) {
            IntentUtils.launchDocument(getActivity(), cachedFile);
            if (cachedFile.getName() != null && cachedFile.getName().endsWith("zip")) {
                final String[] files = ZipUtils.getFiles(cachedFile);
                if (files.length > 0) {
                    MyListDialog dialog = new MyListDialog(getActivity());
                    dialog.setTitle(cachedFile.getName());
                    dialog.setSingleChoiceItems(files, (dialogInterface, position) -> {
                        // The chosen entry is looked up by course name, section name and entry
                        // name in the download location. If no file is found, the dialog just
                        // closes.
                        CachedDocumentFile unzipedFile = PathUtils.getDownloadFile(
                                sectionFile.CrsName, sectionFile.SecName, files[position], false
                        );
                        if (unzipedFile != null) IntentUtils.launchDocument(getActivity(), unzipedFile);
                        dialogInterface.dismiss();
                    });
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Activity activity = getActivity();
        if (activity == null) return;

        // When the tree picker returns OK, read and write access to the chosen tree is granted and
        // made persistent. The URI is saved only if the resulting directory can be both read and
        // written.
        if (resultCode == Activity.RESULT_OK && requestCode == RQS_OPEN_DOCUMENT_TREE) {
            Uri treeUri = resultData.getData();
            activity.grantUriPermission(activity.getPackageName(), treeUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                activity.getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            DocumentFile rootDir = DocumentFile.fromTreeUri(requireContext(), treeUri);
            boolean accessible = rootDir.canRead() && rootDir.canWrite();
            if (accessible) {
                P.docDownloads().setTreeUri(treeUri);
            }
        } else {
            // Results with other request codes, or that were not OK, go to the default handling.
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void onDocumentItemsDownload(List<SectionFile> items) {
        // android 8.0이상에서는 저장소에 접근 권한이 있는지 확인한 후 없다면 권한 요청.
        // 권한 요청 절차: SAF > ACTION_OPEN_DOCUMENT_TREE 응답 데이터 저장
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The storage volume is found from the parent of the external documents directory.
            // That same directory's name is what older releases ask access for.
            File fileDir = PathUtils.getExternalDocumentsDir("SampleAcademy");
            File rootDir = fileDir.getParentFile();
            CachedDocumentFile cachedRoot = P.docDownloads().getDocRoot();
            // With no usable document root, the method starts the picker and returns without
            // enqueueing. onActivityResult only saves the tree, so these items download on a later
            // call once the root is accessible.
            if (cachedRoot == null || !cachedRoot.canRead() || !cachedRoot.canWrite()) {
                StorageManager storageManager = (StorageManager) requireContext().getSystemService(Context.STORAGE_SERVICE);
                StorageVolume volume = storageManager.getStorageVolume(rootDir);
                Intent intent;
                // Android 10 and above build a tree-picker intent for the whole volume. Android 8
                // and 9 ask for access to the named directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent = volume.createOpenDocumentTreeIntent();
                } else {
                    intent = volume.createAccessIntent(rootDir.getName());
                }
                startActivityForResult(intent, RQS_OPEN_DOCUMENT_TREE);
                return;
            }
        }

        // Queues all items and then starts the download service on the next one.
        DocumentDownloadService.enqueue(items);
        DocumentDownloadService.downloadNextAsync();
    }

    @Override
    public void onSubNoteItemClicked(LectureListItem lectureItem, SectionListItem sectionItem) {
        // The last argument is 1 when the section has a sub-note available and 0 otherwise.
        if (sectionItem.subNoteAvailable()) {
            SubNoteActivity.show(getContext(), lectureItem, sectionItem, 1);
        } else {
            SubNoteActivity.show(getContext(), lectureItem, sectionItem, 0);
        }
    }

    /**
     * Document mode leaves the selection to the adapter. For videos, each selected and
     * downloadable row has its slot reset, even when its URL turns out blank, and rows with a
     * usable URL go into one batch without priority. Example: selections [true,false,true] with
     * item 2 not downloadable queue only item 0, and only slot 0 is reset.
     */
    @Override
    public void downloadSelected() {
        if (adapter != null) {
            if (mode == MODE_LECTURE_DOCUMENT_VIEW) {
                adapter.downloadSelected();

            } else {
                List<SectionListItem> sectionListItemList = new ArrayList<>();
                for (int i = 0; i < selectedItems.size(); i++) {
                    SelectedItem item = selectedItems.get(i);
                    if (item.item) {
                        SectionListItem sectionListItem = adapter.getItem(i);
                        if (sectionListItem != null && sectionListItem.downloadAble()) {
                            selectedItems.set(i, new SelectedItem());
                            String urlBase = VideoQueue.urlBaseFix(sectionListItem.getSecUrl());
                            if (StringUtils.isNotBlank(urlBase)) {
                                sectionListItemList.add(sectionListItem);
                            }
                        }
                    }
                }
                // Nothing is started when no row qualified or the fragment has no activity.
                if (sectionListItemList.size() > 0) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        new AsyncPlayDownloadTask(activity, this, lectureListItem, sectionListItemList, false).download();
                    }
                }
            }
        }
    }

    /**
     * Uses the application context so that the binding and the receiver do not depend on the
     * activity. The service is bound only when no proxy exists, and the receiver object is created
     * once and reused by later views.
     */
    private void bindServices() {
        if (mode == MODE_SECTION_LIST) {
            if (downloadQueueService == null) {
                Intent intent = new Intent(App.i(), DownloadQueueService.class);
                App.i().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else if (mode == MODE_LECTURE_DOCUMENT_VIEW) {
            if (documentDownloadComplete == null) documentDownloadComplete = new DocumentDownloadComplete();
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            App.i().registerReceiver(documentDownloadComplete, filter);
        }
    }

    /**
     * The callback is removed before unbinding so that the service stops calling into this
     * fragment. A RemoteException is only logged, and the unbind still runs.
     */
    private void unbindServices() {
        if (mode == MODE_SECTION_LIST) {
            if (downloadQueueService != null) {
                try {
                    downloadQueueService.unregisterCallback(downloadQueueServiceCallback);
                } catch (RemoteException e) {
                    Timber.e(e);
                }
                App.i().unbindService(serviceConnection);
                downloadQueueService = null;
            }
        } else if (mode == MODE_LECTURE_DOCUMENT_VIEW) {
            if (documentDownloadComplete != null) App.i().unregisterReceiver(documentDownloadComplete);
        }
    }

    /**
     * Runs after bindService returns, possibly after the view is already destroyed. In that case
     * the binding is released at once.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (isStopping) {
                App.i().unbindService(serviceConnection);
                return;
            }

            if (service != null) {
                downloadQueueService = IDownloadQueueService.Stub.asInterface(service);
                boolean registered = false;
                if (downloadQueueService != null) {
                    try {
                        registered = downloadQueueService.registerCallback(downloadQueueServiceCallback);
                    } catch (RemoteException e) {
                        Timber.e(e);
                    }
                }
                // Logs whether the service accepted the callback. A failed registration leaves the
                // proxy bound but without row updates.
                Timber.d("Registered: %b", registered);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (downloadQueueService != null) {
                try {
                    downloadQueueService.unregisterCallback(downloadQueueServiceCallback);
                } catch (RemoteException e) {
                    Timber.e(e);
                }
                downloadQueueService = null;
            }
        }
    };

    /**
     * The service calls these methods through AIDL. The host notification is posted to the
     * RecyclerView so that it reaches the activity on the main thread.
     */
    private final IDownloadQueueServiceCallback downloadQueueServiceCallback  = new IDownloadQueueServiceCallback.Stub() {

        // One runnable object is reused for every post, and its fields are set just before each
        // post. Several posts queued before they run all use the latest value. crsCode stays "".
        class AsyncRaiseDownloading implements Runnable {
            private String crsCode = "";
            private boolean downloading = false;
            @Override
            public void run() {
                raiseDownloading(crsCode, downloading);
            }
        }

        private final AsyncRaiseDownloading asyncRaiseDownloading = new AsyncRaiseDownloading();

        @Override
        public void onStarted(String crsCode, int secNo) {
            if (recyclerView != null && adapter != null) {
                // A started section gets status 4 with fileId -1, and the host is told that
                // downloading is active.
                adapter.videoDownloadStatus(recyclerView, crsCode, secNo, -1, 4);
                asyncRaiseDownloading.downloading = true;
                recyclerView.post(asyncRaiseDownloading);
            }
        }

        @Override
        public void onChange(String crsCode, int secNo, int fileId, int downloadStatus) {
            if (recyclerView != null && adapter != null) {
                adapter.videoDownloadStatus(recyclerView, crsCode, secNo, fileId, downloadStatus);
                // Downloading is reported as true only for status 4. For status 3 the row is still
                // updated, but nothing is posted to the host.
                asyncRaiseDownloading.downloading = (downloadStatus == 4);
                if (downloadStatus != 3) recyclerView.post(asyncRaiseDownloading);
            }
        }

        @Override
        public void onProgress(String crsCode, int secNo, int progress, int total) {
            if (recyclerView != null && adapter != null) {
                // Progress is drawn on the row as status 4 with the current and total amounts, and
                // the host is told that downloading is active.
                adapter.videoDownloadProgress(recyclerView, crsCode, secNo, 4, progress, total);
                asyncRaiseDownloading.downloading = true;
                recyclerView.post(asyncRaiseDownloading);
            }
        }
    };

    /**
     * An inner class so that it can reach the current recyclerView and adapter. It is registered
     * only in document mode.
     */
    private class DocumentDownloadComplete extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null && action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // The DownloadManager id is used to find the matching request in
                // App.documentQueue. A missing extra gives 0, and a missing request or view is
                // ignored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
                DocReqData docReqData = App.documentQueue().peek(downloadId);
                if (docReqData != null && recyclerView != null && adapter != null) {
                    adapter.documentDownloadComplete(recyclerView, docReqData);
                }
            }
        }
    }

    /**
     * Created lazily in bindServices and reused across views of the same instance.
     */
    private DocumentDownloadComplete documentDownloadComplete;

    /**
     * Stores the mode and lecture under the "m" and "l" keys that initState reads. Sections and
     * selection are not included, so they start empty until refreshComplete fills them.
     */
    public static Fragment i(int mode, LectureListItem lectureListItem) {
        Bundle args = new Bundle();
        args.putInt("m", mode);
        args.putParcelable("l", lectureListItem);
        Fragment fragment = new SectionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
