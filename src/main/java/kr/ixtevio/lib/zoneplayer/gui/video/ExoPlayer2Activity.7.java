package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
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

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener,
        AuthorizationListener, IntentDataParserListener, BaseInterface,
        NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so shared by every instance; background threads re-check it for null.
     */
    private static ZonePlayerData data = null;

    // Overlay control view
    private View mBookmarkList = null;
    private BookmarkAdapter mBookmarkAdapter = null;

    private Handler mAsyncTaskHandler;
    /**
     * In seconds. Values below 10 disable both rate timers.
     */
    private static int mStudyTimePeriod = 0;
    // Dialog
    private PlayerDialog dialog = null;
    private BookmarkSimpleList mBookmarkSimpleList = null;
    private PopupWindow mPwMoreMenu = null;
    private PopupWindow mPwBookmark = null;
    private View mMore = null;
    // Player options
    private int mSeekTime;

    // LMS variables
    private float mBaseTime = 0;
    private long mStudyTime = 0;
    /**
     * Kept in milliseconds; divided by 1000 for the local record.
     */
    private long mMaxTime = 0;
    private boolean mPaused = false;
    private boolean mPlaying = false;
    private boolean mUseMaxTime = false;
    private StrokeTextView mTime = null;
    private ImageView mLock = null;
    private ImageView mPlayPause = null;
    private BaseSeekBar mSeekBar = null;

    private boolean mNetworkChangeAlert = false;
    private boolean mPlayCompleteDialog = false;
    /**
     * Set once the single final LMS report has been started.
     */
    private boolean mLastLMSSend = false;

    private SimpleExoPlayer player;
    private NetworkManager authMgr = null;
    private ContentsDatabase2 cb = null;
    private Timer timerTimes = null;
    private Timer timerLMS = null;
    private Timer timerDRM = null;
    private Timer mTimerRateTime = null;
    private Timer mTimerRateStudyTime = null;
    private Timer timerDetectCapture = null;
    private boolean isViewMiracastAlert = false;
    private boolean isViewCaptureAlert = false;

    private void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    /**
     * mPlaying is set even when the timer already exists. Ticks come every second after a
     * one-second delay.
     */
    private void startStudyTimer() {
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    private void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    private void startRateTimeTimer() {
        // Rate timers run only for a study period of at least 10 seconds. Any running rate timer
        // is stopped first, so only one ever ticks.
        if (mStudyTimePeriod > 9) {
            stopRateTimeTimer();
            if (mTimerRateTime == null) {
                mTimerRateTime = new Timer();
                mTimerRateTime.schedule(new RateTimerTask(), 0, 200);
            }
        }
    }

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                // Each 200 ms tick while actually playing adds 0.2, so mBaseTime counts played
                // seconds. 50 ticks give about 10.0; float addition of 0.2 drifts slightly.
                mBaseTime += 0.2;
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
            if (mTimerRateStudyTime == null) {
                mTimerRateStudyTime = new Timer();
                // First run and period are both mStudyTimePeriod seconds: 30 gives 30000 ms. An
                // existing timer is kept as is.
                mTimerRateStudyTime.schedule(new RateStudyTimerTask(), 1000*mStudyTimePeriod, 1000*mStudyTimePeriod);
            }
        }
    }

    private void stopRateStudyTimeTimer() {
        if (mTimerRateStudyTime != null) {
            mTimerRateStudyTime.cancel();
            mTimerRateStudyTime = null;
        }
    }

    private void startLMSSend(long delay, long period) {
        // A period of 0 turns periodic LMS sending off. It returns before stopLMSSend(), so a
        // timer already running keeps going.
        if (period == 0) return;
        stopLMSSend();
        timerLMS = new Timer();
        // Delay and period are in seconds, and the period is at least 10: a period of 3 becomes
        // 10, scheduled at 10000 ms.
        if (period < 10) period = 10;
        timerLMS.schedule(new LMSTimerTask2(), delay*1000, period*1000);
    }

    private void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    private void startDRMSend(long delay, long period) {
        stopDRMSend();
        timerDRM = new Timer();
        // Unlike LMS, a period of 0 still sends one DRM check, after the delay. Otherwise it
        // repeats every period seconds, at least 10.
        if (period == 0) {
            timerDRM.schedule(new DRMTimerTask(), delay*1000);
        } else {
            if (period < 10) period = 10;
            timerDRM.schedule(new DRMTimerTask(), delay*1000, period*1000);
        }
    }

    private class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so the blocking httpGet stays off the UI thread. No check
            // is made once the completion dialog is up or playback has finished.
            if (data == null) return;
            if (mPlayCompleteDialog) return;
            if (mFinished) return;
            String url = makeDRMURL(data);
            NetworkManager nm = new NetworkManager(getApplicationContext());
            String resultString = nm.httpGet(url);
            // A blank response is ignored. A body that is not JSON goes to the plain-text parser
            // instead.
            if (StringUtil.isNotBlank(resultString)) {
                JSONObject resultJSON = null;
                try {
                    resultJSON = new JSONObject(resultString);
                } catch (JSONException e) {
                    // Not JSON plain Text
                    parseDRMPlainResponse(resultString);
                    return;
                }
                parseDRMResponse(resultJSON);
            }
        }
    }

    private void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    private void startSingleLMSSend(final long current, final boolean isPlaying) {
        // Last LMS, only sent once
        if (mLastLMSSend) return;
        if (data == null) return;
        // Set before the thread starts, so only one final report is sent; nothing shown here
        // clears it.
        mLastLMSSend = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Store Info in local
                saveLMSInfoToLocalDB(current/1000,
                        mStudyTime, mMaxTime/1000);
                // data is static and read again later on this thread, so it is checked again here.
                if (data == null) return;
                String proMaxTime = "";
                // progress-time is an empty string unless mMaxTime is positive.
                if (mMaxTime > 0) proMaxTime = Long.toString(mMaxTime);
                JSONObject json = new JSONObject();
                try {
                    json.put("course-id", data.courseID);
                    json.put("lecture-id", data.lectureID);
                    json.put("base-time", getBaseTime());
                    json.put("rate-time", getRateTime());
                    json.put("current-position", current/1000);
                    json.put("progress-time", proMaxTime);
                    json.put("bookmark-list", makeBookmarkList());
                    json.put("is-playing", isPlaying);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent("action_study_history");
                intent.putExtra("key_study_history", json.toString());
                sendBroadcast(intent);
                // The counters are reset only after the broadcast has been built from them.
                mBaseTime = 0;
                mStudyTime = 0;
                mMaxTime = 0;
            }
        }).start();
    }

    // Private methods
    // AuthUrl NetworkManager start
    private void startAuth(final String authUrl, final String adminId,
                           final String userId, final String lectureId, final String deviceId,
                           final String requestToken,  final long maxIdle, final long deviceRegisterItn) {
        authMgr = new NetworkManager(getApplicationContext());
        authMgr.startAuth(authUrl, adminId, userId, lectureId, deviceId, requestToken, this, maxIdle, deviceRegisterItn);
    }

    // AuthUrl NetworkManager stop
    private void stopAuth() {
        if (authMgr != null) {
            authMgr.stopAuth();
            // Needs data to be non-null whenever authMgr is set.
            authMgr.sendAuthEnd(data.authUrl, data.siteId, data.userId, data.playId, Lib.getAndroidID(getApplicationContext()), data.mrl);
            authMgr = null;
        }
    }

    /**
     * Show finish dialog asks to user.
     */
    private void dialogFinishDialog() {
        // A dialog fragment is not shown on an activity that is already finishing.
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(2, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Show continue dialog asks to user.
     */
    private void dialogPlayContinue(String url) {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(5, 0
                , String.format(getResources().getString(R.string.dialog_message_continue_yes_no), url), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Show an error dialog according to the error number.
     *
     * @param errorNumber error number
     */
    private void dialogError(int errorNumber) {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(4, errorNumber, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Show an error dialog according to the error number.
     *
     * @param errorNumber error number
     */
    private void dialogError(int errorNumber, String errorMsg) {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(4, errorNumber, errorMsg, this);
        try {
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show a network caution dialog asks to user.
     */
    private void dialogNetworkWarning() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(1, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Show a network change alert dialog asks to user.
     */
    private void dialogNetworkChangeAlert() {
        if (isFinishing()) return;
        // Shown only once while mNetworkChangeAlert stays set.
        if (!mNetworkChangeAlert) {
            dialog = PlayerDialog.getInstance(7, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    /**
     * Show a media error dialog when can't play media.
     */
    private void dialogMediaError() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(9, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogMiracastDetect() {
        // The flag is set even if show() throws, so this alert is never retried.
        if (isViewMiracastAlert) return;
        if (isFinishing()) return;
        pausePlay();
        try {
            dialog = PlayerDialog.getInstance(12, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        } catch (Exception e) {
            e.printStackTrace();
        }
        isViewMiracastAlert = true;
    }

    private void dialogCaptureDetect() {
        // Shown once; playback is paused before the dialog appears.
        if (isViewCaptureAlert) return;
        if (isFinishing()) return;
        pausePlay();
        dialog = PlayerDialog.getInstance(26, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        isViewCaptureAlert = true;
    }

    private void dialogDRMError(String message) {
        if (isFinishing()) return;
        pausePlay();

        if (StringUtil.isNotBlank(message)) {
            dialog = PlayerDialog.getInstance(21, 0, message, this);
        } else {
            dialog = PlayerDialog.getInstance(21, 0, getResources().getString(R.string.dialog_message_drm_error), this);
        }
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        // No further DRM checks are made after a DRM error dialog.
        stopDRMSend();
    }

    /**
     * Show a completion alert dialog.
     */
    private void dialogEndReached() {
        if (isFinishing()) return;
        try {
            if (!mPlayCompleteDialog) {
                dialog = PlayerDialog.getInstance(3, this);
                dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                mPlayCompleteDialog = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        stopLMSSend();
        stopAuth();
        stopDRMSend();
        // The study timer is stopped before the final report so mStudyTime no longer changes while
        // it is sent.
        stopStudyTimer();
        if (player != null) {
            // The final report takes the position in milliseconds and whether play was requested
            // at that moment.
            startSingleLMSSend(player.getCurrentPosition(), player.getPlayWhenReady());
        }
        stopRateTimeTimer();
        stopRateStudyTimeTimer();
    }

    /**
     * Show an update alert dialog.
     */
    private void dialogUpdateAlert() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogOverlayPermission() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(42, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * To set decoder option dialog.
     */
    private void dialogDecoderSetting() {
        // Settings dialogs open only while not paused.
        if (!mPaused) {
            if (!isFinishing()) {
                SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener);
                dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
            }
        }
    }

    private final SingleChoiceDialogListener mDecoderSettingListener;

    /**
     * To set skip option dialog.
     */
    private void dialogSkipSetting() {
        if (!mPaused) {
            if (!isFinishing()) {
                EditTextDialog dialog = EditTextDialog.getInstance(2, mSkipSettingListener);
                dialog.show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
            }
        }
    }

    private final EditTextDialogListener mSkipSettingListener;

    /**
     * To set orientation dialog.
     */
    private void dialogOrientation() {
        if (!mPaused) {
            if (!isFinishing()) {
                SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(1, ConfigurationManager.getRotation(getApplicationContext()), orientationSettingsListener);
                dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
            }
        }
    }

    private final SingleChoiceDialogListener orientationSettingsListener;

    private void setRotation(int rotation) {
        // 0 follows the sensor, 1 locks to landscape and 2 to portrait; any other value leaves the
        // orientation unchanged.
        switch (rotation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }
    }

    /**
     * To initiate bookmark list and draw the bookmarks on the seek bar.
     *
     * @param bookmarkData data
     * @param indexData    unused
     */
    private void initList(ArrayList<BookmarkData> bookmarkData, ArrayList<IndexData> indexData) {
        mBookmarkSimpleList.clear();
        if (bookmarkData.size() > 0) {
            for (BookmarkData item : bookmarkData) {
                try {
                    // The item is added to the list before its startTime is parsed, so an
                    // unparseable startTime leaves it in the list with no seek bar marker. A
                    // duplicate rejected by add() is not drawn either. startTime is in seconds:
                    // "90" is drawn at 90000 ms.
                    if (mBookmarkSimpleList.add(item)) {
                        mSeekBar.addDrawBookmark(getApplicationContext(), Integer.parseInt(item.startTime) * 1000);
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }

        if (mUseMaxTime) {
            mSeekBar.setMaxTimeCur(mMaxTime);
        }
    }

    /**
     * To add a bookmark at the current position
     */
    private void addBookmark() {
        // At most 20 bookmarks; the limit is the same number shown in the toast.
        if (mBookmarkSimpleList.size() == 20) {
            toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
            return;
        }

        long currentTime = player.getCurrentPosition();
        BookmarkData item = new BookmarkData();
        item.title = getResources().getString(R.string.bookmark);
        // Bookmark startTime = seconds
        item.startTime = Long.toString(currentTime/1000);
        item.flag = "1";

        // Added to data even when the simple list rejects it as a duplicate.
        if (data != null) data.arrayListBookmark.add(item);
        if (mBookmarkSimpleList.add(item)) {
            mSeekBar.addDrawBookmark(getApplicationContext(), (int)currentTime);

            toast(getResources().getString(R.string.toast_message_add_bookmark));

            // Local playback keeps bookmarks in the contents database
            if (data != null && data.isLocalPlay != null && StringUtil.equals(data.isLocalPlay, "1")) {
                BookmarkItem bookmarkItem =
                        new BookmarkItem(Long.toString(currentTime / 1000), null, data.lmsId, data.fileId);
                cb.addBookmarkItem(bookmarkItem);
            }

            mBookmarkAdapter.notifyDataSetChanged();
        } else {
            toast(getResources().getString(R.string.toast_message_already_bookmark));
        }
    }

    private void deleteBookmark(int position, BookmarkData bookmark) {
        if (data != null) data.arrayListBookmark.remove(bookmark);
        mBookmarkSimpleList.remove(bookmark);
        // position must be the marker index matching this bookmark on the seek bar.
        mSeekBar.removeDrawBookmark(position);

        // Local playback keeps bookmarks in the contents database
        if (StringUtil.equals(data.isLocalPlay, "1")) {
            BookmarkItem bookmarkItem =
                    new BookmarkItem(bookmark.startTime, null, data.lmsId, data.fileId);
            cb.deleteBookmarkItem(bookmarkItem);
        }
        mBookmarkAdapter.notifyDataSetChanged();
    }

    private void toggleShowBookmarkPopup() {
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

    /**
     * To resume playing
     */
    private void resumePlay() {
        if (player != null) {
            // Acts only on a change of state, so repeated calls do not restart the animation.
            if (!player.getPlayWhenReady()) {
                // Playing
                mPlaying = true;
                player.setPlayWhenReady(true);
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The animated drawable is used from API 23 on; older versions get a
                        // static pause icon.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.vector_pause);
                        }
                    }
                });
            }
        }
    }

    /**
     * To pause playing
     */
    private void pausePlay() {
        if (player != null) {
            // Acts only while play is requested. The icon is changed through mAsyncTaskHandler,
            // not inline.
            if (player.getPlayWhenReady()) {
                mPlaying = false;
                player.setPlayWhenReady(false);
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.vector_play);
                        }
                    }
                });
            }
        }
    }

    /**
     * To rewind playing
     */
    private void fastRewind() {
        // mSeekTime is in seconds, and the target is clamped at 0: position 4000 ms with mSeekTime
        // 10 gives -6000, which becomes 0.
        long seekTo = (int) (player.getCurrentPosition() - mSeekTime*1000);
        if (seekTo < 0) seekTo = 0;
        seekTo(seekTo);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(seekTo));
    }
}
