package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkItem;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BaseSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity
		extends AppCompatActivity
		implements BaseDialogListener,
		AuthorizationListener,
		IntentDataParserListener,
		BaseInterface,
		NetworkDefine,
		IntentDataDefine,
		MediaButtonIntentReceiver.HeadsetEventListener {
	// state values
	private boolean mPlaying;
	private boolean mPaused;
	private boolean mNetworkChangeAlert;
	private boolean isViewMiracastAlert;
	private boolean isViewCaptureAlert;
	private boolean mPlayCompleteDialog;

	private static ZonePlayerData data; // player data

	private ContentsDatabase2 cb;

	private boolean mUseMaxTime; // whether the furthest played position is tracked
	private long mMaxTime; // furthest played position (ms)
	private int mSeekTime; // seek time length (seconds)

	private long mStudyTime; // elapsed study time (seconds)

	private float mBaseTime; // played time (seconds), counted in 0.2 second steps
	private static int mStudyTimePeriod; // rate study timer period (seconds)
	private boolean mLastLMSSend; // final LMS data already sent

	private BookmarkSimpleList mBookmarkSimpleList; // to bookmark List data
	private BookmarkAdapter mBookmarkAdapter;

	private MediaPlayer player; // actual media player

	private PopupWindow mPwBookmark; // bookmark windows popup
	private PopupWindow mPwMoreMenu; // and windows menu popup

	// positional reference for pop-up windows
	private View mBookmarkList;
	private View mMore;

	private BaseSeekBar mSeekBar; // seekbar
	private StrokeTextView mTime; // time display text view
	private ImageView mPlayPause; // play/pause button

	private Timer timerTimes; // study time measurement
	private Timer mTimerRateTime;		// accumulates the played time
	private Timer mTimerRateStudyTime;	// runs every mStudyTimePeriod seconds
	private Timer timerLMS; // transmission timer LMS
	private Timer timerDRM; // transmission timer DRM

	private PlayerDialog dialog;

	// authorization manager
	private NetworkManager authMgr;

	private Handler mAsyncTaskHandler;	// posts UI updates to the main thread

	private final SingleChoiceDialogListener mDecoderSettingListener;
	private final EditTextDialogListener mSkipSettingListener;
	private final SingleChoiceDialogListener orientationSettingsListener;

	private class TimesTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs once a second, so mStudyTime counts whole seconds spent actually playing.
			if (mPlaying &&
					!mFinished &&
					!mPaused) mStudyTime += 1;

			if (mUseMaxTime &&
					!mFinished &&
					!mPaused) {
				// getCurrentPosition is in ms, so mMaxTime is kept in ms. Callers divide by 1000
				// where seconds are needed.
				final int currentPosition = player.getCurrentPosition();

				if (currentPosition > mMaxTime) {
					mMaxTime = currentPosition;

					// This runs on the Timer thread, so the seek bar is updated through the
					// main-thread handler.
					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() {
							mSeekBar.renewMaxTimeCur(currentPosition);
						}
					});
				}
			}
		}
	}
	
	// runs every 200 ms and adds 0.2 seconds of played time
	private class RateTimerTask extends TimerTask { 
		@Override
		public void run() {
			// Five 200 ms ticks add 1.0 to mBaseTime, so it approximates played seconds.
			if (mPlaying &&
                !mFinished &&
                !mPaused) mBaseTime += 0.2;
		}
	}
	
	// DRM timer
	private class DRMTimerTask extends TimerTask {
		@Override
		public void run() {
			if (data == null) return;
			// After the completion dialog is shown or playback has finished, no more DRM checks
			// are sent.
			if (mPlayCompleteDialog) return;
			if (mFinished) return;
			
			// The DRM check runs on the Timer thread, so the blocking httpGet does not hold up the
			// UI. A blank response is ignored. A body that is not JSON goes to the plain-text
			// parser instead.
			String url = makeDRMURL(data);

			NetworkManager manager = new NetworkManager(getApplicationContext());
			// http manager
			String response = manager.httpGet(url);
			JSONObject json = null;
			
			if (StringUtil.isNotBlank(response)) {
			    
			    try {
			        json = new JSONObject(response);
                } catch (JSONException e) {
                    parseDRMPlainResponse(response);
                    return;
                }
			    
				parseDRMResponse(json);
			}
		}
	}

	// play the timer for, media start
	private void startStudyTimer() {
		mPlaying = true;

		// begin only once
		if (timerTimes == null) {
			timerTimes = new Timer();
			timerTimes.schedule(
				new TimesTimerTask(), 
				1000, 
				1000);
		}
	}

	private void stopStudyTimer() {
		if (timerTimes != null) {
			timerTimes.cancel();
			timerTimes = null;
		}
	}
	
	private void startRateTimeTimer() {
		// Rate timing only runs when the period is at least 10 seconds. Any running timer is
		// cancelled first, so each call restarts the 200 ms ticks from now.
		if (mStudyTimePeriod > 9) {
			stopRateTimeTimer();
			
			if (mTimerRateTime == null) {
				mTimerRateTime = new Timer();
				mTimerRateTime.schedule(
					new RateTimerTask(), 
					0, 
					200);
			}
		}
	}
	
	private void stopRateTimeTimer() {
		if (mTimerRateTime != null) {
			mTimerRateTime.cancel();
			mTimerRateTime = null;
		}
	}
	
	private void startRateStudyTimeTimer() {
		if (mStudyTimePeriod > 9) {
			// Unlike the rate-time timer, an existing timer is kept, not restarted. With a period
			// of 30, the task first runs at 30000 ms and then every 30000 ms.
			if (mTimerRateStudyTime == null) {
				mTimerRateStudyTime = new Timer();
				mTimerRateStudyTime.schedule(
					new RateStudyTimerTask(), 
					mStudyTimePeriod * 1000, 
					mStudyTimePeriod * 1000);
			}
		}
	}
	
	private void stopRateStudyTimeTimer() {
		if (mTimerRateStudyTime != null) {
			mTimerRateStudyTime.cancel();
			mTimerRateStudyTime = null;
		}
	}

	private void startLMSSend(long startTime, long lmsInterVal) {
		// An interval of 0 disables periodic LMS sending altogether.
		if (lmsInterVal == 0) return;
		
		stopLMSSend();
		
		// A cancelled Timer cannot be rescheduled, so a new one is made on every start.
		timerLMS = new Timer();
		// enforce LMS transmission cycle minimum is set to 10 seconds
		if (lmsInterVal < 10) lmsInterVal = 10;
		
		// Both arguments are in seconds. For example, startTime 5 and interval 3 become a 5000 ms
		// delay and a 10000 ms period after the minimum is applied.
		timerLMS.schedule(
				new LMSTimerTask2(), 
				startTime * 1000, 
				lmsInterVal * 1000);
	}

	private void stopLMSSend() {
		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}
	}
	
	private void startDRMSend(long startTime, long lmsInterVal) {
		stopDRMSend();

		timerDRM = new Timer();
		
		// Unlike LMS, an interval of 0 still sends one DRM check, once, after startTime seconds.
		if (lmsInterVal == 0) {
			timerDRM.schedule(
					new DRMTimerTask(), 
					startTime * 1000);
		} else {
			// enforce DRM transmission cycle minimum is set to 10 seconds
			if (lmsInterVal < 10) lmsInterVal = 10;
			
			timerDRM.schedule(
					new DRMTimerTask(), 
					startTime * 1000, 
					lmsInterVal * 1000);
		}
	}

	private void stopDRMSend() {
		if (timerDRM != null) {
			timerDRM.cancel();
			timerDRM = null;
		}
	}
	
	// provide the final location for the Intent broadcast LMS
	private void startSingleLMSSend(final long current, final boolean isPlaying) {
		// The flag is set before the thread starts, so only one final send happens even if this is
		// called again at once.
		if (mLastLMSSend) return;
		if (data == null) return;
		
		mLastLMSSend = true;

		new Thread(new Runnable() {
            @Override
            public void run() {
            	// store the study results locally
                saveLMSInfoToLocalDB(current / 1000, mStudyTime, mMaxTime / 1000);

                if (data == null) {
                    return;
                }
                String resetMaxTime = "";
                // When no furthest position was recorded, progress-time is sent as an empty string
                // rather than 0.
                if ((mMaxTime > 0)) {
                    resetMaxTime = Long.toString(mMaxTime);
                }

                JSONObject jo = new JSONObject();
                try {
                    jo.put("course-id", data.courseID);
                    jo.put("lecture-id", data.lectureID);
                    jo.put("base-time", getBaseTime());
                    jo.put("rate-time", getRateTime());
                    jo.put("current-position", current / 1000);
                    jo.put("progress-time", resetMaxTime);
                    jo.put("bookmark-list", makeBookmarkList());
                    jo.put("is-playing", isPlaying);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent("action_study_history");
                intent.putExtra("key_study_history", jo.toString());
                sendBroadcast(intent);

                // The counters are cleared only after the broadcast has read them, so the next
                // session starts from zero.
                mBaseTime = 0.0F;
                mStudyTime = 0;
                mMaxTime = 0;
            }
        }).start();
	}

	// authorization manager
	private void startAuth(String apiUrl, String courseId,
						   String lectureId, String siteID,
						   String androidId, String mrl, long authSendTime, long authEndTime) {
		authMgr = new NetworkManager(this.getApplicationContext());
		authMgr.startAuth(apiUrl, courseId, lectureId, siteID, androidId, mrl, this, authSendTime, authEndTime);
	}

	private void stopAuth() {
		if (authMgr != null) {
			// terminate continuing authentication
			authMgr.stopAuth();

			// Requests authentication end to Server
			authMgr.sendAuthEnd(data.authUrl, data.siteId,
                    data.userId, data.playId,
                    Lib.getAndroidID(getApplicationContext()),
                    data.mrl);

			authMgr = null;
		}
	}

	private void dialogFinishDialog() {
		// Every dialog helper returns early once the activity is finishing, so no fragment is
		// shown on a closing activity.
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(2, MediaPlayer2Activity.this);	
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogPlayContinue(String value) {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(
				5, 
				0,
				String.format(getResources().getString(R.string.dialog_message_continue_yes_no), value), 
				MediaPlayer2Activity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogError(int errorCode) {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(4, errorCode, MediaPlayer2Activity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogError(int errorCode, String msg) {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(4, errorCode, msg, MediaPlayer2Activity.this);	
		try {
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void dialogNetworkWarning() {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(1, MediaPlayer2Activity.this);	
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogNetworkChangeAlert() {
		if (isFinishing()) {
			return;
		}
		// This alert is shown at most once while mNetworkChangeAlert stays set.
		if (!mNetworkChangeAlert) {
			dialog = PlayerDialog.getInstance(7, MediaPlayer2Activity.this);	
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
			mNetworkChangeAlert = true;
		}
	}

	private void dialogMediaError() {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(9, MediaPlayer2Activity.this);	
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}
	
	private void dialogMiracastDetect() {
		if (isViewMiracastAlert) return;
		if (isFinishing()) {
			return;
		}
		pausePlay();
		
		try {
			dialog = PlayerDialog.getInstance(12, MediaPlayer2Activity.this);
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The flag is set even if showing the dialog threw, so the Miracast alert is still only
		// attempted once.
		isViewMiracastAlert = true;
	}
	
	private void dialogCaptureDetect() {
		if (isViewCaptureAlert) return;
		if (isFinishing()) {
			return;
		}
		pausePlay();
		
		dialog = PlayerDialog.getInstance(26, MediaPlayer2Activity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		
		isViewCaptureAlert = true;
	}
	
	private void dialogDRMError(String msg) {
		if (isFinishing()) {
			return;
		}
		pausePlay();
		
		if (StringUtil.isNotBlank(msg)) {
			dialog = PlayerDialog.getInstance(
				21, 
				0,
				msg, 
				MediaPlayer2Activity.this);
		} else {
			dialog = PlayerDialog.getInstance(
				21, 
				0,
				getResources().getString(R.string.dialog_message_drm_error), 
				MediaPlayer2Activity.this);
		}
		
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		
		// The DRM timer is stopped after an error, so the same error is not reported on every
		// period.
		stopDRMSend();
	}

	// media playback completion dialog
	private void dialogEndReached() {
		if (isFinishing()) {
			return;
		}
		try {
			// mPlayCompleteDialog also makes DRMTimerTask return early from this point on.
			if (!mPlayCompleteDialog) {
				dialog = PlayerDialog.getInstance(3, MediaPlayer2Activity.this);
				dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
				mPlayCompleteDialog = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Clear all scheduled elements
		cancelScheduleSubtitle();
		cancelSchedulePlayAlert();
		stopLMSSend();
		stopAuth();
		stopDRMSend();

		// The study timer is stopped before the final send, so mStudyTime no longer changes while
		// the send thread reads it.
		stopStudyTimer();

		// LMS send immediately
		if (player != null) {
			startSingleLMSSend(player.getCurrentPosition(), player.isPlaying());
		}

		// stop the rate timers
		stopRateTimeTimer();
		stopRateStudyTimeTimer();
	}

	private void dialogUpdateAlert() {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(8, MediaPlayer2Activity.this);	
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}
	
	private void dialogOverlayPermission() {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(42, MediaPlayer2Activity.this);	
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogDecoderSetting() {
		if (mPaused) return;
		if (isFinishing()) {
			return;
		}
		
		final SingleChoiceDialog scd = SingleChoiceDialog.getInstance(
				0,
				ConfigurationManager.getDecoderMode(getApplicationContext()),
				mDecoderSettingListener);

		scd.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}
	
	private void dialogSkipSetting() {
		if (mPaused) return;
		if (isFinishing()) {
			return;
		}
		final EditTextDialog etd = EditTextDialog.getInstance(
				2,
				mSkipSettingListener);
		etd.show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
	}

	private void dialogOrientation() {
		if (mPaused) return;
	    if (isFinishing()) {
	        return;
	    }
		final SingleChoiceDialog scd = SingleChoiceDialog.getInstance(
				1,
				ConfigurationManager.getRotation(getApplicationContext()),
				orientationSettingsListener);

		scd.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}
	
	// rotation
	private void setRotation(int index) {	
		// Only indices 0 to 2 are handled. Any other value leaves the requested orientation
		// unchanged.
		switch(index) {
		// sensor
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		// landscape
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		// portrait
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		}
	}
	
	private void initList(ArrayList<BookmarkData> bookmarkList, ArrayList<IndexData> indexList) {
		mBookmarkSimpleList.clear();

		if (bookmarkList.size() > 0) {
			for (BookmarkData item : bookmarkList) {
				try {
					// A bookmark is drawn only when the list accepts it, so duplicates are not
					// drawn twice. startTime is in seconds, so "65" is drawn at 65000 ms.
					// Unparsable times are skipped.
					if (mBookmarkSimpleList.add(item)) {
						mSeekBar.addDrawBookmark(
								getApplicationContext(), 
								Integer.parseInt(item.startTime) * 1000);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The maximum record for guiding
		if (mUseMaxTime) {
			mSeekBar.setMaxTimeCur(mMaxTime);
		}
	}

	private void addBookmark() {
		// at most 20 bookmarks
		if (mBookmarkSimpleList.size() == 20) {
			toast(String.format(
					getResources().getString(R.string.toast_message_over_bookmark_max), 
					20));
			return;
		}
		
		long currentPlayPosition = player.getCurrentPosition();
		
		BookmarkData item = new BookmarkData();
		item.title = getResources().getString(R.string.bookmark);
		// The bookmark is stored in whole seconds. For example, a position of 65432 ms is saved as
		// "65".
		item.startTime = Long.toString(currentPlayPosition / 1000);
		item.flag = "1";
		
		if (data != null) {
			data.arrayListBookmark.add(item);
		}
		
		// added only if not already bookmarked
		if (mBookmarkSimpleList.add(item)) {
			// The seek bar is given the exact position in ms, not the truncated seconds.
			mSeekBar.addDrawBookmark(getApplicationContext(), (int) currentPlayPosition);
			toast(getResources().getString(R.string.toast_message_add_bookmark));
			
			// store the bookmark in local storage
			if (data != null &&
				data.isLocalPlay != null &&
				StringUtil.equals(data.isLocalPlay, "1")) {
				
				cb.addBookmarkItem(new BookmarkItem(
					Long.toString(currentPlayPosition / 1000), 
					null, 
					data.lmsId, 
					data.fileId)); 
			}						
			mBookmarkAdapter.notifyDataSetChanged();
		} else {
			toast(getResources().getString(R.string.toast_message_already_bookmark));
		}
	}
	
	private void deleteBookmark(int position, BookmarkData item) {
		if(data != null) {
			data.arrayListBookmark.remove(item);
		}
		
		mBookmarkSimpleList.remove(item);
		// position is the index of the bookmark in the seek bar's drawn marks.
		mSeekBar.removeDrawBookmark(position);
		
		// Deleting Bookmark at Local Storage
		if (StringUtil.equals(data.isLocalPlay, "1")) {
			cb.deleteBookmarkItem(new BookmarkItem(
				item.startTime, 
				null, 
				data.lmsId, 
				data.fileId));
		}
		
		mBookmarkAdapter.notifyDataSetChanged();
	}

	private void toggleShowBookmarkPopup() {
		// The popups can be null before they are built, in which case the toggle does nothing.
		if (mPwBookmark != null) {
			if (mPwBookmark.isShowing()) {
				mPwBookmark.dismiss();
			} else {
				mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
			}
		}
	}
	
	private void toggleShowMoreMenu() {
		if (mPwMoreMenu != null) {
			if (mPwMoreMenu.isShowing()) {
				mPwMoreMenu.dismiss();
			} else {
				mPwMoreMenu.showAsDropDown(mMore);
			}
		}
	}

	// resume playback
	private void resumePlay() {
		if ((player != null) && (!player.isPlaying())) {
			mPlaying = true;
			player.start();
			// The button is updated through the handler, so this is valid from any thread,
			// including the timer threads.
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					stopLoadingAnimation();
					mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
					((Animatable) mPlayPause.getDrawable()).start();
				}
			});
		}
	}
	
	// pause playback
	private void pausePlay() {
		if ((player != null) && (player.isPlaying())) {
			mPlaying = false;
			player.pause();
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
					((Animatable) mPlayPause.getDrawable()).start();
				}
			});
		}
	}
	
	private void fastRewind() {
		// mSeekTime is in seconds. For example, 4000 ms with a 10 second skip gives -6000, which
		// is clamped to 0.
		long cur = player.getCurrentPosition() - (mSeekTime * 1000);
			
		if (cur < 0) cur = 0;
		
		seekTo(cur);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(cur));
	}
}
