/*
 * Shows a lecture's downloaded sections in a swipe-to-refresh list, where the user can play them,
 * delete one or several after a confirmation, or select all. onCreate restores the lecture, the
 * list and the selections from saved state, or else from the arguments. Each onResume forces a
 * refresh. AsyncLoader reads the local section file, syncs it and hands the result to
 * refreshComplete, which copies it into secList and notifies the adapter. Deletion fills flagged,
 * and the confirm dialog starts AsyncDeleter. secList is final and is given to the adapter, so
 * updates clear and refill it in place rather than replacing it.
 */
package com.galleza.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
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
import com.galleza.data.SectionListItems;
import com.galleza.data.parsers.CrsListUpdater;
import com.galleza.net.downloaders.PlayOfflineTask;
import com.galleza.net.downloaders.SectionListDownloader;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.adapters.DividerItemDecoration;
import com.galleza.ui.adapters.SectionListOfflineAdapter;
import com.galleza.ui.adapters.SectionListsOfflineAdapterListener;
import com.galleza.ui.adapters.SelectedItem;
import com.galleza.ui.dialogs.MyAlertDialog;
import com.galleza.utils.DialogUtils;
import com.galleza.views.EmptyRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

public class SectionsOfflineFragment extends Fragment implements
	SectionListsOfflineAdapterListener,
	UiRefreshEvents<SectionListItems>, UiSelectAll, UiSelectAllMode, UiDeleteMany {

	/**
	 * Bundle key for the selection flags; the lecture and the list use the keys "l" and "s".
	 */
	static final String ARG_SELECTED_ITEMS = "selected_items";

	private SwipeRefreshLayout             swipeRefreshLayout;
	private boolean                        multiSelectMode   = false;
	private SectionListOfflineAdapter      adapter;
	private EmptyRecyclerView              recyclerView;
	private UiSelectAll                    selectAllListener = null;
	private SectionsOfflineFragment.AsyncLoader asyncLoaderTask;
	private SectionsOfflineFragment.AsyncDeleter asyncDeleter;
	public  MyAlertDialog                  deleteConfirmDialog;
	private boolean                        refreshing        = false;
	private LectureListItem                lectureListItem;
	private final SectionListItems         secList           = new SectionListItems();
	/**
	 * Sections waiting for delete confirmation. onDeleteClicked and deleteSelected rebuild it, and
	 * AsyncDeleter takes a copy when it starts.
	 */
	private final List<SectionListItem>    flagged           = new ArrayList<>();
	/**
	 * Parallel by index to secList: entry i's item flag marks secList entry i as selected.
	 */
	private ArrayList<SelectedItem>        selectedItems;


	/**
	 * Forwards select-all changes from the adapter to the host activity; does nothing while
	 * detached.
	 */
	private void raiseOnUiSelectAll(final boolean checked) {

		if (selectAllListener == null) {
			return;
		}

		selectAllListener.onSelectChanged(checked);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putParcelable("l", lectureListItem);
		outState.putParcelable("s", secList);

		outState.putParcelableArrayList(ARG_SELECTED_ITEMS, selectedItems);

	}

	/**
	 * A null bundle keeps the defaults. selectedItems must already exist, because onCreate creates
	 * it before calling this. An empty saved selection is ignored.
	 */
	private void initState(final Bundle state) {

		if (state == null) {
			return;
		}

		lectureListItem = state.getParcelable("l");

		final SectionListItems sl = state.getParcelable("s");
		if (sl != null) {
			secList.clear();
			secList.loadItems(sl);
		}

		final ArrayList<SelectedItem> si = state.getParcelableArrayList(ARG_SELECTED_ITEMS);

		if (si != null && si.size() > 0) {
			selectedItems.clear();
			selectedItems.addAll(si);
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.selectedItems = new ArrayList<>();

		// Saved state takes priority over arguments. Arguments built by i() hold only the lecture,
		// so the list starts empty until a load finishes.
		if (savedInstanceState != null) {
			initState(savedInstanceState);
		}
		else {
			initState(getArguments());
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		setRefreshing(true);

		refresh(true);

	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// The host activity must implement UiSelectAll, or this cast throws ClassCastException.
		selectAllListener = (UiSelectAll) context;

	}

	@Override
	public void onDetach() {
		super.onDetach();

		selectAllListener = null;

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup container,
	                         final Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.sections_fragment, container, false);

		v.findViewById(R.id.section_list_message).setVisibility(View.GONE);
		swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(() -> refresh(true));
		// Reapplies a refreshing state that may have been set while no view existed, such as by a
		// task constructor.
		swipeRefreshLayout.setRefreshing(refreshing);

		// The adapter gets the same secList and selectedItems instances that this fragment updates
		// later.
		adapter = new SectionListOfflineAdapter(this, lectureListItem, secList, selectedItems);
		adapter.onSelectModeChanged(multiSelectMode);
		adapter.setSelectAllListener(this::raiseOnUiSelectAll);

		final TextView emptyView = v.findViewById(android.R.id.empty);
		emptyView.setText(R.string.offline_files_empty);

		recyclerView = swipeRefreshLayout.findViewById(android.R.id.list);
		recyclerView.setEmptyView(emptyView);
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable
			.section_list_divider));
		recyclerView.setAdapter(adapter);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Views are dropped here. refreshComplete, setRefreshing and notifyDataSetChanged check
		// them for null, so tasks that finish afterwards leave them alone.
		swipeRefreshLayout = null;
		recyclerView = null;
		adapter = null;

	}


	private final View.OnClickListener onDeleteConfirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			asyncDeleter = new SectionsOfflineFragment.AsyncDeleter(SectionsOfflineFragment.this,
				lectureListItem,
				secList,
				flagged);
			asyncDeleter.execute();

			deleteConfirmDialog.dismiss();
		}

	};

	public final void showDeleteConfirmDialog() {

		deleteConfirmDialog = DialogUtils.initYesNoDialog(getActivity(),
			getString(R.string.msg_delete_confirm),
			onDeleteConfirmClickListener);

		DialogUtils.safeShow(getActivity(), deleteConfirmDialog);

	}


	/**
	 * A forced call starts a new load unless one is still running, so a swipe during a load is
	 * ignored. An unforced call, once a loader exists, reuses the current secList and does not
	 * reload. A new loader is started only if none exists yet, or on a forced call after the last
	 * one finished.
	 */
	public void refresh(final boolean forced) {

		if (asyncLoaderTask != null &&
			(!forced || asyncLoaderTask.isRunning())) {

			if (!forced) {
				refreshComplete(secList);
			}

			return;

		}

		asyncLoaderTask = new AsyncLoader(this, lectureListItem);
		asyncLoaderTask.execute();

	}

	@Override
	public void refreshComplete(final SectionListItems data) {

		// Identity check: the unforced refresh passes secList itself, and clearing it first would
		// empty the source before the copy.
		if (data != secList) {
			secList.clear();
			secList.loadItems(data);
		}

		if (adapter != null) {
			adapter.notifyDataChanged();
		}

		setRefreshing(false);

	}

	public void setRefreshing(final boolean refreshing) {

		this.refreshing = refreshing;

		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(refreshing);
		}

	}

	@Override
	public void onSelectChanged(final boolean checked) {

		adapter.onSelectChanged(checked);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onModeChanged(final boolean enable) {

		multiSelectMode = enable;
		adapter.onSelectModeChanged(enable);

		notifyDataSetChanged();

	}

	/**
	 * Posting defers the update to a later turn of the UI thread. The adapter is checked again
	 * because the view may be destroyed by then.
	 */
	private void notifyDataSetChanged() {

		if (recyclerView != null) {
			recyclerView.post(() -> {
				if (adapter != null) {
					adapter.notifyDataChanged();
				}
			});
		}

	}

	@Override
	public void onPlayClicked(final LectureListItem listItem,
	                          final SectionListItem item) {

		final PlayOfflineTask task = new PlayOfflineTask(getActivity(), listItem, item);
		task.download();

	}

	@Override
	public void onDeleteClicked(final SectionListItem item) {

		flagged.clear();
		flagged.add(item);

		showDeleteConfirmDialog();


	}

	@Override
	public void onLongClicked(final SectionListItem item) {


		// Debug builds only: shows the stored file path of the section and each app-specific
		// external files directory.
		if (App.debuggable) {

			final ContentsDatabase2 db = ContentsDatabase2.getInstance(App.i());
			final ZoneDownloadData zdd = db.getFileInfoDetail(item.fileId);
			final StringBuilder paths = new StringBuilder(zdd.filePath);

			// getExternalFilesDirs exists from API 19, and its entries are null for storage that
			// is not available.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				final File[] externalStorageArr;

				externalStorageArr = App.i().getExternalFilesDirs(null);

				for (int i = 0; i < externalStorageArr.length; i++) {
					if (externalStorageArr[i] == null) {
						continue;
					}
					paths.append("\n\n");
					paths.append(externalStorageArr[i].getAbsolutePath());
				}

			}

			new AlertDialog.Builder(getActivity())
				.setMessage(paths.toString())
				.create()
				.show();

		}

	}

	@Override
	public void deleteSelected() {

		flagged.clear();

		// Maps selections to sections by position. With three selection flags but two sections,
		// index 2 is skipped.
		for (int i = 0; i < selectedItems.size(); i++) {

			if (i >= secList.size()) {
				continue;
			}

			if (selectedItems.get(i).item) {
				flagged.add(secList.get(i));
			}

		}

		// With nothing selected, the user is asked to select at least one item, and no dialog or
		// task starts.
		if (flagged.size() > 0) {
			showDeleteConfirmDialog();
		}
		else {
			DialogUtils.showAlertDialog(getActivity(), R.string.lecture_delete_all_select_least_one);
		}

	}

	/**
	 * Loader tied to the fragment only through a WeakReference, so the task does not keep a
	 * destroyed fragment alive.
	 */
	private static class AsyncLoader extends SectionListDownloader {

		private final WeakReference<SectionsOfflineFragment> refFragment;

		AsyncLoader(final SectionsOfflineFragment fragment,
		            final LectureListItem lectureListItem) {

			super(lectureListItem, true);
			// Sets the inherited running flag at construction, before execute is called.
			running = true;
			refFragment = new WeakReference<>(fragment);

			fragment.setRefreshing(true);

		}

		@Override
		public Boolean call() {

			//load data from local
			final SectionListItems temp = new SectionListItems();
			// Loads into a temporary list, so secItems is cleared only when the synced data is
			// ready to replace it.
			super.loadFromFile(temp, false);

			//sync the loaded lectures
			final List<SectionListItem> data = super.syncLectures(temp, true);

			secItems.clear();
			secItems.loadItems(data);

			return true;

		}

		@Override
		public void onPostCall(final Boolean refreshUI) {

			final SectionsOfflineFragment fragment = refFragment.get();

			// A cancelled load, or one whose fragment has been collected, delivers nothing and
			// leaves the spinner as it is.
			if (!isCancelled() && fragment != null) {
				fragment.refreshComplete(secItems);
			}

			super.onPostCall(refreshUI);

		}

	}

	/**
	 * Deletes each flagged section's local files and records the successes in removed.
	 * removeDeleted then drops those from the shared list after completion or cancellation.
	 */
	private static class AsyncDeleter extends BaseTask<Boolean> {

		private final SectionListItems                         sectionList;
		private final LectureListItem                          lectureListItem;
		private final List<SectionListItem>                    flagged;
		private final List<SectionListItem>                    removed = new ArrayList<>();
		private final WeakReference<SectionsOfflineFragment> refFragment;

		AsyncDeleter(final SectionsOfflineFragment fragment,
		             final LectureListItem lectureListItem,
		             final SectionListItems sectionList,
		             final List<SectionListItem> flagged) {

			// Copies the list, so a later delete request that refills the fragment's flagged does
			// not change this run.
			this.flagged = new ArrayList<>(flagged);

			this.sectionList = sectionList;
			this.lectureListItem = lectureListItem;
			refFragment = new WeakReference<>(fragment);

			fragment.setRefreshing(true);

		}

		@Override
		public Boolean call() {

			for (final SectionListItem sec : flagged) {

				// Cancellation is checked before each item. Items already deleted stay in removed
				// and are still taken out of the list in onCancelled.
				if (isCancelled()) {
					break;
				}

				if (CrsListUpdater.deleteLocalLecture(sec)) {
					// call and removeDeleted both lock removed, so no item is added while the list
					// is being drained.
					synchronized (removed) {
						removed.add(sec);
					}
				}

			}

			// Returns false if the run was cancelled partway.
			return !isCancelled();

		}

		@Override
		public void onCancelled() {
			super.onCancelled();

			removeDeleted();

			final SectionsOfflineFragment fragment = refFragment.get();

			if (fragment != null) {
				fragment.setRefreshing(false);
				fragment.notifyDataSetChanged();
			}

		}

		@Override
		public void onPostCall(final Boolean refreshUI) {

			removeDeleted();

			final SectionsOfflineFragment fragment = refFragment.get();

			if (fragment != null) {
				fragment.setRefreshing(false);
				fragment.notifyDataSetChanged();
				// When the last section is gone, the hosting activity is closed.
				if (sectionList.size() <= 0) {
					final FragmentActivity activity = fragment.getActivity();

					if (activity != null) {
						activity.finish();
					}
				}
			}

			super.onPostCall(refreshUI);

		}

		private void removeDeleted() {

			synchronized (removed) {
				for (final SectionListItem sec : removed) {
					sectionList.remove(sec);
				}
				removed.clear();
			}

		}

		/**
		 * Clears the spinner first, because the inherited abort does not touch the fragment.
		 */
		public void safeCancel() {

			final SectionsOfflineFragment fragment = refFragment.get();

			if (fragment != null) {
				fragment.setRefreshing(false);
			}

			abort();

		}

	}

	/**
	 * Factory that stores only the lecture. The section list is filled by the first load after
	 * onResume.
	 */
	public static SectionsOfflineFragment i(final LectureListItem listItem) {

		final Bundle args = new Bundle();

		args.putParcelable("l", listItem);

		final SectionsOfflineFragment f = new SectionsOfflineFragment();
		f.setArguments(args);

		return f;
	}

}
