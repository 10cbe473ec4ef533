/*
 * Shows a filterable list of free lectures in a pull-to-refresh list, with four filter buttons
 * that each open a single-choice dialog. AsyncCrsFreeDownloader fetches the list and merges it
 * with local lecture data, using CrsListUpdater's hard update when App.hasNetwork() is true and
 * its soft update otherwise. It then hands the items to refreshComplete, which copies them into
 * lecList, the list the adapter shows, and reapplies the saved filter through setFilter. A
 * left-button tap runs AsyncSectionContinueTask, which picks a section to resume and plays it
 * offline or streams it. The fragment is registered with the host's back-press delegate from
 * onAttach to onDetach so that back can cancel loading, and both tasks reach the fragment only
 * through weak references.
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
import com.galleza.data.LectureFilter;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.parsers.CrsListUpdater;
import com.galleza.net.downloaders.LectureListDownloader;
import com.galleza.net.downloaders.PlayOfflineTask;
import com.galleza.net.downloaders.PlayStreamTask;
import com.galleza.net.downloaders.SectionListDownloader;
import com.galleza.storage.pref.P;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.AdvBrowserActivity;
import com.galleza.ui.SectionsActivity;
import com.galleza.ui.adapters.LectureListAdapter;
import com.galleza.ui.adapters.LectureListFreeAdapter;
import com.galleza.ui.dialogs.MyListDialog;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.views.EmptyRecyclerView;
import com.galleza.views.LectureFilterButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's row callback, as a back-press listener, and as the UiRefreshProgress that
 * the download task uses to toggle the spinner.
 */
public final class LecturesFreeFragment extends Fragment
		implements LectureListAdapter.Callback, IBackPressedListener, UiRefreshProgress {

	/**
	 * Created in onCreateView over lecList, so it is null until the first view exists.
	 */
	private LectureListFreeAdapter adapter;
	/**
	 * Final list owned by the fragment and passed to each adapter by reference; it is only cleared
	 * and refilled, which keeps the data across view recreation.
	 */
	private final List<LectureListItem> lecList = new ArrayList<>();
	/**
	 * Null until initMainFilters runs; setFilter and the filter click handler return early while
	 * it is null.
	 */
	private LectureFilter mFilter;

	private View filterLayout;
	private LectureFilterButton groupsButton, subjectsButton, professorsButton, categoriesButton;
	/**
	 * Non-null while a list download exists; refresh checks it to avoid starting a second one, and
	 * the task's onPostCall resets it.
	 */
	private AsyncCrsFreeDownloader mAsyncLecturesTask;
	/**
	 * Kept so that a new left-button tap can cancel a resume task that is still pending.
	 */
	private AsyncSectionContinueTask mAsyncContinueTask;

	/**
	 * Host activity cast in setCallback; usable only between onAttach and onDetach.
	 */
	private IBackPressDelegate backPressDelegate;
	private SwipeRefreshLayout swipeRefreshLayout;
	private TextView emptyView;

	public LecturesFreeFragment() {
		// Posted from the filter dialogs so setFilter runs on a later pass of the UI message loop
		// instead of inside the dialog click.
		asyncSetFilter = () -> setFilter();
	}
	public LecturesFreeFragment newInstance() {
		return new LecturesFreeFragment();
	}

	/**
	 * Passed with the user ID and 0 to LectureFilter.getInstance and save, so it selects which
	 * stored filter is used; no code here reassigns it.
	 */
	private int tabMode = -1;
	private static class AsyncCrsFreeDownloader extends LectureListDownloader {

		/**
		 * A weak reference keeps an unfinished task from holding the fragment in memory.
		 */
		private final WeakReference<LecturesFreeFragment> refFragment;

		/**
		 * Cleared when onPreCall has already displayed items, which makes onPostCall skip its own
		 * refreshComplete.
		 */
		private boolean needLoading = true;
		AsyncCrsFreeDownloader(LecturesFreeFragment fragment, boolean checkLastUpdatedTime) {
			super(checkLastUpdatedTime, false);
			refFragment = new WeakReference<>(fragment);
		}

		@Override
		public Boolean call() {
			// On success, with network the items go to hardUpdateLocalLectures; without network
			// softUpdateLocalLectures returns a merged list that replaces the contents of mItems.
			boolean rr = super.call();
			if(rr) {
				if(App.hasNetwork())
					CrsListUpdater.hardUpdateLocalLectures(lectureType, mItems, false);
				else {
					final LecturesFreeFragment fragment = refFragment.get();
					// The offline merge runs only while the fragment is still reachable; otherwise
					// mItems stays as downloaded.
					if(fragment != null) {
						List<LectureListItem> list =
								CrsListUpdater.softUpdateLocalLectures(lectureType, mItems, false);
						mItems.clear();
						mItems.addAll(list);
					}
				}
			}
			return (rr);
		}

		@Override
		public void notifyProgress(Integer... values) {
			// Only a null values array triggers this early display of mItems; the spinner stays on
			// because the task has not finished.
			if(values == null) {
				final LecturesFreeFragment fragment = refFragment.get();
				if(fragment != null && mItems.size() > 0) {
					fragment.initMainFilters();
					fragment.refreshComplete(mItems);
					fragment.setRefreshing(true);
				}
			}
		}

		@Override
		public void onPreCall() {
			final LecturesFreeFragment fragment = refFragment.get();
			// Items already in mItems before the download are shown at once with the spinner on,
			// and needLoading is cleared.
			if(fragment != null && mItems.size() > 0) {
				needLoading = false;
				fragment.initMainFilters();
				fragment.refreshComplete(mItems);
				fragment.setRefreshing(true);
			}
			super.onPreCall();
		}

		@Override
		public void onPostCall(Boolean rr) {
			final LecturesFreeFragment fragment = refFragment.get();
			if(fragment != null) {
				// The list is redrawn here only if onPreCall showed nothing and the call
				// succeeded; on failure the previous list stays, but the spinner is stopped
				// whenever the fragment is alive.
				if(needLoading && rr) {
					fragment.initMainFilters();
					fragment.refreshComplete(mItems);
				}
				fragment.setRefreshing(false);
				// Clearing the field lets the next refresh start a fresh download instead of
				// redrawing.
				fragment.mAsyncLecturesTask = null;
			}
			super.onPostCall(rr);
		}
	}

	private static class AsyncSectionContinueTask extends SectionListDownloader {

		private final WeakReference<FragmentActivity> refActivity;
		private final WeakReference<LecturesFreeFragment> refFragment;

		private final LectureListItem lecture;

		AsyncSectionContinueTask(FragmentActivity activity, LecturesFreeFragment fragment, LectureListItem item) {
			super(item, false, true);
			refActivity = new WeakReference<>(activity);
			refFragment = new WeakReference<>(fragment);
			lecture = item;
		}

		@Override
		public void onPostCall(Boolean rr) {
			final FragmentActivity activity = refActivity.get();
			final LecturesFreeFragment fragment = refFragment.get();

			if(activity != null) {
				// With a successful call that returned sections, the first one is used; otherwise,
				// for example when rr is false, it falls back to the last viewed section stored
				// for that user and course.
				SectionListItem item = (rr && secItems.size() > 0) ? secItems.item(0) :
						P.sectionList(lecture.userId, lecture.CrsCode).getLastViewedSection(lecture);

				if(item != null) {
					// status 7: section is downloaded and can be played offline
					if(item.downloadStatus == 7)
						new PlayOfflineTask(activity, lecture, item).download();
					else if(fragment != null)
						new PlayStreamTask(activity, fragment, lecture, item).stream();
				} else {
					DialogUtils.showAlertDialog(activity,
							R.string.lectures_recent_not_available);
				}
			}

			if(fragment != null)
				fragment.mAsyncContinueTask = null;

			super.onPostCall(rr);
		}
	}

	/**
	 * Starts a download when no task exists, or when forced and the old task has stopped; a
	 * non-forced call with a task present just redraws lecList with a brief spinner, and a forced
	 * call during a running task does nothing.
	 */
	public void refresh(boolean forceUpdate) {
		if (mAsyncLecturesTask == null || (forceUpdate && !mAsyncLecturesTask.isRunning())) {
			mAsyncLecturesTask = new AsyncCrsFreeDownloader(this, forceUpdate);
			mAsyncLecturesTask.execute();
		} else {
			if (!forceUpdate) {
				setRefreshing(true);
				refreshComplete(lecList);
				setRefreshing(false);
			}
		}
	}

	/**
	 * Passing lecList itself, as refresh(false) does, makes equals true and skips the copy;
	 * without this check clear() would empty the source before addAll reads it.
	 */
	public void refreshComplete(List<LectureListItem> items) {
		// 전체 항목이 변경된 경우 다시 대입
		if (!items.equals(lecList)) {
			lecList.clear();
			lecList.addAll(items);
		}

		// Without an adapter only lecList is updated, and a view created later picks it up.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
			adapter.initFilters(mFilter);
			setFilter();
		}
	}

	@Override
	public void setRefreshing(boolean refreshing) {
		if(swipeRefreshLayout != null)
			swipeRefreshLayout.setRefreshing(refreshing);
	}

	@Override
	public void onLeftButtonClicked(int position, LectureListItem item) {
		// A previous resume task is cancelled before a new one starts, so two playbacks cannot be
		// launched from quick taps.
		BaseTask.safeCancel(mAsyncContinueTask);
		mAsyncContinueTask = null;

		FragmentActivity act = getActivity();
		if(act != null) {
			mAsyncContinueTask = new AsyncSectionContinueTask(act, this, item);
			mAsyncContinueTask.execute();
		}
	}

	@Override
	public void onRightButtonClicked(int position, LectureListItem item) {
		Context ctx = getContext();
		if(ctx != null) {
			// Opening showPQnA requires the network; offline the user gets a toast instead.
			if(App.hasNetwork())
				AdvBrowserActivity.showPQnA(ctx, item);
			else
				ToastUtils.showToast(ctx, R.string.msg_network_needed_to_proceed);
		}
	}

	@Override
	public void onDefaultClicked(int position, LectureListItem item) {
		Context ctx = getContext();
		if(ctx != null)
			SectionsActivity.show(ctx, item);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		setCallback(context);
		backPressDelegate.addBackPressListener(this); // DON'T MISS IT
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs setCallback again with getContext(), which is the same host that onAttach received.
		setCallback(getContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume either starts the first download or redraws the current list.
		refresh(false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The listener must be removed before setCallback(null) clears the delegate, or this call
		// would have no delegate to use.
		backPressDelegate.removeBackPressListener(this); // DON'T MISS IT
		setCallback(null);
	}

	@Override
	public boolean onBackPressed() {
		// Returns true when back was consumed: safeCancel reported cancelling the task, or a
		// visible spinner was stopped.
		boolean rr;
		rr = BaseTask.safeCancel(mAsyncLecturesTask);
		mAsyncLecturesTask = null;

		if(swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
			rr = true;
		}

		return (rr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lectures_free_fragment, container, false);

		// A new adapter is built over the same lecList on every view creation, so items survive
		// view destruction.
		adapter = new LectureListFreeAdapter(lecList);
		adapter.setCallback(this);

		filterLayout = view.findViewById(R.id.filter_layout);
		ViewDimension.setHeight(filterLayout, 120.0F);

		groupsButton = (LectureFilterButton) filterLayout.findViewById(R.id.groups);
		groupsButton.setOnClickListener(dialogFilterClick);
		subjectsButton = (LectureFilterButton) filterLayout.findViewById(R.id.subjects);
		subjectsButton.setOnClickListener(dialogFilterClick);
		professorsButton = (LectureFilterButton) filterLayout.findViewById(R.id.professors);
		professorsButton.setOnClickListener(dialogFilterClick);
		categoriesButton = (LectureFilterButton) filterLayout.findViewById(R.id.categories);
		categoriesButton.setOnClickListener(dialogFilterClick);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		// The spinner starts on; onResume's refresh then either stops it or leaves it running
		// until the download finishes.
		swipeRefreshLayout.setRefreshing(true);
		// A pull always forces a new download.
		swipeRefreshLayout.setOnRefreshListener(() -> refresh(true));

		emptyView = (TextView) view.findViewById(android.R.id.empty);
		EmptyRecyclerView listView = (EmptyRecyclerView) swipeRefreshLayout.findViewById(android.R.id.list);
		// The empty view's text is chosen later in setFilter according to network state.
		listView.setEmptyView(emptyView);

		listView.setAdapter(adapter);

		return (view);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the callback stops rows of the old view from calling into the fragment.
		adapter.setCallback(null);

		// setRefreshing and setFilter null-check these references, so tasks that finish after this
		// point do not touch dead views.
		swipeRefreshLayout = null;
		emptyView = null;

		groupsButton = null;
		subjectsButton = null;
		professorsButton = null;
		categoriesButton = null;
	}

	/**
	 * Loads the stored filter for the current user, key 0 and tabMode; the download task calls
	 * this before each refreshComplete.
	 */
	void initMainFilters() {
		mFilter = LectureFilter.getInstance(App.auth().getUserID(),
				0, tabMode);
	}

	protected Runnable asyncSetFilter;
	private void setFilter() {
		if(mFilter == null)
			return;

		// The filter is checked against the values the adapter offers before it is applied and
		// saved, and the button labels then show the checked values.
		adapter.validateFilter(mFilter);
		adapter.setMainFilter();
		mFilter.save(App.auth().getUserID(),
				0, tabMode);

		if(groupsButton != null && subjectsButton != null &&
				professorsButton != null && categoriesButton != null) {
			groupsButton.setText(mFilter.getGroup());
			subjectsButton.setText(mFilter.getSubject());
			professorsButton.setText(mFilter.getProfessor());
			categoriesButton.setText(mFilter.getCategory());
		}

		adapter.notifyDataSetChanged();
		// An empty list shows a different message online and offline.
		if(adapter.getItemCount() <= 0 && emptyView != null) {
			if(App.hasNetwork())
				emptyView.setText(R.string.lectures_not_available);
			else
				emptyView.setText(R.string.msg_running_in_offline_mode);
		}
	}

	/**
	 * Listener shared by all four filter buttons, which dispatches on the clicked view's ID.
	 */
	private final View.OnClickListener dialogFilterClick = new View.OnClickListener() {

		final MyListDialog.MyListDialogListener filterGroupListener =
				new MyListDialog.MyListDialogListener() {
					public void onItemClicked(MyListDialog dialog, int position) {
						String filter = dialog.getItem(position);
						mFilter.setGroup(filter);
						// The label is updated now, while the actual filtering is posted to run
						// after this click returns.
						groupsButton.post(asyncSetFilter);
						groupsButton.setText(mFilter.getGroup());
						dialog.dismiss();
					}
				};

		final MyListDialog.MyListDialogListener filterSubjectListener =
				new MyListDialog.MyListDialogListener() {
					public void onItemClicked(MyListDialog dialog, int position) {
						String filter = dialog.getItem(position);
						mFilter.setSubject(filter);
						subjectsButton.post(asyncSetFilter);
						subjectsButton.setText(mFilter.getSubject());
						dialog.dismiss();
					}
				};

		final MyListDialog.MyListDialogListener filterProfessorListener =
				new MyListDialog.MyListDialogListener() {
					public void onItemClicked(MyListDialog dialog, int position) {
						String filter = dialog.getItem(position);
						mFilter.setProfessor(filter);
						professorsButton.post(asyncSetFilter);
						professorsButton.setText(mFilter.getProfessor());
						dialog.dismiss();
					}
				};

		final MyListDialog.MyListDialogListener filterCategoryListener =
				new MyListDialog.MyListDialogListener() {
					public void onItemClicked(MyListDialog dialog, int position) {
						String filter = dialog.getItem(position);
						mFilter.setCategory(filter);
						categoriesButton.post(asyncSetFilter);
						categoriesButton.setText(mFilter.getCategory());
						dialog.dismiss();
					}
				};

		@SuppressWarnings("SuspiciousMethodCalls")
		@Override
		public void onClick(View view) {
			// Does nothing until an activity and a loaded filter both exist.
			FragmentActivity act = getActivity();
			if(act == null || mFilter == null)
				return;

			List<String> currentFilters;
			MyListDialog dialog = new MyListDialog(act);
			dialog.setCanceledOnTouchOutside(true);

			int idx;
			int rid = view.getId();
			switch(rid) {
				case R.id.groups:
					dialog.setTitle("직군");
					dialog.setTag(1);
					currentFilters = adapter.getGroupFilters();
					// A dialog is shown only when there are options; indexOf returns -1 when the
					// current value is not among them.
					if (currentFilters.size() <= 0) return;
					idx = currentFilters.indexOf(mFilter.getGroup());
					dialog.setSingleChoiceItems(currentFilters.toArray(new String[currentFilters.size()]),
							idx, filterGroupListener);
					break;
				case R.id.subjects:
					dialog.setTitle("과목");
					dialog.setTag(1);
					currentFilters = adapter.getSubjectFilters();
					if (currentFilters.size() <= 0) return;
					idx = currentFilters.indexOf(mFilter.getSubject());
					dialog.setSingleChoiceItems(currentFilters.toArray(new String[currentFilters.size()]),
							idx, filterSubjectListener);
					break;
				case R.id.professors:
					dialog.setTitle("교수");
					dialog.setTag(2);
					currentFilters = adapter.getProfessorFilters();
					if (currentFilters.size() <= 0) return;
					idx = currentFilters.indexOf(mFilter.getProfessor());
					dialog.setSingleChoiceItems(currentFilters.toArray(new String[currentFilters.size()]),
							idx, filterProfessorListener);
					break;
				case R.id.categories:
					dialog.setTitle("강의유형");
					dialog.setTag(3);
					currentFilters = adapter.getCategoryFilters();
					if (currentFilters.size() <= 0) return;
					idx = currentFilters.indexOf(mFilter.getCategory());
					dialog.setSingleChoiceItems(currentFilters.toArray(new String[currentFilters.size()]),
							idx, filterCategoryListener);
					break;
				default:
					return;
			}
			dialog.show();
		}
	};

	/**
	 * A null context clears the delegate; otherwise the cast throws ClassCastException if the host
	 * does not implement IBackPressDelegate.
	 */
	private void setCallback(Context context) {
		if(context == null)
			backPressDelegate = null;
		else
			backPressDelegate = (IBackPressDelegate) context;
	}
}
