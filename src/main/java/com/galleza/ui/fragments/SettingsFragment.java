/*
 * Shows the app's settings as a RecyclerView list and turns each tapped row into a dialog, an
 * external intent or a background task. onItemSelected dispatches on the row id, and showDialog
 * builds the dialogs. Their handlers write the choice to the P preference stores, put the new text
 * on the row through setDescription and notify the adapter. refreshAdapter fills every row
 * description from the stored preferences, and setMode calls it whenever the mode changes,
 * including on each onStart. Network and deletion jobs run as nested static tasks that reach the
 * fragment through weak references and null the fragment field that tracks them when they finish,
 * so a second tap while one runs starts nothing.
 */
package com.galleza.ui.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.App;
import com.galleza.BuildConfig;
import com.galleza.R;
import com.galleza.data.SettingsItem;
import com.galleza.net.UrlHelper;
import com.galleza.net.downloaders.PartialContentDeleter;
import com.galleza.storage.pref.P;
import com.galleza.tasks.NetTextTask;
import com.galleza.ui.QnaListActivity;
import com.galleza.ui.WebBrowserActivity;
import com.galleza.ui.adapters.DividerItemDecoration;
import com.galleza.ui.adapters.SettingsAdapter;
import com.galleza.ui.dialogs.MyListDialog;
import com.galleza.ui.dialogs.NumberPickerDialog;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.IntentUtils;
import com.galleza.utils.ResUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.utils.XmlUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

import timber.log.Timber;

/**
 * Receives row taps from SettingsAdapter through the Callback interface, which onCreate registers.
 */
@SuppressWarnings("ConstantConditions")
public class SettingsFragment extends Fragment implements SettingsAdapter.Callback {

	/**
	 * Private codes for showDialog with no meaning beyond being distinct; only
	 * DIALOG_FILE_LOCATION_EXEC goes to the two-argument overload, all others to the one-argument
	 * overload.
	 */
	private static final int DIALOG_FILE_LOCATION_EXEC = 2;
	private static final int DIALOG_FILE_LOCATION = 3;
	private static final int DIALOG_NETWORK_SETTINGS_WARN = 4;
	private static final int DIALOG_NETWORK_SETTINGS = 5;
	private static final int DIALOG_ORIENTATION_LOCK = 6;
    private static final int DIALOG_LECTURE_SEARCH_NUMBER_PICKER = 7;
    private static final int DIALOG_BACKGROUND_PLAYBACK = 8;
    private static final int DIALOG_VIDEO_DEFINITION = 9;
    private static final int DIALOG_PLAYER_HW_ACCELERATION = 10;
	private static final int DIALOG_THEME = 11;
	private static final int DIALOG_SERVER_SETTINGS = 12;

	/**
	 * Bundle keys; ARG_MODE has the same value as the literal key that newInstance writes.
	 */
	static final String ARG_POSITION = "position";
	static final String ARG_MODE = "mode";

	SettingsAdapter mAdapter;

	/**
	 * -1 when no position was passed in arguments or saved state.
	 */
	int mCurrentPosition = -1;
	/**
	 * Starts at 0 but onCreate replaces it with the adapter's own mode.
	 */
	int mCurrentMode = 0;

	/**
	 * Non-null while an update check is in flight; the task nulls it when it finishes or is
	 * cancelled, and onItemSelected starts a new check only while it is null.
	 */
	private AsyncUpdateCheck requests = null;
	/**
	 * Same guard as requests, for the previous-version lookup.
	 */
	private AsyncPreviousVersionDownloader apkDownloader = null;

	/**
	 * Sets tab mode ({@link #mCurrentMode}) and refreshes view
	 * titles according changed mode.
	 */
	public void setMode(int tabMode) {
		mCurrentMode = tabMode;
		// The adapter switches mode before refreshAdapter runs, so the descriptions are written
		// after the switch.
		mAdapter.setMode(mCurrentMode);
		refreshAdapter();
		// getActivity is null while the fragment is detached; the title string comes from the
		// resource id the adapter gives for its current mode.
		Activity activity = getActivity();
		if (activity != null) {
			int id = mAdapter.getTitle();
			activity.setTitle(activity.getString(id));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// App.debuggable also decides, in refreshAdapter, whether the build stamp and push token
		// rows get descriptions.
		mAdapter = new SettingsAdapter(App.debuggable);
		mAdapter.setCallback(this);
		mCurrentMode = mAdapter.getMode();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Values restored here are overwritten in onStart whenever arguments exist, so saved state
		// only survives for a fragment created without arguments.
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
			// Bundle.getInt returns 0 when the key is missing.
			mCurrentMode = savedInstanceState.getInt(ARG_MODE);
		}

		View vw = inflater.inflate(R.layout.settings_fragment, container, false);

		// The inflated layout must hold a RecyclerView with the id android.R.id.list.
		RecyclerView list = vw.findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		list.addItemDecoration(new DividerItemDecoration(
                getContext(),
                R.drawable.section_list_divider));

		return vw;
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle args = getArguments();
		if(args != null) {
			// During startup, check if arguments are passed to us
			mCurrentPosition = args.getInt(ARG_POSITION, -1);
			mCurrentMode = args.getInt(ARG_MODE, mAdapter.getMode());
		}
		// Runs on every start, so preferences changed elsewhere, or lost by activity recreation
		// after a theme change, are shown again.
		setMode(mCurrentMode);
	}

	@Override
	public void onItemSelected(int position, SettingsItem<?> item) {
		FragmentActivity activity;
		// Row ids are the same ids that setDescription and getTitle use; an id with no case here,
		// such as 16 or 20, does nothing when tapped.
		switch (item.id) {
			case 0: // network
				showDialog(DIALOG_NETWORK_SETTINGS);
				break;

			case 17: // orientation
				showDialog(DIALOG_ORIENTATION_LOCK);
				break;

			case 15: // files location
				showDialog(DIALOG_FILE_LOCATION);
				break;

			case 18: // theme
				showDialog(DIALOG_THEME);
				break;

			case 9:
				// Check for update if new version is available in markt
				if (requests == null) {
					requests = new AsyncUpdateCheck(getActivity(), this);
					requests.doCheck();
				}
				break;
			case 1: // share with a friend
				activity = getActivity();
				if (activity == null) {
					// Returning leaves the switch, so nothing happens without an attached
					// activity.
					return;
				}
				informationFriend(getStoreUrl(activity));
				break;
			case 2: // store page
				activity = getActivity();
				if (activity == null) {
					return;
				}
				openExternalBrowser(getStoreUrl(activity));
				break;
			case 11:
				WebBrowserActivity.showEULA(getActivity());
				break;
			case 12:
				WebBrowserActivity.showTermsAndConditions(getActivity());
				break;
			case 13:
				WebBrowserActivity.showPrivacyPolicy(getActivity());
				break;
			case 3:
				callCustomerCenter();
				break;
			case 4:
				QnaListActivity.show(getActivity());
				break;
			case 14: // empty cache
				executePartialContentDeleter();
				break;
			case 10: // previous version
				if (apkDownloader == null) {
					apkDownloader = new AsyncPreviousVersionDownloader(this);
					apkDownloader.download();
				}
				break;
            case 5: // skip duration
                showDialog(DIALOG_LECTURE_SEARCH_NUMBER_PICKER);
                break;
            case 7:
                showDialog(DIALOG_VIDEO_DEFINITION);
                break;
            case 6:
                showDialog(DIALOG_BACKGROUND_PLAYBACK);
                break;
			case 8:
				showDialog(DIALOG_PLAYER_HW_ACCELERATION);
				break;
			case 19:
				showDialog(DIALOG_SERVER_SETTINGS);
				break;
			case 21: // copy push token
				activity = getActivity();

				if (activity == null) {
					return;
				}
				// Copies the stored push token to the clipboard under a fixed label; no
				// confirmation is shown.
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

				ClipData clip = ClipData.newPlainText("Push Label",
                        P.notifications().getUserToken());
				clipboard.setPrimaryClip(clip);
				break;
		}
	}

	/**
	 * Handles only the confirmation step after a file location is picked; args must carry the
	 * index under "FilesLocationOption", as the DIALOG_FILE_LOCATION handler puts it.
	 */
	void showDialog(int DialogId, Bundle args) {
		if (DialogId == DIALOG_FILE_LOCATION_EXEC) {
		    int selected = args.getInt("FilesLocationOption");
		    // On OK the full deletion runs with the chosen index; the index is saved only in
		    // AsyncAllContentDeleter.onPostCall, after the deletion finishes.
		    DialogUtils.initOkCancelDialog(getActivity(),
                    getString(R.string.msg_offline_content_clear_confirm),
                    v -> executeAllContentDeleter(selected), true).show();
        }
    }

	void showDialog(int DialogId) {
		MyListDialog dlgListView;
		switch (DialogId) {
			case DIALOG_NETWORK_SETTINGS:
				dlgListView = new MyListDialog(getActivity());
				dlgListView.setTitle(getTitle(0));
				// Index 0 means enabled and 1 disabled, the same mapping getSelectedNetworkOption
				// uses; for example picking 0 stores true, updates row 0 and then shows the data
				// warning.
				dlgListView.setSingleChoiceItems(SettingsItem.enableDisableOptions,
						getSelectedNetworkOption(),
						(dialog, which) -> {
                            boolean enableData = which == 0;
                            P.settings().putDataEnabled(enableData);
                            setDescription(0, SettingsItem.enableDisableOptions[which]);
                            mAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                            if (enableData)
                                showDialog(DIALOG_NETWORK_SETTINGS_WARN);

                        });
				dlgListView.show();
				break;
			case DIALOG_NETWORK_SETTINGS_WARN:
				// The warning passes a null action, so it only informs and changes no setting.
				DialogUtils.initOkCancelDialog(
						getActivity(),
						getString(R.string.msg_data_warning),
						null,
						false
				).show();
				break;
			case DIALOG_FILE_LOCATION:
				dlgListView = new MyListDialog(getActivity());
				dlgListView.setTitle(getTitle(15));
				// The initial 0 is replaced by setItemChecked with the stored index below; picking
				// an item saves nothing itself but hands the index to the confirmation dialog in a
				// Bundle.
				dlgListView.setSingleChoiceItems(SettingsItem.filesLocationOptions,
						0,
						(dialog, which) -> {
                            Bundle b = new Bundle();
                            b.putInt("FilesLocationOption", which);
                            dialog.dismiss();
                            showDialog(DIALOG_FILE_LOCATION_EXEC, b);
                        });
				dlgListView.setItemChecked(getFilesLocationIndex(), true);
				dlgListView.show();
				break;
			case DIALOG_THEME:
				dlgListView = new MyListDialog(getActivity());
				dlgListView.setTitle(getTitle(18));
				dlgListView.setSingleChoiceItems(SettingsItem.themeOptions,
						P.settings().getTheme(),
						(dialog, which) -> {
                            // Picking the current theme only closes the dialog; a different one is
                            // saved and applied, then the activity is recreated so its views pick
                            // up the new theme.
                            if (P.settings().getTheme() != which) {
                                P.settings().putTheme(which);
                                setDescription(18, SettingsItem.themeOptions[which]);
                                mAdapter.notifyDataSetChanged();
                                ThemeUtils.updateTheme();
                                Activity act = getActivity();
                                if (act != null) {
                                    act.recreate();
                                }
                            }
                            dialog.dismiss();
                        });
				dlgListView.show();
				break;
			case DIALOG_ORIENTATION_LOCK:
				dlgListView = new MyListDialog(getActivity());
				dlgListView.setTitle(getTitle(17));
				dlgListView.setSingleChoiceItems(SettingsItem.orientationOptions,
						P.settings().getOrientationLockIndex(),
						(dialog, which) -> {
                            P.settings().putOrientationLock(which);
                            setDescription(17,
                                    SettingsItem.orientationOptions[which]);
                            mAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                            // Applies the new lock to the host activity at once instead of waiting
                            // for the next start.
                            WindowUtils.setRequestedOrientationSettings(getActivity());
                        });
				dlgListView.show();
				break;
            case DIALOG_LECTURE_SEARCH_NUMBER_PICKER:
                NumberPickerDialog dlgPicker = new NumberPickerDialog(getActivity(), 10, 120, 5);
                dlgPicker.setTitle("탐색 이동 시간(초)");
                dlgPicker.setOkButtonListener(picker -> {
                    int value = picker.getValue();
                    // The description is read back from the store after the put, so the row shows
                    // what was stored; for example 30 becomes "30 (초)".
                    P.player().putSkipDuration(value);
                    setDescription(5,
                            String.format(Locale.KOREAN, "%d (초)", P.player().getSkipDuration()));
                    mAdapter.notifyDataSetChanged();
                    Timber.d("NumberPicker: Number selected: %d", value);
                });
                // Pre-selects the stored duration before showing.
                dlgPicker.setValue(P.player().getSkipDuration());
                dlgPicker.show();
                break;
			case DIALOG_BACKGROUND_PLAYBACK:
                dlgListView = new MyListDialog(getActivity());
                dlgListView.setTitle(getTitle(6));
                // The chosen index is stored as is, unlike the network dialog, which converts it
                // to a boolean.
                dlgListView.setSingleChoiceItems(SettingsItem.enableDisableOptions,
                        P.player().getBackgroundPlayback(),
                        (dialog, which) -> {
                            P.player().putBackgroundPlayback(which);
                            setDescription(6,
                                    SettingsItem.enableDisableOptions[which]);
                            mAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        });
                dlgListView.show();
                break;
            case DIALOG_VIDEO_DEFINITION:
                dlgListView = new MyListDialog(getActivity());
                dlgListView.setTitle(getTitle(7));
                dlgListView.setSingleChoiceItems(SettingsItem.videoDefinition,
                        0,
                        (dialog, which) -> {
                            // Indices outside videoDefinition leave the dialog open and store
                            // nothing.
                            if (which < SettingsItem.videoDefinition.length) {
                                int value = which;
                                P.player().putVideoDefinition(value);
                                setDescription(7,
                                        SettingsItem.videoDefinition[value]);
                                mAdapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });
				// Checks the stored definition index, replacing the initial 0 passed above.
				dlgListView.setItemChecked(P.player().getVideoDefinition(), true);
				dlgListView.show(R.string.video_def_desc);
                break;
			case DIALOG_PLAYER_HW_ACCELERATION:
				dlgListView = new MyListDialog(getActivity());
				dlgListView.setTitle(getTitle(8));
				dlgListView.setSingleChoiceItems(SettingsItem.hwAccelerationOptions,
						P.player().getDecoderMode(),
						(dialog, which) -> {
							P.player().putDecoderMode(which);
							setDescription(8,
									SettingsItem.hwAccelerationOptions[which]);
							mAdapter.notifyDataSetChanged();
							dialog.dismiss();
						});
				dlgListView.show();
				break;
			case DIALOG_SERVER_SETTINGS:
				dlgListView = new MyListDialog(getActivity());
				// Uses a literal title instead of the row title from getTitle.
				dlgListView.setTitle("Select Server");
				dlgListView.setSingleChoiceItems(SettingsItem.networkServersUrls,
						0,
						(dialog, which) -> {
							// Stores the URL text itself; getSelectedServerUrl maps it back to an
							// index when the dialog opens again.
							String url = SettingsItem.networkServersUrls[which];
							P.settings().putServerURL(url);
							setDescription(19, url);
							mAdapter.notifyDataSetChanged();
							dialog.dismiss();
						});
				dlgListView.setItemChecked(getSelectedServerUrl(), true);
				dlgListView.show();
				break;
		}
	}

    /**
     * Each stored index is used directly as an array index, so stored values must lie within the
     * matching option array or this throws ArrayIndexOutOfBoundsException.
     */
    public void refreshAdapter() {
    	// Rows 9 and 10 get fixed texts instead of stored values.
    	setDescription(9, "최신 버전을 확인하고 설치할 수 있습니다.");
		setDescription(17, SettingsItem.orientationOptions[P.settings().getOrientationLockIndex()]);
		setDescription(15, SettingsItem.filesLocationOptions[getFilesLocationIndex()]);
		setDescription(18, SettingsItem.themeOptions[P.settings().getTheme()]);
		setDescription(0, SettingsItem.enableDisableOptions[getSelectedNetworkOption()]);
		setDescription(5, String.format(Locale.KOREAN, "%d (초)", P.player().getSkipDuration()));
		setDescription(8, SettingsItem.hwAccelerationOptions[P.player().getDecoderMode()]);
		setDescription(6, SettingsItem.enableDisableOptions[P.player().getBackgroundPlayback()]);
        setDescription(7, SettingsItem.videoDefinition[P.player().getVideoDefinition()]);
        setDescription(10, "최근 업데이트 이전의 파일을 다운로드 할 수 있습니다");
		setDescription(19, P.settings().getServerURL());
		// Build stamp and push token rows are filled only in debuggable builds; setDescription
		// ignores ids the adapter does not hold.
		if (App.debuggable) {
			setDescription(20, getBuildStamp());
			setDescription(21,
                    P.notifications().getUserToken());
		}
        // One notify after all descriptions are set redraws the whole list.
        mAdapter.notifyDataSetChanged();
    }

	/**
	 * Static, with weak references, so a pending network call does not hold the fragment or
	 * activity in memory.
	 */
	private static class AsyncUpdateCheck extends NetTextTask {
		private final WeakReference<SettingsFragment> refFragment;
		private final WeakReference<FragmentActivity> refActivity;

		AsyncUpdateCheck(FragmentActivity activity, SettingsFragment frag) {
			refActivity = new WeakReference<>(activity);
			refFragment = new WeakReference<>(frag);
			// requestUrl is the field NetTextTask requests when execute runs.
			requestUrl = UrlHelper.getVersionUrl();
		}

		final void doCheck() {
			execute();
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			SettingsFragment frag = refFragment.get();
			if (frag != null) {
				frag.requests = null;
			}
		}

		@Override
		public void onPreCall() {
			super.onPreCall();
			// A task cancelled before the call shows no progress.
			if (isCancelled()) {
				return;
			}
			showProgress();
		}

		@SuppressWarnings("all")
		@Override
		public void onPostCall(StringBuilder result) {
			dismissProgress();
			Timber.v("Response Update check XML Data : %s",result);
			FragmentActivity activity = refActivity.get();
			if (activity == null) {
				return;
			}
			// A null body, or one containing "Error" after its first character, is reported as a
			// communication failure with the code "C100".
			if (result == null || result.indexOf("Error", 0) > 0) {
				// Communication error
				DialogUtils.showAlertDialog(activity,
						ResUtils.getString(R.string.msg_network_disconnect_format, "C100"));

			} else {
				// Line breaks and surrounding whitespace are stripped before the text of the
				// "code" element is read.
				String stringForXml = result.toString();
				stringForXml = stringForXml.replaceAll("\r\n", "");
				stringForXml = stringForXml.trim();
				String parsedResult = XmlUtils.OneItemXMLParser(stringForXml, "code");

				PackageManager pkgManager = activity.getPackageManager();
				try {
					// A null or non-numeric code throws here and falls to the catch, which reports
					// no update; for example a code of 120 against an installed versionCode of 118
					// offers the update, while 118 reports none.
					int version_new  = Integer.parseInt(parsedResult);
					PackageInfo pInfo = pkgManager.getPackageInfo(activity.getPackageName(), 0);

					boolean isNewerVersion = version_new> pInfo.versionCode;

					if(isNewerVersion == true) {
						DialogUtils.safeShow(activity, DialogUtils.initYesNoDialog(
								activity,
								activity.getString(R.string.msg_update_available),
								view -> {
									// The store link is formatted with the running package name.
									String url = activity.getString(R.string.link_store, activity.getPackageName());
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									IntentUtils.safeLaunchActivity(activity, intent);
								}
						));

					} else {
						DialogUtils.showAlertDialog(activity, activity.getString(R.string.msg_update_not_available));
					}
				} catch (Exception e) {
					Timber.e(e);
					DialogUtils.showAlertDialog(activity, activity.getString(R.string.msg_update_not_available));
				}
			}
			// Reached after both outcomes, so a finished check frees the guard for the next tap.
			SettingsFragment frag = refFragment.get();
			if (frag != null) {
				frag.requests = null;
			}
		}

		private void dismissProgress() {
		}

		private void showProgress() {
		}

	}

	/**
	 * Expects a plain-text body holding a URL, which it opens in a browser.
	 */
	private static class AsyncPreviousVersionDownloader extends NetTextTask {
		private final WeakReference<SettingsFragment> refFragment;

		AsyncPreviousVersionDownloader(SettingsFragment frag) {
			refFragment = new WeakReference<>(frag);
			requestUrl = UrlHelper.getPreviousVersionUrl();
		}

		/**
		 * Skips the request once the fragment has been collected.
		 */
		public final void download() {
			SettingsFragment frag = refFragment.get();
			if (frag != null) {
				execute();
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			SettingsFragment fragment = refFragment.get();
			if (fragment != null) {
				fragment.apkDownloader = null;
			}
		}

		@Override
		public void onPreCall() {
			super.onPreCall();
			if (isCancelled()) return;
			shoProgress();
		}

		@Override
		public void onPostCall(StringBuilder result) {
			// The guard is cleared before the result is checked, so a null body still allows
			// another attempt.
			super.onPostCall(result);
			dismissProgress();
			SettingsFragment frag = refFragment.get();
			if (frag != null) {
				frag.apkDownloader = null;
				Timber.v("Response Update check XML Data : %s", result);

				if (result == null) {
					return;
				}

				// A non-blank body is trimmed and opened with the application context from
				// App.i(); a blank one gets an alert instead.
				if (!StringUtils.isNullOrWhitespace(result.toString())) {
					String URL = result.toString().trim();
					IntentUtils.launchWeb(App.i(), Uri.parse(URL));
				} else {
					DialogUtils.showAlertDialog(frag.getActivity(),
							R.string.msg_no_previous_version_available);
				}
			}
		}

		private void dismissProgress() {
		}

		private void shoProgress() {
		}
	}

	/**
	 * Differs from AsyncAllContentDeleter in passing false to PartialContentDeleter and in only
	 * confirming afterwards.
	 */
	private static class AsyncPartialContentDeleter extends PartialContentDeleter {
        private final WeakReference<SettingsFragment> refFragment;

		AsyncPartialContentDeleter(Context appContext, SettingsFragment frag) {
		    super(appContext, false);
		    refFragment = new WeakReference<>(frag);
		}

		@Override
		public void onPostCall(Boolean result) {
            SettingsFragment frag = refFragment.get();
            if (frag != null) {
                // Clears the guard first, then tells the user the cache was cleared.
                frag.partialContentDeleter = null;
                DialogUtils.showAlertDialog(frag.getActivity(), R.string.msg_cache_cleared);
            }
            super.onPostCall(result);
		}
	}

	/**
	 * Passes true to PartialContentDeleter and commits the chosen file location only after
	 * deletion, so the location setting changes only once the old content is gone.
	 */
	private static class AsyncAllContentDeleter extends PartialContentDeleter {
		private final WeakReference<SettingsFragment> refFragment;
		/**
		 * Index into SettingsItem.filesLocationOptions, chosen in the file location dialog.
		 */
		final int fileLocationOption;

        AsyncAllContentDeleter(Context appContext, SettingsFragment frag, int option) {
            super(appContext, true);
			refFragment = new WeakReference<>(frag);
			fileLocationOption = option;
        }

        @Override
		public void onPostCall(Boolean result) {
			SettingsFragment frag = refFragment.get();
			if (frag != null) {
				frag.allContentDeleter = null;
                P.settings().putFilesLocationIndex(fileLocationOption);
                frag.setDescription(15,
						SettingsItem.filesLocationOptions[fileLocationOption]);
				frag.mAdapter.notifyDataSetChanged();
                // The new location takes effect only after a restart, so the user is told so.
                DialogUtils.showAlertDialog(frag.getActivity(),
						R.string.msg_need_restart_to_take_effect);
            }
            super.onPostCall(result);
		}
	}

	/**
	 * Each deleter field is non-null while its task runs and is nulled in that task's onPostCall.
	 */
	private AsyncAllContentDeleter allContentDeleter;
	private AsyncPartialContentDeleter partialContentDeleter;

	/**
	 * Ids missing from the adapter's current list are ignored.
	 */
	void setDescription(int id, String value) {
		SettingsItem item = mAdapter.getItemById(id);
		if (item != null) {
			item.description = value;
		}
	}

	/**
	 * Returns an empty title when the id is not in the current list.
	 */
	String getTitle(int id) {
		SettingsItem item = mAdapter.getItemById(id);
		return item != null ? item.title : "";
	}

	/**
	 * Linear search over the server list; a stored URL not in the list falls back to index 0.
	 */
	int getSelectedServerUrl() {
		String value = P.settings().getServerURL();
		for (int i = 0; i<SettingsItem.networkServersUrls.length; i++) {
			if (value.equals(SettingsItem.networkServersUrls[i])) {
				return i;
			}
		}
		return 0;
	}

	int getSelectedNetworkOption() {
		// true maps to 0 and false to 1, matching SettingsItem.enableDisableOptions as the network
		// dialog uses it.
		return P.settings().getDataEnabled()? 0 : 1;
	}

	int getFilesLocationIndex() {
		return P.settings().getFilesLocationIndex();
	}

    /**
     * Only the mode goes into the arguments; onStart reads it under ARG_MODE.
     */
    public static SettingsFragment newInstance(int mode) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ignored while a deletion runs; the activity is passed as the task's Context.
     */
    private void executeAllContentDeleter(int option) {
		if (allContentDeleter == null) {
            allContentDeleter = new AsyncAllContentDeleter(getActivity(), this, option);
            allContentDeleter.execute();
        }
	}

	/**
	 * Same single-run guard as executeAllContentDeleter, for the cache-only deletion.
	 */
	private void executePartialContentDeleter() {
		if (partialContentDeleter == null) {
            partialContentDeleter = new AsyncPartialContentDeleter(getActivity(), this);
            partialContentDeleter.execute();
        }
	}

	private void informationFriend(String link) {
		Activity activity = getActivity();
		if (activity != null) {
			String subject = ResUtils.getString(R.string.share_title);
			String message = ResUtils.getString(R.string.share_message);
			// Replaces the "(LINK)" token in the share text with the store link before showing the
			// chooser.
			message = message.replace("(LINK)", link);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			activity.startActivity(Intent.createChooser(intent, subject));
		}
	}

	private String getStoreUrl(Activity activity) {
		String url;
		// An app name containing this marker picks the beta link; both links use a fixed package
		// id, not the running package name as the update check does.
		if (activity.getString(R.string.app_name).contains("베타")) {
			url = activity.getString(R.string.link_beta, "com.galleza.mlearning3");
		} else {
			url = activity.getString(R.string.link_store, "com.galleza.mlearning3");
		}
		return url;
	}

	private void openExternalBrowser(String url) {
		Activity activity = getActivity();
		if (activity != null) {
			// Opens the URL in whatever app handles ACTION_VIEW for it.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	private void callCustomerCenter() {
		try {
			Activity activity = getActivity();
			if (activity != null) {
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(String.format("tel:%s", "02-0000-0000")));
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			// Any failure, such as a device with no dialer, is shown as a toast.
			ToastUtils.showToast(getActivity(), R.string.msg_no_phone_in_device);
		}
	}

	private String getBuildStamp() {
		// Formats BUILD_TIME with the default locale's date and time format; only debuggable
		// builds show it.
		return SimpleDateFormat.getInstance().format(BuildConfig.BUILD_TIME);
	}

}
