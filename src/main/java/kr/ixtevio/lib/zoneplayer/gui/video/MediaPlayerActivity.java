/*
 * Plays one lecture video full screen, using an Android MediaPlayer drawn into a SurfaceView, with
 * overlay controls, bookmarks, an A-B repeat section, subtitles and gestures for seeking, volume,
 * brightness and pinch zoom. Launch data sits in the static ZonePlayerData field.
 * InitializeAsyncTask either parses it from the intent or reuses it, then calls setPlayReady.
 * MediaPlayer callbacks only post message codes to MediaPlayerHandler, which starts playback and
 * the timers on the main thread. Several java.util.Timer tasks count study time, report progress,
 * repeat authorization and DRM checks, and look for capture processes, sharing fields such as
 * mStudyTime, mMaxTime, mBaseTime and data. onPause saves the position and releases the player,
 * and onResume rebuilds it and resumes from the saved position because mPaused is set.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkItem;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.BaseSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.MoreBottomSheet;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MediaPlayerActivity.
 * 
 */
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	/** Controller handler mode. */
	private static final int FADE_OUT = 1;

	/** The show progress. */
	private static final int SHOW_PROGRESS = 2;

	/** The surface size. */
	private static final int SURFACE_SIZE = 3;

	/** The fade out info. */
	private static final int FADE_OUT_INFO = 4;

	/** The prepared. */
	private static final int PREPARED = 5;

	/** The prepared seek. */
	private static final int PREPARED_SEEK = 6;

	/** The prepared error. */
	private static final int PREPARED_ERROR = 7;

	/** The buffering start. */
	private static final int BUFFERING_START = 8;

	/** The buffering end. */
	private static final int BUFFERING_END = 9;

	/** The end reached. */
	private static final int END_REACHED = 12;

	/** The schedule subtitle. */
	private static final int SCHEDULE_SUBTITLE = 13;

	/** The schedule check play alert. */
	private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;

	/** The reset space press. */
	private static final int RESET_PRESSED_SPACE_BAR = 15;

	/** The repeat mode. */
	private static final int REPEAT_MODE = 10;

	/** The init list. */
	private static final int INIT_LIST = 11;

	/** The initial data. */
	private static ZonePlayerData data;

	/** The auth management. */
	private NetworkManager authMgr;

	/**
	 * Seconds between study-history broadcasts, read from ConfigurationManager in
	 * InitializeAsyncTask.onPreExecute. The rate timers start only when it is above 9, and
	 * completeDestroy resets it to 0. Because it is static, it is shared by every instance of the
	 * activity.
	 */
	private static int mStudyTimePeriod;

	/** The current source url. */
	private String mCurrentSourceURL;

	/** The overlay timeout. */
	private static final int OVERLAY_TIMEOUT = 4000;

	/** The overlay infinite timeout. */
	private static final int OVERLAY_INFINITE = 3600000;

	/** The surface size. */
	private static final int SURFACE_BEST_FIT = 0;

	/** The surface fit horizontal. */
	private static final int SURFACE_FIT_HORIZONTAL = 1;

	/** The surface fit vertical. */
	private static final int SURFACE_FIT_VERTICAL = 2;

	/** The surface fill. */
	private static final int SURFACE_FILL = 3;

	/** The surface 16:9. */
	private static final int SURFACE_16_9 = 4;

	/** The surface 4:3. */
	private static final int SURFACE_4_3 = 5;

	/** The surface original. */
	private static final int SURFACE_ORIGINAL = 6;

	/** The surface current size. */
	private int mCurrentSize = 0;

	/** The surface height limit used for adjusting brightness and audio volume with touch. */
	private int mSurfaceYDisplayRange;

	/** The Constant TOUCH_NONE. */
	private final static int TOUCH_NONE = 0;

	/** The Constant TOUCH_VOLUME. */
	private final static int TOUCH_VOLUME = 1;

	/**
	 * Gesture kind claimed by doBrightnessTouch. Once mTouchAction holds one of these kinds, the
	 * other gesture handlers refuse to act until the next ACTION_DOWN resets it to TOUCH_NONE.
	 */
	private final static int TOUCH_BRIGHTNESS = 2;

	/** The Constant TOUCH_SEEK. */
	private final static int TOUCH_SEEK = 3;

	/** The Constant RATE_MIN. */
	private final float RATE_MIN = 0.5f;

	/** The Constant RATE_MAX. */
	private final float RATE_MAX = 3.0f;

	/** The Constant RATE_MAX_4X. */
	private final float RATE_MAX_4X = 4.0f;

	/** The Constant SCALE_MIN. */
	private final float SCALE_MIN =0.5f;

	/** The Constant SCALE_MAX. */
	private final float SCALE_MAX = 2.0f;

	/** The Constant PRESSED_SPACE_BAR. */
	private static boolean PRESSED_SPACE_BAR;

	/** The overlay timeout. */
	private int mOverlayTimeout = OVERLAY_TIMEOUT;

	/** The play rate. */
	private float mCurrentPlayRate = 1.0f;

	/** The current rate max. */
	private float mCurrentRateMax = RATE_MAX;

	/** The screen brightness. */
	private float mCurrentBrightness;

	/**
	 * While true, the next brightness drag first seeds the window brightness from the system
	 * setting through initBrightnessTouch. That call then clears the flag, so seeding happens once
	 * per activity.
	 */
	private boolean mIsFirstBrightnessGesture = true;

	/**
	 * Stream volume captured at ACTION_DOWN and on arrow keys. doVolumeTouch adds its delta to
	 * this start value, so a drag sets an absolute offset from where the touch began and does not
	 * add up across move events.
	 */
	private float mVol;

	/** The touch y. */
	private float mTouchY;

	/** The touch x. */
	private float mTouchX;

	/** The restore volume. */
	private int restoreVolume;

	/** The base time. */
	private float mBaseTime;

	/** The network allowed. */
	private boolean mNetworkAllowed;

	/** The last l m send. */
	private boolean mLastLMSSend;

	/** The is view capture alert. */
	private boolean isViewCaptureAlert;

	/** The is view miracast alert. */
	private boolean isViewMiracastAlert;

	/** The is multi touch. */
	private boolean isMultiTouch;

	/** The is view scale. */
	private boolean isViewScale;

	/** The mp media player. */
	private MediaPlayer player;

	/** The activity player device info. */
	private DisplayMetrics mScreen;

	/** The touch offset. */
	private float mTouchOffset;

	/** The d rag. */
	private boolean mDragging;

	/** The screen w. */
	private int mScreenWidth;

	/** The screen h. */
	private int mScreenHeight;

	/** The frame player. */
	private FrameLayout mSurfaceFrame;

	/** The surface player. */
	private SurfaceView mSurfaceView;

	/** The surface holder player. */
	private SurfaceHolder mSurfaceHolder;

	/** The iv image. */
	ImageView ivImage;

	/** The player loading. */
	private ProgressBar mLoading;

	/** The fade in animation. */
	private Animation mFadeIn;

	/** The fade out animation. */
	private Animation mFadeOut;

	/** The left enter animation. */
	private Animation mLeftEnter;

	/** The Zone player info. */
	private TextView mInfo;

	/** The player background. */
	private View mBackgroundLayout;

	/** The Zone player header. */
	private View mOverlayHeader;

	/** The layout lock. */
	private View mLayoutLock;

	/** The Zone player controller. */
	private View mOverlayController;

	/** The Zone player progress. */
	private View mOverlayProgress;

	/** The Zone player zoom. */
	private View mZoom;

	/** The Zone player zoom reset. */
	private ImageView mZoomReset;

	/** The Zone player zoom text. */
	private StrokeTextView mZoomText;

	/** The Zone player lock. */
	private ImageView mLock;

	/** The Zone player close. */
	private ImageView mFinish;

	/** The Zone player title. */
	private StrokeTextView mTitle;

	/** The Zone player systime. */
	private TextView mSysTime;

	/** The Zone player battery. */
	private TextView mBattery;

	/** The Zone player bookmark. */
	private View mBookmarkAdd;

	/** The Zone player bookmark list. */
	private View mBookmarkList;

	/** The player error. */
	private View mPlayerError;

	/** The popup player. */
	private View mPopupPlayer;

	/** The Zone player menu. */
	private View mMore;

	/** The Zone player 10 before. */
	private View m10before;

	/** The Zone player play pause. */
	private ImageView mPlayPause;

	/** The Zone player 10 next. */
	private View m10next;

	/** The Zone player time. */
	private StrokeTextView mTime;

	/** The seek bar. */
	private BaseSeekBar mSeekBar;

	/** The Zone player length. */
	private StrokeTextView mLength;

	/** The Zone player resize. */
	private View mResize;

	/** The Zone player repeat. */
	private View mRepeat;

	/** The subtitles adapter. */
	private SubtitlesLangAdapter mSubtitlesAdapter = new SubtitlesLangAdapter();

	/** The subtitles view. */
	private StrokeTextView mSubtitlesView;

	/** The bookmark adapter. */
	private BookmarkAdapter mBookmarkAdapter;

	/** The bookmark simple list. */
	private BookmarkSimpleList mBookmarkSimpleList;

	/** The popup bookmark. */
	private PopupWindow mPwBookmark;

	/** The Zone player bookmark close button. */
	private View mBookmarkClose;

	/** The Zone player bookmark list. */
	private ListView mListViewBookmark;

	/** The popup subtitles lang. */
	private PopupWindow mPwSubtitles;

	/** The popup more menu. */
	private PopupWindow mPwMoreMenu;

	/** The has start. */
	private boolean mPlaying;

	/** The is finished. */
	private boolean mFinished;

	/** The is paused. */
	private boolean mPaused;

	/** The repeat mode. */
	private boolean mRepeatMode;

	/** The is buffering. */
	private boolean mBuffering;

	/** The is return to popup. */
	private boolean mReturnToPopup;

	/** The current position. */
	private int mCurrentPosition;

	/** The repeat start. */
	private long mRepeatStart;

	/** The repeat end. */
	private long mRepeatEnd;

	/** The study time. */
	private long mStudyTime; 

	/** The max time. */
	private long mMaxTime; 

	/** The use max time. */
	private boolean mUseMaxTime;

	/** The play show flag. */
	private boolean mShowing;

	/** The play lock flag. */
	private boolean mLocked;

	/**
	 * True from the moment the end-of-video dialog is shown until the user answers it. It blocks a
	 * second end dialog, and it stops LMSTimerTask2 and DRMTimerTask from reporting.
	 */
	private boolean mPlayCompleteDialog;

	/**
	 * Current gesture for this touch sequence, reset to TOUCH_NONE on ACTION_DOWN. The first of
	 * seek, volume or brightness that claims it keeps it, and onTouchEvent reports the event
	 * consumed only when it is not TOUCH_NONE.
	 */
	private int mTouchAction;

	/** The play seek flag. */
	private boolean mPlaySeek;

	/** The play seek position. */
	private long mPlaySeekPosition;

	/**
	 * Set by PlayerMediaTimeProvider when subtitles parse with result 0. It gates the
	 * SCHEDULE_SUBTITLE loop, its cancellation, and deletion of the cached subtitle file on
	 * destroy.
	 */
	private boolean mExistSubtitles;

	/**
	 * Toggled by tapping either time label. When it is set and the duration is positive,
	 * setOverlayProgress shows "- remaining" in place of the total length.
	 */
	private boolean mDisplayRemainingTime;

	/**
	 * True while the network-change dialog is open, so NetworkStateReceiver does not stack another
	 * one. onDialog clears it when the user answers.
	 */
	private boolean mNetworkChangeAlert;

	/**
	 * Skip step in seconds for fastRewind and fastForward. It is loaded from configuration and
	 * replaced by mSkipSettingListener only with values from 10 to 60.
	 */
	private int mSeekTime;

	private int mUiVisibility = -1;

	/**
	 * Last toast shown. toast() cancels it first, so a new message replaces the old one instead of
	 * queuing behind it.
	 */
	private Toast mToast;

	private AudioManager mAudioManager;

	/**
	 * Created lazily and kept, because abandonAudioFocus must receive the same listener instance
	 * that requestAudioFocus was given.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

	/**
	 * Registered in onCreate and unregistered in completeDestroy. Headset and media key events
	 * reach onMediaButtonTabbed once PREPARED sets this activity as the receiver's listener.
	 */
	private ComponentName mMediaButtonReceiverComponent;

	/**
	 * Created on the main thread along with the activity. Timer threads and the AsyncTask
	 * background use it to post view changes back to the main thread.
	 */
	private Handler mAsyncTaskHandler = new Handler();

	/**
	 * Handed to mSmiTrack by setSubtitlesBundles. It receives the parse result and each subtitle
	 * cue to display.
	 */
	private MediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();

	/**
	 * Subtitle track, fed the current playback position every 500 ms by the SCHEDULE_SUBTITLE
	 * message.
	 */
	private MultiSmiTrack mSmiTrack = new MultiSmiTrack();

	/**
	 * Downloads a remote subtitle file into a cache file. For streamed videos that cache file is
	 * deleted in completeDestroy.
	 */
	private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

	/** The timer times. */
	private Timer timerTimes; 

	/** The timer rate time. */
	private Timer mTimerRateTime;

	/** The m timer rate study time. */
	private Timer mTimerRateStudyTime;

	/** The timer lm s. */
	private Timer timerLMS;

	/** The timer drm. */
	private Timer timerDRM;

	/** The timer detect capture. */
	private Timer timerDetectCapture;

	/** The content database. */
	private ContentsDatabase2 cb;

	/** The media router. */
	private MediaRouter mMediaRouter;

	/** The headset state receiver. */
	private HeadsetStateReceiver headsetReceiver;

	/** The network state receiver. */
	private NetworkStateReceiver netStateReceiver;

	/** The HDMI plugged receiver. */
	private HDMIPluggedReceiver hdmiReceiver;

	/** The media router callback. */
	private MediaRouter.SimpleCallback mMediaRouterCallback;

	/**
	 * Finger distance from the previous pinch move event. initSurfaceScale zeroes it, so the first
	 * move only records a baseline and does not scale.
	 */
	private float oldDist;

	/**
	 * Finger distance for the current pinch move, compared with oldDist to decide between zooming
	 * in and out.
	 */
	private float newDist;

	/**
	 * Zoom factor applied on top of the fitted surface size. A value of 1.0 means no zoom, and
	 * pinching keeps it near SCALE_MIN to SCALE_MAX.
	 */
	private float resizeScale;

	/**
	 * Fitted display width computed by changeSurfaceSize. changeSurfaceScale multiplies it by
	 * resizeScale.
	 */
	private double resizeWidth;

	/**
	 * Fitted display height computed by changeSurfaceSize. changeSurfaceScale multiplies it by
	 * resizeScale.
	 */
	private double resizeHeight;

	/**
	 * Most recently shown PlayerDialog. Every player dialog uses the tag "ZONEPLAYER_DIALOG", and
	 * answers come back through onDialog.
	 */
	private PlayerDialog dialog;

	/**
	 * Orientation label inside the more-menu popup, refreshed by orientationSettingsListener.
	 */
	private TextView tvPlayerOrientation;

	/**
	 * Skip-time label inside the more-menu popup, refreshed after a valid entry in
	 * mSkipSettingListener.
	 */
	private TextView mTvSkipTime;

	/** The max stream volume. */
	private int mAudioMax;


	/** The m media player handler listener. */
	private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

	/** The m decoder setting listener. */
	private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {

		@Override
		public void onDialog(int id, int which) {
			// Stores the chosen option index as the decoder mode. Nothing here rebuilds the
			// current MediaPlayer; the toast only reports the change.
			ConfigurationManager.setDecoderMode(getApplicationContext(), which);
			Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
		}
	};

	/** The m skip setting listener. */
	private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {

		@Override
		public void onDialog(int dialogId, String text) {
			int min;
			int max;
			try {
				// Accepts whole seconds from 10 to 60 inclusive. For example, "5" is rejected with
				// a toast and "45" makes each skip jump 45000 ms. Non-numeric text is also
				// rejected, and in every rejected case the stored value stays unchanged.
				int seektime = Integer.parseInt(text);
				min = 10;
				max = 60;
				if (seektime < min) {
					Lib.toaster(getApplicationContext(), R.string.value_30sec_over);
					return;
				}
				if (seektime > max) {
					Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
					return;
				}
				ConfigurationManager.setFastSeekTime(getApplicationContext(), seektime);
				mSeekTime = seektime;
				if (mTvSkipTime != null) {
					mTvSkipTime.setText(text + getResources().getString(R.string.seconds));
				}
			}catch(NumberFormatException e) {
				Lib.toaster(getApplicationContext(), R.string.value_actually);
				return;
			}
		}
	};

	/** The m orientation settings listener. */
	private final SingleChoiceDialogListener orientationSettingsListener = new SingleChoiceDialogListener() {

		@Override
		public void onDialog(int id, int which) {
			// Persists the choice and then reapplies it by reading it back. The same index selects
			// the rotation_option label, so that array's order must match setRotation's cases 0, 1
			// and 2.
			ConfigurationManager.setRotation(getApplicationContext(), which);
			setRotation(ConfigurationManager.getRotation(getApplicationContext()));
			tvPlayerOrientation.setText(getResources().getStringArray(R.array.rotation_option)[which]);
			Lib.toaster(getApplicationContext(), getResources().getStringArray(R.array.rotation_option)[which] + "으로 설정되었습니다.");
		}
	};

	/** The video width. */
	private int mVideoWidth;

	/** The video height. */
	private int mVideoHeight;

	/** The m surface callback. */
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Creates the player if none exists, wiring all five listeners; this happens on first
			// launch or after onPause released it. loadInitializer does the same, and whichever
			// runs first creates the player. The new surface is always bound as the display.
			if (player == null) {
				player = new MediaPlayer();
				player.setOnPreparedListener(mPreparedListener);
				player.setOnErrorListener(mErrorListener);
				player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
				player.setOnSeekCompleteListener(mSeekCompleteListener);
				player.setOnCompletionListener(mCompletionListener);
			}
			player.setDisplay(holder);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	/** The m video size change listener. */
	private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Records the decoded size and lets the handler run changeSurfaceSize on the main
			// thread. changeSurfaceSize does nothing while either dimension is 0.
			mVideoWidth = width;
			mVideoHeight = height;
			mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
		}
	};

	/** The m prepared listener. */
	private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {

			// Playback does not start here. The handler does that after a delay: 1000 ms with
			// PREPARED_SEEK when a resume position is pending, otherwise 500 ms with PREPARED.
			mPrepared = true;
			mPlayPause.setImageResource(R.drawable.vector_pause);
			if (mPlaySeek) {
				mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED_SEEK, 1000);
			} else {
				mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED, 500);
			}
		}

	};

	private boolean mPrepared;

	/** The m error listener. */
	private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Error (-38,0) is ignored
			if (what != -38) {
				mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
			}
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	};

	/** The m seek complete listener. */
	private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {

			// Clears the mBuffering flag that seekTo set and hides the spinner, so
			// setOverlayProgress starts updating the bar again.
			mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
		}
	};

	/** The m completion listener. */
	private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {

			// Completion is handled 500 ms later through END_REACHED, which shows the end dialog
			// and sends the final report.
			mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 500);
		}
	};

	/** The seek bar listener. */
	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// mDragging makes canShowProgress false, so the SHOW_PROGRESS loop stops overwriting
			// the thumb, and the overlay stays visible for up to an hour while dragging.
			mDragging = true;
			showOverlay(OVERLAY_INFINITE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mDragging = false;
			showOverlay(mOverlayTimeout);
			hideInfo();
			// With a progress limit, a drop past the furthest point watched is clamped. For
			// example, with mMaxTime 120000 a drop at 300000 seeks to 120000 and shows a toast.
			// BUFFERING_START then shows the spinner if seek loading is enabled.
			int progress = seekBar.getProgress();
			if (mUseMaxTime) {
				if (progress > mMaxTime) {
					seekTo((int) mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				} else {
					seekTo(progress);
					setOverlayProgress();
					mTime.setText(Lib.millisToString(progress));
				}
			} else {
				seekTo(progress);
				setOverlayProgress();
				mTime.setText(Lib.millisToString(progress));
			}
			mMediaPlayerHandler.sendEmptyMessage(BUFFERING_START);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags show the target time. The actual seek waits for onStopTrackingTouch.
			if (fromUser) {
				showInfo(Lib.millisToString(progress));
			}
		}
	};

	/** The more menu listener. */
	private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showOverlay(OVERLAY_INFINITE);
			toggleShowMoreMenu();
		}
	};

	/** The bookmark add listener. */
	private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showOverlay(mOverlayTimeout);
			addBookmark();
		}
	};

	/** The bookmark list listener. */
	private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showOverlay(mOverlayTimeout);
			// An empty bookmark list gets a toast instead of an empty popup.
			if (mBookmarkSimpleList.size() == 0) {
				toast(getResources().getString(R.string.toast_message_no_bookmark));
			} else {
				toggleShowBookmarkPopup();
			}
		}
	};

	/** The bookmark adapter listener. */
	private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {

		@Override
		public void onSelectedBookmark(int position, BookmarkData itemData) {
			showOverlay(mOverlayTimeout);
			// Bookmark start times are whole seconds, so "95" seeks to 95000 ms. If the text does
			// not parse, the value seeked to stays the list position.
			int startTime = position;
			try {
				startTime = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			seekTo(startTime);
		}
	};

	/** The bookmark delete listener. */
	private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {

		@Override
		public void onDeleteBookmark(int position, BookmarkData bookmarkItem, int bookmarkIndex) {
			showOverlay(mOverlayTimeout);
			// deleteBookmark updates the shared list, the popup list, the seek-bar marker and the
			// local database. The popup closes when the last bookmark is removed.
			deleteBookmark(bookmarkIndex, bookmarkItem);
			// 마지막 항목인 경우 팝업을 닫는다.
			if (mBookmarkSimpleList.size() < 1) {
				mPwBookmark.dismiss();
			}
			toast(getResources().getString(R.string.toast_message_delete_bookmark));
		}
	};

	/** The fast rewind listener. */
	private final View.OnClickListener mFastRewindListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showOverlay(mOverlayTimeout);
			fastRewind();
		}
	};

	/** The fast forward listener. */
	private final View.OnClickListener mFastForwardListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showOverlay(mOverlayTimeout);
			fastForward();
		}
	};

	/** The play pause button listener. */
	private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showOverlay(mOverlayTimeout);
			// mPlaying is what TimesTimerTask and RateTimerTask check before counting time, so it
			// must change together with the player state. The icon change is posted to the
			// handler.
			if (player.isPlaying()) {
				mPlaying = false;
				player.pause();
				mAsyncTaskHandler.post(new Runnable() {
					public void run() {
						mPlayPause.setImageResource(R.drawable.vector_play);
					}
				});
			} else {
				mPlaying = true;
				player.start();
				mAsyncTaskHandler.post(new Runnable() {
					public void run() {
						mPlayPause.setImageResource(R.drawable.vector_pause);
					}
				});
			}
			showOverlay(mOverlayTimeout);
		}
	};

	/** The Zone player lock listener. */
	private final View.OnClickListener mLockListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// While locked, onTouchEvent only toggles overlay visibility, showOverlay and
			// hideOverlay skip the control bars, and the back key does not open the finish dialog.
			if (mLocked) {
				mLocked = false;
				unlockScreen();
			} else {
				mLocked = true;
				lockScreen();
			}
		}
	};

	private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			showOverlay(mOverlayTimeout);

			// Acts only while zoomed: it clears the scale and pan translation, then recomputes the
			// fitted size for the current aspect mode.
			if (isViewScale) {
				initSurfaceScale();
				changeSurfaceSize();
				showInfo("100%",1000);
			}
		}
	};

	/** The m player error player listener. */
	private final View.OnClickListener mPlayerErrorListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			String url;
			Intent intent;
			
			// Builds the notice page URL from the configured base plus course and user identifiers
			// taken from data.
			url = ConfigurationManager.getErrorNoticeUrl(getApplicationContext());

			url = url + "?opencrscode=" + data.playId + "&CrsCode=" + data.courseId + "&CrsSecNo="+ data.lectureId + "&userid=" + data.userId+ "&page=acmeMedia&plyType=모바일앱";
			
			try {
				// The parsed intent is restricted to browsable handlers, and its explicit
				// component and selector are cleared, so the URL text cannot pick a specific app
				// component.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				
				startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

	};

	/** The popup player. */
	private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ends this screen and hands the current state to PopupPlayerService through the
			// static data. Position is in seconds, for example 125430 ms becomes "125". Study time
			// is passed as a counter, max progress in seconds, and the bookmarks and video size
			// are passed too.
			finishActivity();
			if (data == null) {
				data = new ZonePlayerData();
			}
			data.mrl = mCurrentSourceURL;
			data.playCurTime = Integer.toString(mCurrentPosition / 1000);
			data.studyTime = Long.toString(mStudyTime);
			data.progressTime = Long.toString(mMaxTime / 1000);
			data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
			
			if(player!=null) {
				data.videoWidth = player.getVideoWidth();
				data.videoHeight =player.getVideoHeight();
			}

			PopupPlayerService service = new PopupPlayerService();
			service.startService(getApplicationContext(), data);
		}
	};

	private final View.OnClickListener mMoreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the bottom sheet showing the video resolution and the app name and version.
			MoreBottomSheet moreSheet = MoreBottomSheet.getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener);
			moreSheet.show(getSupportFragmentManager(), "MoreBottomSheet");

		}
	};

	private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {

		@Override
		public void onBottomSheetListen(int id, int where) {

		}
	};

	/** The m ratio listener. */
	private final View.OnClickListener mRatioListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			showOverlay(mOverlayTimeout);

			// Drops any zoom, then cycles the aspect mode 0 to 6 and wraps around:
			// SURFACE_ORIGINAL (6) goes back to SURFACE_BEST_FIT (0).
			initSurfaceScale();

			if (mCurrentSize < SURFACE_ORIGINAL) {
				mCurrentSize++;
			} else {
				mCurrentSize = 0;
			}

			changeSurfaceSize();

			switch (mCurrentSize) {
				case SURFACE_BEST_FIT:
					showInfo(R.string.surface_best_fit, 1000);
					break;
				case SURFACE_FIT_HORIZONTAL:
					showInfo(R.string.surface_fit_horizontal, 1000);
					break;
				case SURFACE_FIT_VERTICAL:
					showInfo(R.string.surface_fit_vertical, 1000);
					break;
				case SURFACE_FILL:
					showInfo(R.string.surface_fill, 1000);
					break;
				case SURFACE_16_9:
					showInfo(R.string.surface_16_9, 1000);
					break;
				case SURFACE_4_3:
					showInfo(R.string.surface_4_3, 1000);
					break;
				case SURFACE_ORIGINAL:
					showInfo(R.string.surface_original, 1000);
					break;
			}
			showOverlay(mOverlayTimeout);
		}
	};

	/** The close button listener. */
	private final View.OnClickListener mFinishListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showOverlay(mOverlayTimeout);
			dialogFinishDialog();
		}
	};

	/** The repeat button listener. */
	private final View.OnClickListener mRepeatListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showOverlay(mOverlayTimeout);
			setRepeatSection();
		}
	};

	/** The remaining time listener. */
	private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showOverlay(mOverlayTimeout);
			// Only flips the flag. The next setOverlayProgress call redraws the length label in
			// the new style.
			mDisplayRemainingTime = !mDisplayRemainingTime;
		}
	};

	/** The battery information receiver. */
	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered only below API 16, in initView. Level 50 or more is green, 30 to 49
			// yellow, and anything lower red; for example, 42 shows "42%" in yellow. The sleep
			// action closes the player.
			String action = intent.getAction();
			if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra("level", 0);
				if (level >= 50) {
					mBattery.setTextColor(Color.GREEN);
				} else if (level >= 30) {
					mBattery.setTextColor(Color.YELLOW);
				} else {
					mBattery.setTextColor(Color.RED);
				}
				mBattery.setText(String.format("%d%%", level));
			} else if (action.equalsIgnoreCase("kr.ixtevio.lib.zoneplayer.SleepIntent")) {
				finish();
			}
		}
	};

	/**
	 * Stores launch data in the static field read by this activity and its timers.
	 * InitializeAsyncTask replaces it on ACTION_VIEW launches, and completeDestroy clears it.
	 */
	public static void setContentsData(ZonePlayerData data, CustomPlayer.StudyTimeListener listener) {
		MediaPlayerActivity.data = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_player);

		// Views and animations must exist before onResume runs loadInitializer, which shows the
		// surface and may show the overlay.
		initView();
		initAnimation();

		// mAudioManager must be assigned here because getHardwareSettings, key handling and touch
		// volume all use it without a null check.
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mMediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
		// Routes hardware media buttons to MediaButtonIntentReceiver. Its listener is set to this
		// activity only once playback is prepared.
		mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        cb = ContentsDatabase2.getInstance(getApplicationContext());

		ConfigurationManager.setDebug(getApplicationContext(), false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The order matters: the position and playing state are read before the player is
		// released, saved as pause progress, and then sent in one last report.
		if (mMediaRouter != null) {
			mediaRouterAddCallback(false);
		}
		long current = 0;
		boolean isPlaying = false;

		if (player != null) {
			player.getDuration();
			current = player.getCurrentPosition();
			isPlaying = player.isPlaying();
		}
		// Saved in milliseconds. On the next resume, InitializeAsyncTask passes it to the long
		// overload of preparePlayBack, which takes milliseconds directly.
		ConfigurationManager.setPauseProgress(getApplicationContext(), current);

		ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);
		ConfigurationManager.setPlayBrightness(getApplicationContext(), mCurrentBrightness);

		// Sends at most once per resume cycle, because mLastLMSSend stays true until
		// loadInitializer clears it.
		startSingleLMSSend(current, isPlaying);
		

		// mPaused makes the next onResume take the resume path. It also suppresses the overlay,
		// progress updates and network alerts until startPlayBack or InitializeAsyncTask clears
		// it.
		mPaused = true;
		mPlaying = false;

		if (mSurfaceView != null) {
			// Hiding the SurfaceView destroys its surface. Making it visible again in
			// loadInitializer creates a new one, and surfaceCreated binds that surface to the new
			// player.
			mSurfaceView.setVisibility(View.GONE);
		}

		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}

		stopLMSSend();
		stopAuth();
		stopDRMSend();
		stopStudyTimer();
		stopRateTimeTimer();
		stopRateStudyTimeTimer();
		stopDetectCaptureTimer();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the player and starts loading before re-adding the route callback. The metrics
		// refreshed next are what doResizeScale reads through mScreen.density.
		loadInitializer();
		if (mMediaRouter != null) {
			mediaRouterAddCallback(true);
		}

		mScreen = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mScreen);

		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		completeDestroy();
	}

	@Override
	public void onBackPressed() {
		if(!mLocked){
			dialogFinishDialog();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// An unzoomed surface is reset fully. A zoomed one keeps its scale, and in both cases the
		// fitted size is recomputed for the new screen shape.
		if (!isViewScale) {
			initSurfaceScale();
		}

		mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);

		// The more-menu popup is anchored to a button whose position changes with the new layout,
		// so it is dismissed.
		if (mPwMoreMenu != null) {
			if (mPwMoreMenu.isShowing()) {
				mPwMoreMenu.dismiss();
			}
		}

		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		showOverlay(mOverlayTimeout);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// Ctrl or Shift arrows are left to onKeyDown, which uses Shift for brightness. A
				// plain arrow up raises the volume by one step, clamped to 0..mAudioMax; for
				// example, 15 at a maximum of 15 stays 15.
				if ((event.isCtrlPressed()) || (event.isShiftPressed())) {
					return true;
				}
				mBackgroundLayout.requestFocus();
				showOverlay(mOverlayTimeout);
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVol += 1.0f;
				int volumeUP = (int) Math.min(Math.max(mVol, 0.0f), mAudioMax);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeUP, 0);
				mTouchAction = TOUCH_VOLUME;
				showInfo(getString(R.string.volume) + '\u00A0' + Integer.toString(volumeUP), 1000);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if ((event.isCtrlPressed()) || (event.isShiftPressed())) {
					return true;
				}
				mBackgroundLayout.requestFocus();
				showOverlay(mOverlayTimeout);
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVol -= 1.0f;
				int volumeDow = (int) Math.min(Math.max(mVol, 0.0f), mAudioMax);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeDow, 0);
				mTouchAction = TOUCH_VOLUME;
				showInfo(getString(R.string.volume) + '\u00A0' + Integer.toString(volumeDow), 1000);
				return true;
			case KeyEvent.KEYCODE_SPACE:
				// Only a key-up with scan code 57 toggles playback. The static PRESSED_SPACE_BAR
				// latch ignores further space presses until RESET_PRESSED_SPACE_BAR clears it 4
				// seconds later.
				if (!PRESSED_SPACE_BAR && (event.getScanCode() == 57)) {
					PRESSED_SPACE_BAR = true;
					mMediaPlayerHandler.removeMessages(RESET_PRESSED_SPACE_BAR);
					mMediaPlayerHandler.sendEmptyMessageDelayed(RESET_PRESSED_SPACE_BAR, 4000);
					mPlayPause.requestFocus();
					showOverlay(mOverlayTimeout);
					if (player.isPlaying()) {
						pausePlay();
					} else {
						resumePlay();
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				m10before.requestFocus();
				showOverlay(mOverlayTimeout);
				fastRewind();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				m10next.requestFocus();
				showOverlay(mOverlayTimeout);
				fastForward();
				return true;
			case KeyEvent.KEYCODE_ENTER:
				showOverlay(mOverlayTimeout);
				return true;
			case KeyEvent.KEYCODE_ESCAPE:
				dialogFinishDialog();
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// Shift+Up adds 0.06 to the window brightness, clamped to 0.01..1, and the level
				// shown is brightness×15 rounded. A window brightness of -1 (no override) becomes
				// 0.01, while 0.5 becomes 0.56 and shows 8.
				if (event.isShiftPressed()) {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + 0.06f, 0.01f), 1f);
					mCurrentBrightness = lp.screenBrightness;
					getWindow().setAttributes(lp);
					showInfo(getString(R.string.brightness) + '\u00A0' + (int) Math.round(lp.screenBrightness * 15), 1000);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (event.isShiftPressed()) {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.screenBrightness = Math.min(Math.max(lp.screenBrightness - 0.06f, 0.01f), 1f);
					mCurrentBrightness = lp.screenBrightness;
					getWindow().setAttributes(lp);
					showInfo(getString(R.string.brightness) + '\u00A0' + (int) Math.round(lp.screenBrightness * 15), 1000);
				}
				return true;
			// Consumes the back key even while locked; only the finish dialog is skipped when
			// locked.
			case KeyEvent.KEYCODE_BACK:
				if(!mLocked){
					dialogFinishDialog();
				}
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While locked, only a finger lift does anything, toggling the overlay; every gesture is
		// swallowed.
		if (mLocked) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!mShowing) {
					showOverlay(mOverlayTimeout);
				} else {
					hideOverlay();
				}
			}
			return true;
		}

		DisplayMetrics screen = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screen);
		// Set once, to the shorter screen side, as the full-scale distance for volume and
		// brightness drags.
		if (mSurfaceYDisplayRange == 0) {
			mSurfaceYDisplayRange = Math.min(screen.widthPixels, screen.heightPixels);
		}
		// Deltas are measured from the ACTION_DOWN point. distance converts the horizontal move to
		// centimetres: 320 px at 160 xdpi is 2 inches, which is 5.08 cm.
		float yChanged = event.getRawY() - mTouchY;
		float xChanged = event.getRawX() - mTouchX;
		float xyRatio = Math.abs(yChanged / xChanged);
		float distance = (xChanged / screen.xdpi) * 2.54f;
		// Seeing a second finger switches this whole touch to pinch zoom until ACTION_UP clears
		// the flag.
		if (event.getPointerCount() == 2) {
			isMultiTouch = true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (isMultiTouch) {
					showZoomMode();
					doResizeScale(event);
				}else if(isViewScale){
					doPanTouch(event);
				} else {
					// A move at least twice as vertical as horizontal changes volume on the right
					// half and brightness on the left. doSeekTouch then returns early because the
					// ratio is above 0.5.
					if (xyRatio > 2.0f) {
						if (mTouchX > (screen.widthPixels / 2))
							doVolumeTouch(yChanged);
						if (mTouchX < (screen.widthPixels / 2))
							doBrightnessTouch(yChanged);
						if (Lib.hasNavBar()) {
							showOverlay(mOverlayTimeout);
						}
					}
					doSeekTouch(xyRatio, distance, false);
				}
				break;
			case MotionEvent.ACTION_DOWN:
				// Audio
				mTouchY = event.getRawY();
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Seek
				mTouchAction = TOUCH_NONE;
				// Brightness

				mTouchX = event.getRawX();

				// While zoomed, the start point is stored relative to the surface's position, so
				// doPanTouch moves the surface by the finger's travel while keeping the original
				// offset.
				if(isViewScale){
					mTouchX = mTouchX - mSurfaceView.getX();
					mTouchY = mTouchY - mSurfaceView.getY();
				}

				break;
			case MotionEvent.ACTION_UP:
				if (isMultiTouch) {
					isMultiTouch = false;
				} else {
					// A touch that claimed no gesture acts as a tap and toggles the overlay. A
					// horizontal drag seeks only here, on release, and only when not zoomed.
					if (mTouchAction == TOUCH_NONE) {
						if (!mShowing) {
							showOverlay(mOverlayTimeout);
						} else {
							hideOverlay();
						}
					}
					if (!isViewScale) {
						doSeekTouch(xyRatio, distance, true);
					}
				}
				break;
		}
		// Consumed only when a gesture was claimed.
		return mTouchAction == TOUCH_NONE ? false : true;
	}

	@Override
	public void onDialog(int id, int which, int buttonId) {
		// Routes every PlayerDialog answer by dialog id. buttonId 1 and -1 are the answers
		// compared here, and anything else usually ends the activity.
		if (id == DIALOG_NETWORK_WARNING) {
			if (buttonId != 1){
				finishActivity();
			}else{
				// Retrying after the Wi-Fi warning runs the initializer without re-checking the
				// network.
				new InitializeAsyncTask().execute(null, null, null);
			}
		} else if (id == DIALOG_FINISH_YES_NO) {
			if (buttonId == 1){
				finishActivity();
			}
		} else if (id == DIALOG_END_REACHED) {
			mPlayCompleteDialog = false;
			if (buttonId == -1) {
				// Restarting from the end resets the seek bar and prepares from 0. initVariables
				// then clears the study time, progress limit, repeat section and saved pause
				// progress.
				startLoadingAnimation();
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						mSeekBar.setProgress(0);
					}
				});
				preparePlayBack(mCurrentSourceURL, 0);
				initVariables();
			} else{
				finishActivity();
			}
		} else if (id == DIALOG_CONTINUE_YES_NO) {
			if (buttonId == -1) {
				// -1 restarts from the beginning. 1 resumes from data.playCurTime, which is in
				// seconds and is converted by the String overload of preparePlayBack.
				preparePlayBack(mCurrentSourceURL, 0);
			} else if (buttonId == 1) {
				preparePlayBack(mCurrentSourceURL, data.playCurTime);
			} else{
				finishActivity();
			}
		} else if (id == DIALOG_NETWORK_CHANGE) {
			mNetworkChangeAlert = false;
			if (buttonId == 1) {
				resumePlay();
			} else{
				finishActivity();
			}
		} else if (id == DIALOG_UPDATE_YES_NO) {
			if (buttonId == 1){
				updateStore();
			} else {
				finishActivity();
			}
		} else if (id == DIALOG_MEDIA_ERROR) {
			finishActivity();
		} else if (id == DIALOG_DATA_INFO_ERROR) {
			finishActivity();
		} else if (id == DIALOG_NETWORK_FAIL) {
			finishActivity();
		} else if (id == DIALOG_MIRACAST_DETECT) {
			finishActivity();
		} else if (id == DIALOG_DETECT_CAPTURE) {
			finishActivity();
		} else if (id == DIALOG_ROOTING_DETECT) {
			finishActivity();
		} else if (id == DIALOG_OVERLAY_PERMISSION) {
			if (buttonId == 1){
				showOverlayPermissionWindow();
			}
		} else {
			if (buttonId == 1) {
				finishActivity();
			}
		}
	}

	@Override
	public void onAuthorization(String response) {
		// Blank responses are ignored. A body that is not JSON is checked as a plain "0" or "1"
		// answer instead.
		if (StringUtil.isNotBlank(response)) {
			JSONObject json;
			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
				parseAuthPlainResponse(response);
				return;
			}
			parseAuthResponse(json);
		}
	}

	@Override
	public void onParseFail(int id) {

		dialogError(id);
	}

	@Override
	public void onParseMessage(int id, String message) {

		dialogError(id, message);
	}

	@Override
	public void onMediaButtonTabbed(String act, int status, int keyCode, int keyCount) {
		// Nothing happens until a player exists. Media-button keys are acted on only when keyCount
		// equals KeyEvent.ACTION_DOWN.
		if (player == null) {
			return;
		}
		if (act.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			if (player.isPlaying()) {
				pausePlay();
			}
		} else if (act.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
			if (keyCount != KeyEvent.ACTION_DOWN)
				return;
			switch (keyCode) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if (player.isPlaying()) {
						pausePlay();
					} else {
						resumePlay();
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					fastRewind();
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					fastForward();
					break;
			}
		}
	}

	/**
	 * Inits the view.
	 */
	private void initView() {
		// Binds every overlay view, attaches the click listeners, builds the more-menu and
		// bookmark popups, and applies the stored rotation.
		mSurfaceFrame = (FrameLayout) findViewById(R.id.frame_player);

		mSurfaceView = (SurfaceView) findViewById(R.id.surface_player);
		// On API 17+, a secure surface keeps the video out of screenshots and screen recordings
		// unless capture is allowed in configuration.
		if (Build.VERSION.SDK_INT >= 17) {
			if (!ConfigurationManager.getAllowCapture(getApplicationContext())) {
				mSurfaceView.setSecure(true);
			}
		}
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(mSurfaceCallback);

		ivImage = (ImageView) findViewById(R.id.iv_image);

		mLoading = (ProgressBar) findViewById(R.id.player_loading);

		mInfo = (TextView) findViewById(R.id.player_info);

		mBackgroundLayout = findViewById(R.id.player_background);

		mOverlayHeader = findViewById(R.id.player_header);

		mLayoutLock = findViewById(R.id.layout_lock);

		mOverlayController = findViewById(R.id.player_controller);

		mOverlayProgress = findViewById(R.id.player_progress);

		mZoom = findViewById(R.id.player_zoom);

		mZoomReset = (ImageView) findViewById(R.id.player_zoom_reset);
		mZoomReset.setOnClickListener(mZoomResetListener);

		mZoomText = (StrokeTextView) findViewById(R.id.player_zoom_text);

		mLock = (ImageView) findViewById(R.id.player_lock);
		mLock.setOnClickListener(mLockListener);

		mFinish = (ImageView) findViewById(R.id.player_finish);
		mFinish.setOnClickListener(mFinishListener);

		mTitle = (StrokeTextView) findViewById(R.id.player_title);
		mSysTime = (TextView) findViewById(R.id.player_systime);
		mBattery = (TextView) findViewById(R.id.player_battery);

		mBookmarkAdd = findViewById(R.id.player_bookmark);
		mBookmarkAdd.setOnClickListener(mBookmarkAddListener);

		mBookmarkList = findViewById(R.id.player_bookmark_list);
		mBookmarkList.setOnClickListener(mBookmarkListListener);

		mPlayerError = findViewById(R.id.player_error);
		mPlayerError.setOnClickListener(mPlayerErrorListener);

		// The error-notice button shows only with a network connection, and the title is anchored
		// left of it or left of the popup button. The next block hides the button again when the
		// notice feature is switched off.
		if (Lib.isNetworkAvailable(getApplicationContext())) {
			mPlayerError.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			rlp.addRule(RelativeLayout.LEFT_OF, R.id.player_error);
			mTitle.setLayoutParams(rlp);
		} else {
			mPlayerError.setVisibility(View.GONE);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			rlp.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
			mTitle.setLayoutParams(rlp);
		}

		if (!ConfigurationManager.getErrorNoticeOn(getApplicationContext())) {
			mPlayerError.setVisibility(View.GONE);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			rlp.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
			mTitle.setLayoutParams(rlp);
		}

		mPopupPlayer = findViewById(R.id.player_popup);
		mPopupPlayer.setOnClickListener(mPopupPlayerStartListener);

		mMore = findViewById(R.id.player_menu);
		m10before = findViewById(R.id.player_10_before);
		m10before.setOnClickListener(mFastRewindListener);

		mPlayPause = (ImageView) findViewById(R.id.player_play);
		mPlayPause.setOnClickListener(mPlayPauseListener);

		m10next = findViewById(R.id.player_10_next);
		m10next.setOnClickListener(mFastForwardListener);

		mTime = (StrokeTextView) findViewById(R.id.player_time);
		mTime.setOnClickListener(mRemainingTimeListener);

		mSeekBar = (BaseSeekBar) findViewById(R.id.player_seek_bar);
		mSeekBar.setOnSeekBarChangeListener(mSeekListener);

		mLength = (StrokeTextView) findViewById(R.id.player_length);
		mLength.setOnClickListener(mRemainingTimeListener);

		mResize = findViewById(R.id.player_resize);
		mResize.setOnClickListener(mRatioListener);




		mRepeat = findViewById(R.id.player_repeat);
		mRepeat.setOnClickListener(mRepeatListener);

		// The more menu is inflated once and reused. Its decoder, skip-time and orientation rows
		// open dialogs and hide the overlay.
		mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		View viewMoreMenu = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);

		View decoderSetting = viewMoreMenu.findViewById(R.id.layout_decoder);
		TextView tvDecoder = (TextView)viewMoreMenu.findViewById(R.id.tv_decoder_option);
		// The stored decoder mode is used directly as an index into decoderModeName.
		tvDecoder.setText(IMGApplication.decoderModeName[(ConfigurationManager.getDecoderMode(getApplicationContext()))]);
		decoderSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogDecoderSetting();
				hideOverlay();
			}
		});

		View skipSetting = viewMoreMenu.findViewById(R.id.layout_skip_setting);
		mTvSkipTime = (TextView) viewMoreMenu.findViewById(R.id.tv_skip_setting);
		mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext())+getResources().getString(R.string.seconds));
		skipSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogSkipSetting();
				hideOverlay();
			}
		});

		View mLayoutOrientation = viewMoreMenu.findViewById(R.id.layout_orientation);
		tvPlayerOrientation = (TextView)viewMoreMenu.findViewById(R.id.tv_orientation);
		tvPlayerOrientation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getApplicationContext())]);
		mLayoutOrientation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogOrientation();
				hideOverlay();
			}
		});

		View mLayoutWindowPlayer = viewMoreMenu.findViewById(R.id.layout_window_player);
		// The simple-mode switch is offered only on Android N and later; on older devices its row
		// is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Switch mSwSimpleMode = viewMoreMenu.findViewById(R.id.sw_simple_mode);
			mSwSimpleMode.setChecked(ConfigurationManager.getWindowPlayer(getApplicationContext()));
			mSwSimpleMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ConfigurationManager.setWindowPlayer(getApplicationContext(), isChecked);
					if (isChecked) {
						Lib.toaster(getApplicationContext(), R.string.message_change_simple_mode);
					} else {
						Lib.toaster(getApplicationContext(), R.string.message_change_basic_mode);
					}
				}
			});
		} else {
			mLayoutWindowPlayer.setVisibility(View.GONE);
		}

		mPwMoreMenu.setContentView(viewMoreMenu);
		mMore.setOnClickListener(mMoreMenuListener);

		DisplayMetrics screen = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(screen);
		mSeekBar.setCorrectionOffset(screen);

		setRotation(ConfigurationManager.getRotation(getApplicationContext()));

		// The adapter is built on the bookmark list's backing ArrayList. Add and delete call
		// notifyDataSetChanged so the popup reflects changes.
		mBookmarkSimpleList = new BookmarkSimpleList();
		mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
		mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
		mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);
		mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), getResources().getDimensionPixelSize(R.dimen.popup_height));
		View viewBookmark = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_bookmark, null);
		mBookmarkClose = viewBookmark.findViewById(R.id.bookmark_close);
		mBookmarkClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleShowBookmarkPopup();
			}
		});

		mListViewBookmark = (ListView) viewBookmark.findViewById(R.id.list_bookmark);

		mListViewBookmark.setAdapter(mBookmarkAdapter);
		mPwBookmark.setContentView(viewBookmark);

		mSubtitlesView = (StrokeTextView)findViewById(R.id.subtitles_view);

		// From API 16 the battery and clock labels are hidden. Below that, the battery receiver is
		// registered and fullscreen is set, and completeDestroy unregisters it under the same
		// version check.
		if (Build.VERSION.SDK_INT >= 16) {
			mBattery.setVisibility(View.GONE);
			mSysTime.setVisibility(View.GONE);

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			rlp.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
			mTitle.setLayoutParams(rlp);
		}else {
			IntentFilter batteryFilter = new IntentFilter();
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			batteryFilter.addAction("kr.ixtevio.lib.zoneplayer.SleepIntent");
			registerReceiver(mBatteryReceiver, batteryFilter);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		mSeekTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
	}

	/**
	 * Initializes the animation.
	 */
	private void initAnimation() {
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	}

	/**
	 * Returns to unzoomed, unpanned state. hideZoomMode runs before isViewScale is cleared because
	 * it only animates while that flag is still true.
	 */
	private void initSurfaceScale() {
		resizeScale = 1.0f;
		mSurfaceView.setTranslationX(0);
		mSurfaceView.setTranslationY(0);
		oldDist = 0;
		newDist = 0;
		resizeWidth = 0d;
		resizeHeight = 0d;
		hideZoomMode();
		isViewScale = false;
	}

	/**
	 * Clears playback flags, the repeat section, study and progress counters, and the saved pause
	 * position, which is why a restart cannot resume to the old point.
	 */
	private void initVariables() {
		mPlaying = false;
		mFinished = false;
		mPaused = false;
		mRepeatMode = false;
		mBuffering = false;
		mReturnToPopup = false;
		mRepeatStart = 0L;
		mRepeatEnd = 0L;
		mStudyTime = 0L;
		mMaxTime = 0L;

		ConfigurationManager.setPauseProgress(getApplicationContext(), 0L);
	}

	private boolean isLocalData() {
		if (data != null) {
			return StringUtil.equals(data.isLocalPlay, "1");
		} else {

			Intent intent = getIntent();
			String scheme = intent.getScheme();
			if (StringUtil.equals(scheme, ContentResolver.SCHEME_CONTENT)) {
				return true;
			} else {
				IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent);
				return parser.parseLocalVodUrl();
			}
		}
	}

	/**
	 * Finish activity.
	 */
	private void finishActivity() {
		// mFinished makes the timer tasks stop counting and reporting even before the activity is
		// destroyed.
		mFinished = true;
		if ((player != null) && (player.isPlaying())) {
			player.stop();
		}
		finish();
	}

	/**
	 * Complete destroy.
	 */
	private void completeDestroy() {
		// Tears down in order: receivers, media-router callback, restored volume, audio focus, the
		// media button registration, then the handler loops and popups, the cached subtitle, and
		// finally the static data and player.
		initVariables();
		stopNetworkStateReceiver();
		stopHDMIReceiver();
		stopRequestPlayer();
		stopMediaRouterCallback();
		restoreHardwareSettings();
		if (Build.VERSION.SDK_INT < 16) {
			unregisterReceiver(mBatteryReceiver);
		}
		changeAudioFocus(false);
		mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
		MediaButtonIntentReceiver.setHeadsetEventListener(null);
		if (mAudioManager != null) {
			mAudioManager = null;
		}
		cancelScheduleSubtitle();
		cancelSchedulePlayAlert();
		if (mPwSubtitles != null) {
			if (mPwSubtitles.isShowing()) {
				mPwSubtitles.dismiss();
				mPwSubtitles = null;
			}
		}
		// The cached subtitle is deleted only for streamed videos, because local ones point at a
		// file that belongs to the download.
		if (mSubtitlesFileMgr != null && mExistSubtitles) {
			if (data != null && !StringUtil.equals(data.isLocalPlay, "1")) {
				mSubtitlesFileMgr.deleteCacheFile();
			}
		}
		// The static data and study period are cleared so the next launch cannot see this video's
		// values.
		data = null;
		mStudyTimePeriod = 0;

		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	/** Loads the player initializer. */
	private void loadInitializer() {

		// The surface is made visible first so surfaceCreated can bind the display to whichever
		// player exists.
		mSurfaceView.setVisibility(View.VISIBLE);

		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(mPreparedListener);
			player.setOnErrorListener(mErrorListener);
			player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
			player.setOnSeekCompleteListener(mSeekCompleteListener);
			player.setOnCompletionListener(mCompletionListener);
		}
		// Fresh launch: with the Wi-Fi-only setting, a non-Wi-Fi connection blocks streaming but
		// not local files. The receivers and callbacks start once, and the current volume is
		// recorded for restore. A resume skips all of this and is always allowed.
		if (!mPaused) {
			mNetworkAllowed = true;
			if ((!Lib.isWifi(this)) && (ConfigurationManager.getWiFiOnly(getApplicationContext())) && (!isLocalData())) {
				mNetworkAllowed = false;
			}
			startNetworkStateReceiver();
			startHDMIReceiver();
			startRequestPlayer();
			startMediaRouterCallback();

			initSurfaceScale();
			getHardwareSettings();
		} else {
			mNetworkAllowed = true;
		}
		if (mNetworkAllowed) {
			InitializeAsyncTask aTask = new InitializeAsyncTask();
			aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			dialogNetworkWarning();
		}
		// These one-shot flags are reset here so that the next onPause sends exactly one final
		// report.
		mNetworkAllowed = false;
		mLastLMSSend = false;
		mTouchOffset = ConfigurationManager.getTouchOffset(getApplicationContext());
		// The configured timeout is in seconds; for example 4 gives 4000 ms.
		mOverlayTimeout = 1000 * ConfigurationManager.getOverlayTimeout(getApplicationContext());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mCurrentBrightness = ConfigurationManager.getPlayBrightness(getApplicationContext());
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// A saved brightness of 0 means none was stored, so the window keeps its current value.
		lp.screenBrightness = mCurrentBrightness == 0f ? lp.screenBrightness : mCurrentBrightness;
		getWindow().setAttributes(lp);
	}

	/**
	 * Inits the data.
	 * 
	 * @return the zone player data
	 */
	private ZonePlayerData initData() {
		ZonePlayerData playData;
		Intent intent = getIntent();
		IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent, this);
		playData = parser.parseZonePlayerData();
		return playData;
	}

	/**
	 * Show overlay.
	 */
	private void showOverlay() {
		// Same as showOverlay(mOverlayTimeout), and likewise does nothing while paused.
		if (mPaused) {
			return;
		}
		showOverlay(mOverlayTimeout);
	}

	/**
	 * Show overlay.
	 * 
	 * @param timeout
	 *            the timeout
	 */
	private void showOverlay(int timeout) {
		if (mPaused) {
			return;
		}
		// Always restarts the progress loop. Fades in the control bars (or only the background and
		// lock layer when locked), then reschedules FADE_OUT. A timeout of 0 leaves any pending
		// fade-out untouched.
		mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
		if (!mShowing) {
			mShowing = true;
			if (!mLocked) {
				mOverlayHeader.startAnimation(mFadeIn);
				mOverlayHeader.setVisibility(View.VISIBLE);

				mOverlayController.startAnimation(mFadeIn);
				mOverlayController.setVisibility(View.VISIBLE);

				mOverlayProgress.startAnimation(mFadeIn);
				mOverlayProgress.setVisibility(View.VISIBLE);

				if(isViewScale){
					mZoom.startAnimation(mFadeIn);
					mZoom.setVisibility(View.VISIBLE);
				}
			}

			mBackgroundLayout.startAnimation(mFadeIn);
			mBackgroundLayout.setVisibility(View.VISIBLE);

			mLayoutLock.startAnimation(mFadeIn);
			mLayoutLock.setVisibility(View.VISIBLE);

			dimStatusBarEx(false);
		}
		Message msg = mMediaPlayerHandler.obtainMessage(FADE_OUT);
		if (timeout != 0) {
			mMediaPlayerHandler.removeMessages(FADE_OUT);
			mMediaPlayerHandler.sendMessageDelayed(msg, timeout);
		}
		updateOverlayPausePlay();
	}

	/**
	 * Hide overlay.
	 */
	private void hideOverlay() {
		// Stops the progress loop along with hiding the bars. The more-menu is dismissed so it
		// does not float without its anchor.
		if (mShowing) {
			mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
			if (!mLocked) {
				mOverlayHeader.startAnimation(mFadeOut);
				mOverlayHeader.setVisibility(View.INVISIBLE);

				mOverlayController.startAnimation(mFadeOut);
				mOverlayController.setVisibility(View.INVISIBLE);

				mOverlayProgress.startAnimation(mFadeOut);
				mOverlayProgress.setVisibility(View.INVISIBLE);

				if(isViewScale){
					mZoom.startAnimation(mFadeOut);
					mZoom.setVisibility(View.INVISIBLE);
				}
			}

			mBackgroundLayout.startAnimation(mFadeOut);
			mBackgroundLayout.setVisibility(View.GONE);

			mLayoutLock.startAnimation(mFadeOut);
			mLayoutLock.setVisibility(View.INVISIBLE);
			mShowing = false;

			dimStatusBarEx(true);

			if(mPwMoreMenu!=null){
				if(mPwMoreMenu.isShowing())
					mPwMoreMenu.dismiss();
			}
		}
	}

	/**
	 * Dims the status bar in ICS onwards.
	 * 
	 * @param dim
	 *            the dim flag
	 */
	private void dimStatusBarEx(boolean dim) {
		// Changes system bar visibility only on API 16+ or when Lib.hasNavBar() reports a
		// navigation bar.
		if ((Build.VERSION.SDK_INT >= 16) || Lib.hasNavBar()) {
			if (dim) {
				hideSystemUI();
			} else {
				showSystemUI();
			}
		}
	}

	/**
	 * Hide system ui.
	 */
	private void hideSystemUI() {
		int uiOptions = 0;
		if (Build.VERSION.SDK_INT >= 16) {
			// Hides both the status and navigation bars, with sticky immersive mode added on API
			// 19+, so a swipe shows the bars only briefly.
			uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		if (Build.VERSION.SDK_INT >= 19) {
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		if (Build.VERSION.SDK_INT >= 16) {
			getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		}
	}

	/**
	 * Show system ui.
	 */
	private void showSystemUI() {
		if (Build.VERSION.SDK_INT >= 16) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	/**
	 * Update overlay pause play.
	 */
	private void updateOverlayPausePlay() {
		if (player == null) {
			return;
		}
		if (mLocked)
			return;
		// The icon follows the player's real state at the time the posted runnable runs.
		mAsyncTaskHandler.post(new Runnable() {
			public void run() {
				mPlayPause.setImageResource(player.isPlaying() ? R.drawable.vector_pause : R.drawable.vector_play);
			}
		});
	}

	/**
	 * Sets the overlay progress.
	 * 
	 * @return the int
	 */
	private int setOverlayProgress() {
		// Returns 0 and leaves the bar alone while paused or while a seek is in flight, so the
		// thumb does not jump back to the old position.
		if (player == null || mPaused) {
			return 0;
		}
		if (mBuffering) {
			return 0;
		}

		mCurrentPosition = (int) player.getCurrentPosition();
		int duration = (int) player.getDuration();
		mSeekBar.setMax(duration);
		mSeekBar.setProgress(mCurrentPosition);
		if (Build.VERSION.SDK_INT < 16) {
			mSysTime.setText(DateFormat.getTimeFormat(this).format(new Date(System.currentTimeMillis())));
		}
		if (mCurrentPosition >= 0) {
			mTime.setText(Lib.millisToString(mCurrentPosition));
		}

		if (duration >= 0) {

			// In remaining-time mode, a duration of 600000 at position 125000 shows "- " followed
			// by the text for 475000 ms.
			mLength.setText((mDisplayRemainingTime) && (duration > 0) ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
		}
		return mCurrentPosition;
	}

	/**
	 * Can show progress.
	 * 
	 * @return true, if successful
	 */
	private boolean canShowProgress() {
		// The progress loop continues only while the overlay is shown, the user is not dragging,
		// and the video is playing.
		return (player != null) && (!mDragging) && (mShowing) && (player.isPlaying());
	}

	/**
	 * Shows the text information.
	 * 
	 * @param text
	 *            the text
	 */
	private void showInfo(String text, int timeout) {
		// Blank text is ignored. The timed overloads schedule FADE_OUT_INFO, while the untimed one
		// leaves the label up until hideInfo is called, which is how drag previews stay visible.
		if (StringUtil.isBlank(text))
			return;
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, timeout);
	}

	private void showInfo(int resId, int timeout) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(resId);
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, timeout);
	}

	private void showInfo(String text) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
	}

	private void hideInfo(int timeout) {
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, timeout);
	}

	private void hideInfo() {
		hideInfo(0);
	}

	/**
	 * Fade out info.
	 */
	private void fadeOutInfo() {
		if (mInfo.getVisibility() == View.VISIBLE) {
			mInfo.startAnimation(mFadeOut);
			mInfo.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Lock screen.
	 */
	private void lockScreen() {
		// Fades out the header, lock layer and control bars. hideOverlay then only handles the
		// shared background because mLocked is already true.
		showInfo(R.string.locked, 1000);
		mLock.setImageResource(R.drawable.vector_lock_close);
		if (mShowing) {
			mOverlayHeader.startAnimation(mFadeOut);
			mOverlayHeader.setVisibility(View.INVISIBLE);

			mLayoutLock.startAnimation(mFadeOut);
			mLayoutLock.setVisibility(View.INVISIBLE);

			mOverlayController.startAnimation(mFadeOut);
			mOverlayController.setVisibility(View.INVISIBLE);

			mOverlayProgress.startAnimation(mFadeOut);
			mOverlayProgress.setVisibility(View.INVISIBLE);

		}
		hideOverlay();
	}

	/**
	 * Unlock screen.
	 */
	private void unlockScreen() {
		showInfo(R.string.unlocked, 1000);
		mLock.setImageResource(R.drawable.vector_lock_open);
		// Forcing mShowing to false makes showOverlay run its full fade-in even if the overlay was
		// marked visible.
		mShowing = false;
		showOverlay();
	}

	/**
	 * Sets the orientation mode locked.
	 */
	@SuppressWarnings("deprecation")
	private void lockScreenOrientation() {
		if (Build.VERSION.SDK_INT >= 18) {
			setRequestedOrientation(14); // SCREEN_ORIENTATION_LOCKED:
										 // Available since API 18
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(7); // SCREEN_ORIENTATION_SENSOR_PORTRAIT
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(6); // SCREEN_ORIENTATION_SENSOR_LANDSCAPE
		}
	}

	/**
	 * Unlock screen orientation.
	 */
	private void unlockScreenOrientation() {
		setRequestedOrientation(2); // SCREEN_ORIENTATION_USER
	}

	/**
	 * Monitor repeat end.
	 */
	private void monitorRepeatEnd() {
		// Checked once per second by the REPEAT_MODE loop, so playback can pass the end point by
		// up to about a second before jumping back.
		mMediaPlayerHandler.removeMessages(REPEAT_MODE);
		if (player != null && mRepeatMode) {
			if (player.getCurrentPosition() > mRepeatEnd) {
				seekTo((int) mRepeatStart);
			}
		}
	}

	/**
	 * Sets the repeat section.
	 */
	private void setRepeatSection() {
		int currentPosition = (int) player.getCurrentPosition();

		if (mSeekBar != null) {
			// BaseSeekBar returns the step reached. -1 means too short, -2 means invalid, 1001
			// clears, 1002 marks the start, and 1003 marks the end and starts looping. The button
			// therefore cycles start, end, off.
			int repeat = mSeekBar.setRepeatSection(currentPosition);

			switch (repeat) {
				case -1:
					toast(getResources().getString(R.string.toast_too_short_repeat));
					break;
				case -2:
					toast(getResources().getString(R.string.toast_invalid_repeat));
					break;
				case 1001:
					mRepeatMode = false;
					mRepeatEnd = -1;
					mRepeatStart = -1;
					mRepeat.setBackgroundResource(R.drawable.p_repeat_0);
					break;
				case 1002:
					mRepeatStart = currentPosition;
					mRepeat.setBackgroundResource(R.drawable.p_repeat_1);
					break;
				case 1003:
					mRepeatMode = true;
					mRepeatEnd = currentPosition;
					seekTo((int) mRepeatStart);
					mMediaPlayerHandler.sendEmptyMessage(REPEAT_MODE);
					mRepeat.setBackgroundResource(R.drawable.p_repeat_2);
					break;
			}
		}
	}

	/**
	 * Change audio focus.
	 * 
	 * @param acquire
	 *            the acquire
	 */
	private void changeAudioFocus(boolean acquire) {
		// The listener ignores focus changes; focus is requested when playback is prepared and
		// abandoned at the end or on destroy.
		if (mAudioFocusListener == null) {
			mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

				public void onAudioFocusChange(int focusChange) {

				}
			};
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			if (acquire) {
				am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			} else {
				am.abandonAudioFocus(mAudioFocusListener);
			}
		}
	}

	/**
	 * Handles the player messages.
	 */
	private static class MediaPlayerHandler extends WeakHandler<MediaPlayerActivity> {
		MediaPlayerHandler(MediaPlayerActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			// WeakHandler returns null once the activity is gone, and late messages are then
			// dropped.
			MediaPlayerActivity owner = getOwner();
			if (owner == null)
				return;
			switch (msg.what) {
				case END_REACHED:
					// Releases audio focus and resets the button. dialogEndReached also stops the
					// timers and sends the final report.
					owner.changeAudioFocus(false);
					owner.mPlaying = false;
					owner.mPlayPause.setImageResource(R.drawable.vector_play);
					owner.dialogEndReached();
					break;
				case REPEAT_MODE:
					if (owner.mRepeatMode) {
						owner.monitorRepeatEnd();
						// Reschedules itself every second until mRepeatMode is cleared.
						owner.mMediaPlayerHandler.sendMessageDelayed(owner.mMediaPlayerHandler.obtainMessage(REPEAT_MODE), 1000);
					}
					break;
				case PREPARED_ERROR:
					// Hides the preroll image and releases the player before the error dialog, so
					// nothing keeps decoding behind it.
					if (owner.ivImage != null) {
						owner.ivImage.startAnimation(owner.mFadeOut);
						owner.ivImage.setVisibility(View.GONE);
					}
					if (owner.player != null) {
						owner.player.stop();
						owner.player.release();
						owner.player = null;
					}
					owner.dialogError(100,"네트워크 환경이 원할하지 않습니다. 네크워크 연결 상태를 확인해주세요.");
					break;
				case SURFACE_SIZE:
					owner.changeSurfaceSize();
					break;
				case FADE_OUT:
					owner.hideOverlay();
					break;
				case FADE_OUT_INFO:
					owner.fadeOutInfo();
					break;
				case SHOW_PROGRESS:
					// Aligns the next tick to the next whole second of playback: at position 12345
					// the delay is 1000 - 345 = 655 ms.
					int pos = owner.setOverlayProgress();
					if (owner.canShowProgress()) {
						msg = obtainMessage(SHOW_PROGRESS);
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;
				case PREPARED:

					// 미라캐스트 탐지 시 재생 차단
					if (owner.isViewMiracastAlert) {
						return;
					}

					// A detected external display blocks playback. Otherwise the sequence is: hide
					// the preroll image, take audio focus, start, then show the controls and
					// accept headset keys.
					if (owner.ivImage != null) {
						owner.ivImage.startAnimation(owner.mFadeOut);
						owner.ivImage.setVisibility(View.GONE);
					}

					owner.changeAudioFocus(true);

					owner.startPlayBack();
					owner.stopLoadingAnimation();
					owner.showOverlay(owner.mOverlayTimeout);
					MediaButtonIntentReceiver.setHeadsetEventListener(owner);
					if (data != null) {
						if (data.arrayListBookmark != null) {
							// Bookmarks are drawn one second later through INIT_LIST, which first
							// sets the seek-bar maximum from the duration.
							owner.mMediaPlayerHandler.sendMessageDelayed(owner.mMediaPlayerHandler.obtainMessage(INIT_LIST), 1000);
						}
						owner.startStudyTimer();
						owner.startRateTimeTimer();
						owner.startRateStudyTimeTimer();
					}
					owner.scheduleSubtitleListener();
					owner.startDetectCaptureTimer();
					if (data != null) {
						if (StringUtil.isNotBlank(data.lmsReqTime) && !StringUtil.equals(data.lmsReqTime, "0")) {
							// Report periods in data are whole seconds. For example, "60" sends
							// the first report after 60 s and then every 60 s. A value that does
							// not parse stays 0, and startLMSSend then schedules nothing.
							long LMSPeriodTime = 0;
							try {
								LMSPeriodTime = Integer.parseInt(data.lmsReqTime.trim());
							} catch (NumberFormatException e) {
							}
							owner.startLMSSend(LMSPeriodTime, LMSPeriodTime);
						}
						if (data != null && StringUtil.isNotBlank(data.authReqTime) && !StringUtil.equals(data.authReqTime, "0")) {
							long AUTHPeriodTime = 0;
							try {
								AUTHPeriodTime = Integer.parseInt(data.authReqTime.trim());
							} catch (NumberFormatException e) {
							}

							// Authorization starts immediately (delay 0) and repeats at the parsed
							// period.
							owner.startAuth(data.authUrl, data.siteId, data.userId, data.playId, Lib.getAndroidID(owner.getApplicationContext()), data.mrl, 0, AUTHPeriodTime);
						}
						if (StringUtil.isNotBlank(data.drmAuthTime)) {
							long DRMPeriodTime = 0;
							try {
								DRMPeriodTime = Integer.parseInt(data.drmAuthTime.trim());
							} catch (NumberFormatException e) {
							}
							// The first DRM check runs 10 seconds in. A period that parses to 0
							// gives a single check, and periods under 10 are raised to 10.
							owner.startDRMSend(10, DRMPeriodTime);
						}
					}
					break;
				case BUFFERING_START:
					if (ConfigurationManager.getIsSeekLoading(owner.getApplicationContext())) {
						owner.startLoadingAnimation();
					}
					break;
				case BUFFERING_END:
					owner.mBuffering = false;
					owner.stopLoadingAnimation();
					break;
				case PREPARED_SEEK:
					
					// 미라캐스트 탐지 시 재생 차단
					if (owner.isViewMiracastAlert) {
						return;
					}
					
					if (owner.ivImage != null) {
						owner.ivImage.startAnimation(owner.mFadeOut);
						owner.ivImage.setVisibility(View.GONE);
					}

					owner.changeAudioFocus(true);
					owner.startPlayBack();
					if(owner.player!=null){
						// Unlike PREPARED, this path seeks to the saved resume position right
						// after starting. It sends INIT_LIST whenever data exists, even without a
						// bookmark list.
						owner.player.seekTo((int)owner.mPlaySeekPosition);
					}
					owner.stopLoadingAnimation();
					owner.showOverlay(owner.mOverlayTimeout);
					MediaButtonIntentReceiver.setHeadsetEventListener(owner);
					if (data != null) {
						owner.mMediaPlayerHandler.sendMessageDelayed(owner.mMediaPlayerHandler.obtainMessage(INIT_LIST), 1000);
						owner.startStudyTimer();
						owner.startRateTimeTimer();
						owner.startRateStudyTimeTimer();
					}
					owner.scheduleSubtitleListener();
					owner.startDetectCaptureTimer();

					if (data != null) {
						if (StringUtil.isNotBlank(data.lmsReqTime) && !StringUtil.equals(data.lmsReqTime, "0")) {
							long LMSPeriodTime = 0;
							try {
								LMSPeriodTime = Integer.parseInt(data.lmsReqTime.trim());
							} catch (NumberFormatException e) {
							}
							owner.startLMSSend(LMSPeriodTime, LMSPeriodTime);
						}
						if (data != null && StringUtil.isNotBlank(data.authReqTime) && !StringUtil.equals(data.authReqTime, "0")) {
							long AUTHPeriodTime = 0;
							try {
								AUTHPeriodTime = Integer.parseInt(data.authReqTime.trim());
							} catch (NumberFormatException e) {
							}

							owner.startAuth(data.authUrl, data.siteId, data.userId, data.playId, Lib.getAndroidID(owner.getApplicationContext()), data.mrl, 0, AUTHPeriodTime);
						}
						if (StringUtil.isNotBlank(data.drmAuthTime)) {
							long DRMPeriodTime = 0;
							try {
								DRMPeriodTime = Integer.parseInt(data.drmAuthTime.trim());
							} catch (NumberFormatException e) {
							}
							owner.startDRMSend(10, DRMPeriodTime);
						}
					}
					break;
				case INIT_LIST:
					if(owner.player!=null){
						// The maximum must be set before bookmarks are drawn so their markers land
						// at the right spot.
						int duration = (int) owner.player.getDuration();
						owner.mSeekBar.setMax(duration);
					}
					if (owner != null && data != null) {
						owner.initList(data.arrayListBookmark, data.arrayListIndex);
					}
					break;
				case SCHEDULE_SUBTITLE:
					if(owner.player!=null){
						// Feeds the subtitle track the position and re-posts itself every 500 ms
						// until cancelScheduleSubtitle removes it.
						owner.mSmiTrack.onTimedEvent(0, owner.player.getCurrentPosition());
					}
					owner.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500L);
					break;
				case RESET_PRESSED_SPACE_BAR:
					PRESSED_SPACE_BAR = false;
					break;
			}
		}
	}

	/**
	 * Rate timer task.
	 */
	private class RateTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs every 200 ms and adds 0.2 s only while actively playing, so mBaseTime
			// approximates seconds actually played. It is reset after each study-history
			// broadcast.
			if (mPlaying && (!mFinished) && (!mPaused)) {
				mBaseTime += 0.2;
			}
		}
	};

	/**
	 * Times timer task.
	 */
	private class TimesTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs every second. It counts study seconds while playing and, with a progress limit,
			// raises mMaxTime to the furthest position reached. For example, mMaxTime 120000 and
			// position 121500 give 121500, and the seek-bar update is posted to the main thread.
			if (mPlaying && (!mFinished) && (!mPaused)) {
				mStudyTime++;
			}
			if(mUseMaxTime){
				final MediaPlayer mp = player;
				if ((!mFinished) && (!mPaused) && (mp != null)) {
					final int current = (int) mp.getCurrentPosition();
					if (current > mMaxTime) {
						mMaxTime = (long) current;
						mAsyncTaskHandler.post(new Runnable() {
							public void run() {
								mSeekBar.renewMaxTimeCur(current);
							}
						});
					}
				}
			}
		}
	}

	private class RateStudyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs every mStudyTimePeriod seconds. Base and rate times go out in minutes with one
			// decimal, and progress-time is the furthest position in milliseconds, or empty when
			// it is 0.
			if ((player != null) && (mStudyTimePeriod > 9)) {
				String maxTime = "";
				if (mMaxTime > 0) {
					maxTime = Long.toString(mMaxTime);
				}

				boolean isPlaying = player.isPlaying();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("course-id", data.courseID);
					jsonObject.put("lecture-id", data.lectureID);
					jsonObject.put("base-time", getBaseTime());
					jsonObject.put("rate-time", getRateTime());
					jsonObject.put("current-position", player.getCurrentPosition() / 1000);
					jsonObject.put("progress-time", maxTime);
					jsonObject.put("bookmark-list", makeBookmarkList());
					jsonObject.put("is-playing", isPlaying);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Intent intent = new Intent("action_study_history");
				intent.putExtra("key_study_history", jsonObject.toString());
				sendBroadcast(intent);
				mBaseTime = 0;
			}
		}
	}

	private class DetectCaptureTask extends TimerTask {
		
		/**
		 * Package names checked with Lib.isRunningProcess; a match pauses playback and shows the
		 * capture dialog.
		 */
		private final String[] detectProcess = { "com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview" };

		@Override
		public void run() {

			// Once the capture alert has been shown the timer cancels itself. Several matches in
			// one pass post several runnables, but dialogCaptureDetect shows the dialog only once.
			if (isViewCaptureAlert) {
				stopDetectCaptureTimer();
			} else {

				for (String detect : detectProcess) {
					if (Lib.isRunningProcess(getApplicationContext(), detect)) {
						mAsyncTaskHandler.post(new Runnable() {
							public void run() {
								pausePlay();
								dialogCaptureDetect();
							}
						});
					}
				}
			}
		}
	}

	private class HDMIPluggedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			// Either HDMI action with state true pauses playback and raises the external-display
			// dialog, which ends the activity when answered.
			if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
				boolean plugged = intent.getBooleanExtra("state", false);
				if (plugged) {
					if (player != null) {
						if (player.isPlaying()) {
							pausePlay();
						}
					}
					dialogMiracastDetect();
				}
			}
		}
	}

	/**
	 * Network state receiver.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			// Registered only under the Wi-Fi-only setting, and ignored while paused. With no
			// active network the error-notice button is hidden and nothing else happens.
			if (mPaused) {
				return;
			}
			String action = intent.getAction();
			if ((action != null) && (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))) {
				NetworkInfo ni = null;
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (cm != null) {
					ni = cm.getActiveNetworkInfo();
				}
				if (ni == null) {
					mPlayerError.setVisibility(View.GONE);
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
					rlp.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
					mTitle.setLayoutParams(rlp);

					return;
				}

				if (Lib.isNetworkAvailable(getApplicationContext())) {
					mPlayerError.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
					rlp.addRule(RelativeLayout.LEFT_OF, R.id.player_error);
					mTitle.setLayoutParams(rlp);
				} else {
					mPlayerError.setVisibility(View.GONE);
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
					rlp.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
					mTitle.setLayoutParams(rlp);
				}

				// Switching to any network type other than Wi-Fi pauses playback, saves the
				// position and shows a dialog. The user can then resume or leave.
				if ((ni.getTypeName() != null) && (!ni.getTypeName().equals("WIFI"))
						&& (!mNetworkChangeAlert)) {
					pausePlay();
					if (player != null) {
						ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition());
					}
					startLoadingAnimation();
					dialogNetworkChangeAlert();

				}

			}
		}
	};

	/**
	 * Receiver of headset removal intent.
	 */
	private class HeadsetStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			// A noisy-audio event pauses playback. A headset plug event with a nonzero state
			// resumes it if it was stopped.
			int state = intent.getIntExtra("state", 0);
			if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				if ((player != null) && (player.isPlaying())) {
					player.pause();
				}
			} else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && (state != 0)) {
				if ((player != null) && (!player.isPlaying())) {
					player.start();
				}
			}
		}
	};

	/**
	 * Adds or removes the media router callback.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void mediaRouterAddCallback(boolean add) {
		// Adding or removing needs API 17 and an existing router; otherwise nothing happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (mMediaRouter != null) {
				if (add) {
					mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
				} else {
					mMediaRouter.removeCallback(mMediaRouterCallback);
				}
			}
		}
	}

		/**
		 * Does nothing if already registered or if the Wi-Fi-only setting is off.
		 */
		private void startNetworkStateReceiver() {
			if(netStateReceiver!=null){
				return;
			}
	
			if(!ConfigurationManager.getWiFiOnly(getApplicationContext())){
				return;
			}
	
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction("android.net.wifi.STATE_CHANGE");
			filter.addAction("android.net.wifi.RSSI_CHANGED");
			netStateReceiver = new NetworkStateReceiver();
			registerReceiver(netStateReceiver, filter);
		}

	private void stopNetworkStateReceiver() {

		// Mirrors the start condition: it unregisters only when the Wi-Fi-only setting is on.
		if(!ConfigurationManager.getWiFiOnly(getApplicationContext())){
			return;
		}

		if (netStateReceiver != null) {
			unregisterReceiver(netStateReceiver);
			netStateReceiver = null;
		}
	}

		/**
		 * Listens for HDMI only when external display is not allowed by configuration, and
		 * registers at most once.
		 */
		private void startHDMIReceiver() {
			if(hdmiReceiver!=null){
				return;
			}
	
			if(!ConfigurationManager.getAllowMiracast(getApplicationContext())){
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.intent.action.HDMI_PLUGGED");
				filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
				hdmiReceiver = new HDMIPluggedReceiver();
				registerReceiver(hdmiReceiver, filter);
			}
		}

	private void stopHDMIReceiver() {

		if(!ConfigurationManager.getAllowMiracast(getApplicationContext())){
			if (hdmiReceiver != null) {
				unregisterReceiver(hdmiReceiver);
				hdmiReceiver = null;
			}
		}
	}

	/**
	 * Another player instance can broadcast this action to make this one close with a toast.
	 */
	private void startRequestPlayer() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.action.kr.ixtevio.lib.zoneplayer.RequestPlayer");
		mRequestPlayerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Lib.toaster(getApplicationContext(), R.string.toast_request_player_end);
				finishActivity();
			}
		};
		registerReceiver(mRequestPlayerReceiver, filter);
	}

	private BroadcastReceiver mRequestPlayerReceiver;

	private void stopRequestPlayer() {
		if (mRequestPlayerReceiver != null) {
			unregisterReceiver(mRequestPlayerReceiver);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void startMediaRouterCallback() {

		// Needs API 17, and runs once unless external display is allowed. If a presentation
		// display is already selected, it stops the player and shows the alert; the callback does
		// the same for later route changes.
		if (Build.VERSION.SDK_INT < 17) {
			return;
		}

		if (mMediaRouter != null && mMediaRouterCallback != null) {
			return;
		}
		if (ConfigurationManager.getAllowMiracast(getApplicationContext())) {
			return;
		}
		mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
		MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
		if (route.getPresentationDisplay() != null) {
			if(player!= null){
				if (player.isPlaying()) {
					player.stop();
				}				
			}
			dialogMiracastDetect();
		}
		mMediaRouterCallback = new MediaRouter.SimpleCallback() {
			public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
				if (info.getPresentationDisplay() != null) {
					if(player!= null){
						if (player.isPlaying()) {
							player.stop();
						}
					}
					dialogMiracastDetect();
				}
			}
		};
		mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
	}

		private void stopMediaRouterCallback() {

			if (Build.VERSION.SDK_INT < 17) {
				return;
			}
	
			if (mMediaRouter != null && mMediaRouterCallback != null) {
				return;
			}
			if (ConfigurationManager.getAllowMiracast(getApplicationContext())) {
				return;
			}

			if (mMediaRouter != null) {
					mMediaRouter.removeCallback(null);
		}
	}

	/**
	 * Gets the hardware settings.
	 */
	private void getHardwareSettings() {
		// Records the music volume only when the restore setting is on. restoreHardwareSettings
		// writes it back on destroy.
		if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
			AudioManager am = mAudioManager;
			restoreVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * Restore hardware settings.
	 */
	private void restoreHardwareSettings() {
		if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
			if (mAudioManager != null) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
			}
		}
	}

	/**
	 * Make bookmark list.
	 * 
	 * @return the string
	 */
	private String makeBookmarkList() {
		// Joins bookmark start seconds with commas, skipping null or blank entries; for example
		// "30,95".
		StringBuilder sb = new StringBuilder();
		boolean first = true;

		for (BookmarkData itemData : data.arrayListBookmark) {
			if (itemData == null || StringUtil.isBlank(itemData.startTime)) {
				continue;
			}
			if (first) {
				first = false;
			} else {
				sb.append(",");
			}
			try {
				sb.append(itemData.startTime);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Make drm url.
	 * 
	 * @param data
	 *            the data
	 * @return the string
	 */
	private String makeDRMURL(ZonePlayerData data) {
		String url = null;
		String authId = "";
		String extinfo = "";

		// Builds a URL only when userId and the DRM URL are both present, and returns null
		// otherwise. "&" joins the parameters when the base already has a query string. MODE is
		// "DRM" for local files and "STREAMING" otherwise.
		if (data != null && StringUtil.isNotBlank(data.userId) && StringUtil.isNotBlank(data.drmAuthUrl)) {
			String separator = "?";
			if (data.drmAuthUrl.contains("?")) {
				separator = "&";
			}

			if(StringUtil.isNotBlank(data.drmAuthId)){
				try {
					authId = URLEncoder.encode(data.drmAuthId, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					authId = data.drmAuthId;
				}
			}

			if (StringUtil.isNotBlank(data.extInfo)) {
				try {
					extinfo = URLEncoder.encode(data.extInfo, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					extinfo = data.extInfo;
				}
			}

			url = data.drmAuthUrl + separator +
					"userid" + '=' + Uri.encode(data.userId) + '&' +
					"drmauthid" + '=' + authId + '&' +
					"extinfo" + '=' + extinfo + '&' +
					"deviceinfo" + '=' + Lib.getAndroidID(getApplicationContext()) + '&' +
					"status" + "=1" + '&' +
					"MODE" + '=' + (StringUtil.equals(data.isLocalPlay, "1") ? "DRM" : "STREAMING");
		}
		return url;
	}

	/**
	 * Takes the response string and parses it as a plain auth response.
	 * 
	 * @param is
	 *            the response
	 */
	private void parseAuthPlainResponse(String is) {

		// Only a plain "0" counts as a failed authorization: it shows a toast and closes the
		// player. Any other text is ignored.
		if(is!=null){
			if(is.trim().equals("0")){
				mAsyncTaskHandler.post(new Runnable() {
					public void run() {
						toast(getResources().getString(R.string.toast_fail_auth_user));
					}
				});
				finishActivity();
			}
		}
	}

	private void parseAuthResponse(JSONObject json) {
		if (json == null) {
			return;
		}
		try {
			String code = null;
			// A missing code is treated as "1", so only an explicit code "0" ends playback, with
			// the server message or a default one.
			if (json.has("code")) {
				code = json.getString("code");
			} else {
				code = "1";
			}
			String message = null;
			if (json.has("message")) {
				message = json.getString("message");
			} else {
				message = getResources().getString(R.string.toast_fail_auth_user);
			}
			if (StringUtil.equals(code, "0")) {
				final String finalMessage = message;
				mAsyncTaskHandler.post(new Runnable() {
					public void run() {
						toast(finalMessage);
					}
				});
				finishActivity();
			}
		} catch (JSONException e) {
		    Lib.log("auth response json fail: " + json.toString());
		}
	}

	/**
	 * Takes the response string and parses it as a plain drm auth response.
	 * 
	 * @param is
	 *            the response
	 */
	private void parseDRMPlainResponse(String is) {
		// A plain "0" shows the DRM error dialog on the main thread.
		if(is!=null){
			if(is.trim().equals("0")){
				mAsyncTaskHandler.post(new Runnable() {
					public void run() {
						dialogDRMError(null);
					}
				});
			}
		}
	}

	/**
	 * Parses the json as a drm auth response.
	 * 
	 * @param json
	 *            the json
	 */
	private void parseDRMResponse(JSONObject json) {
		if (json == null) {
			return;
		}
		try {
			String code = null;
			// Any code other than "1", including a missing one, stops playback and shows the DRM
			// dialog. Malformed JSON shows the dialog with the default message.
			if (json.has("code")) {
				code = json.getString("code");
			}

			String message = null;
			if (json.has("message")) {
				message = json.getString("message");
			}

			if (!StringUtil.equals(code, "1")) {
				if ((player != null) && (player.isPlaying())) {
					player.stop();
				}
				dialogDRMError(message);
			}
		} catch (JSONException e) {
			dialogDRMError(null);
		}
	}

	/**
	 * Parses the response string as a LMS response.
	 * 
	 * @param response
	 *            the response
	 * @return true, if successful
	 */
	private boolean parseLMSResponse(String response) {
		boolean result = false;
		if (StringUtil.isNotBlank(response)) {
			JSONObject json;
			try {
				json = new JSONObject(response);
				String code = null;
				if (json.has("code")) {
					code = json.getString("code");
				}
				if (StringUtil.equals(code, "1")) {
					result = true;
				}
			} catch (JSONException e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 저장된 재생 시간과 수강 시간을 로컬 디비에 저장한다.
	 * 
	 * @param playCurTime
	 *            재생 시간
	 * @param studyTime
	 *            수강 시간
	 * @param progressTime
	 *            최대 진도 시간
	 */
	private void saveLMSInfoToLocalDB(long playCurTime, long studyTime, long progressTime) {
		// Writes only for local files that have a fileId. The progress time is stored only when a
		// progress limit is in use, and null otherwise.
		if ((data != null) && (data.isLocalPlay != null) && (StringUtil.equals(data.isLocalPlay, "1"))) {
			if ((StringUtil.isNotBlank(data.fileId))) {
				if (mUseMaxTime) {
					cb.saveStudyProgress(data.fileId, Long.toString(playCurTime), Long.toString(studyTime), Long.toString(progressTime));
				} else {
					cb.saveStudyProgress(data.fileId, Long.toString(playCurTime), Long.toString(studyTime), null);
				}
			}
		}
	}

	/**
	 * Start detect capture timer.
	 */
	private void startDetectCaptureTimer() {

		// Skipped when capture is allowed. Otherwise a single timer checks 3 seconds after start
		// and every 3 seconds after that.
		if (ConfigurationManager.getAllowCapture(getApplicationContext())) {
			return;
		}

		if (timerDetectCapture == null) {
			timerDetectCapture = new Timer();
			timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
		}
	}

	/**
	 * Stop detect capture timer.
	 */
	private void stopDetectCaptureTimer() {
		if (timerDetectCapture != null) {
			timerDetectCapture.cancel();
			timerDetectCapture = null;
		}
	}

	/**
	 * Start times timer.
	 */
	private void startStudyTimer() {
		// Also marks playback as active, so counting starts at once. The one-second timer is
		// created only once.
		mPlaying = true;
		if (timerTimes == null) {
			timerTimes = new Timer();
			timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
		}
	}

	/**
	 * Stop times timer.
	 */
	private void stopStudyTimer() {
		if (timerTimes != null) {
			timerTimes.cancel();
			timerTimes = null;
		}
	}

	/**
	 * Start rate time timer.
	 */
	private void startRateTimeTimer() {
		// Only when the study period is above 9 seconds. It restarts the 200 ms accumulator,
		// replacing any running one.
		if (mStudyTimePeriod > 9) {
			stopRateTimeTimer();
			if (mTimerRateTime == null) {
				mTimerRateTime = new Timer();
				mTimerRateTime.schedule(new RateTimerTask(), 0, 200);
			}
		}
	}

	/**
	 * Stop rate time timer.
	 */
	private void stopRateTimeTimer() {
		if (mTimerRateTime != null) {
			mTimerRateTime.cancel();
			mTimerRateTime = null;
		}
	}

	private void startRateStudyTimeTimer() {
		// Broadcasts every mStudyTimePeriod seconds; for example, 30 gives a first broadcast after
		// 30000 ms and then every 30000 ms.
		if ((mStudyTimePeriod > 9) && (mTimerRateStudyTime == null)) {
			mTimerRateStudyTime = new Timer();
			mTimerRateStudyTime.schedule(new RateStudyTimerTask(), mStudyTimePeriod * 1000L, mStudyTimePeriod * 1000L);
		}
	}

	private void stopRateStudyTimeTimer() {
		if (mTimerRateStudyTime != null) {
			mTimerRateStudyTime.cancel();
			mTimerRateStudyTime = null;
		}
	}

	/**
	 * Start lms send.
	 * 
	 * @param delay
	 *            the delay
	 * @param period
	 *            the period
	 */
	private void startLMSSend(long delay, long period) {
		// A period of 0 sends nothing, and periods under 10 are raised to 10 seconds. Any earlier
		// LMS timer is cancelled first.
		if (period == 0) {
			return;
		}
		stopLMSSend();
		timerLMS = new Timer();
		if (period < 10) {
			period = 10;
		}
		timerLMS.schedule(new LMSTimerTask2(), delay * 1000L, period * 1000L);
	}

	/**
	 * Stop lms send.
	 */
	private void stopLMSSend() {
		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}
	}

	/**
	 * Start drm auth send.
	 * 
	 * @param delay
	 *            the delay
	 * @param period
	 *            the period
	 */
	private void startDRMSend(long delay, long period) {
		// Any earlier DRM timer is cancelled first. A period of 0 runs one check after the delay,
		// and other values repeat at a minimum of 10 seconds.
		stopDRMSend();
		timerDRM = new Timer();
		if (period == 0) {
			timerDRM.schedule(new DRMTimerTask(), delay * 1000L);
		} else {
			if (period < 10) {
				period = 10;
			}
			timerDRM.schedule(new DRMTimerTask(), delay * 1000L, period * 1000L);
		}
	}

	/**
	 * Stop drm auth send.
	 */
	private void stopDRMSend() {
		if (timerDRM != null) {
			timerDRM.cancel();
			timerDRM = null;
		}
	}

	private void startSingleLMSSend(final long current, final boolean isPlaying) {

		// Runs at most once per resume cycle and only with launch data. The report runs on a new
		// thread because it writes the database and broadcasts.
		if (mLastLMSSend) {
			return;
		}
		if (data == null) {
			return;
		}
		mLastLMSSend = true;
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				// The counters are read when the thread runs and zeroed after the broadcast, so
				// the next session reports only time accumulated after this point.
				saveLMSInfoToLocalDB(current / 1000, mStudyTime, mMaxTime / 1000);

				if (data == null) {
					return;
				}

				String maxTime = "";
				if (mMaxTime > 0) {
					maxTime = Long.toString(mMaxTime);
				}

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("course-id", data.courseID);
					jsonObject.put("lecture-id", data.lectureID);
					jsonObject.put("base-time", getBaseTime());
					jsonObject.put("rate-time", getRateTime());
					jsonObject.put("current-position", current / 1000);
					jsonObject.put("progress-time", maxTime);
					jsonObject.put("bookmark-list", makeBookmarkList());
					jsonObject.put("is-playing", isPlaying);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Intent intent = new Intent("action_study_history");
				intent.putExtra("key_study_history", jsonObject.toString());

				sendBroadcast(intent);
				mBaseTime = 0;
				mStudyTime = 0;
				mMaxTime = 0;
			}
		});
		
		thread.start(); // 스레드 동작 시작
	}

	private void startAuth(String url, String siteId, String userId, String playId, String deviceId, String mrl, long delay, long period) {
		// Each call creates a new NetworkManager that reports results to onAuthorization.
		authMgr = new NetworkManager(getApplicationContext());
		authMgr.startAuth(url, siteId, userId, playId, deviceId, mrl, this/* AuthorizationListener */, delay, period);
	}

	private void stopAuth() {
		if (authMgr != null) {
			// Stopping also tells the server that playback ended, using the same identifiers the
			// authorization started with.
			authMgr.stopAuth();
			authMgr.sendAuthEnd(data.authUrl, data.siteId, data.userId, data.playId, Lib.getAndroidID(getApplicationContext()), data.mrl);
			authMgr = null;
		}
	}

	/**
	 * Display a dialog asking whether to finish the playback.
	 */
	private void dialogFinishDialog() {
		// Skipped while finishing, because showing a fragment dialog then is not allowed.
		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(DIALOG_FINISH_YES_NO, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * Display a dialog asking whether to continue from the saved play time.
	 *
	 */
	private void dialogPlayContinue(String playTime) {

		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		// playTime is the formatted saved position; the answer arrives in onDialog as
		// DIALOG_CONTINUE_YES_NO.
		String message = String.format(getResources().getString(R.string.dialog_message_continue_yes_no), playTime);
		dialog = PlayerDialog.getInstance(DIALOG_CONTINUE_YES_NO, 0, message, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * Display a dialog when video can not be played. It can be from a network or a device issue.
	 * 
	 * @param errorId
	 *            the error id
	 */
	private void dialogError(int errorId) {
		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(DIALOG_ERROR_FINISH, errorId, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * Display a dialog when video can not be played. It can be from a network or a device issue.
	 * 
	 * @param errorId
	 *            the error id
	 * @param param
	 *            the param
	 */
	private void dialogError(int errorId, String param) {
		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(DIALOG_ERROR_FINISH, errorId, param, MediaPlayerActivity.this);
		// Showing can throw when the activity state is already saved, for example on
		// PREPARED_ERROR arriving in the background; the exception is only logged.
		try {
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Display a dialog when the user has no access to a network and the videos aren't downloaded to the device.
	 */
	private void dialogNetworkWarning() {

		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(DIALOG_NETWORK_WARNING, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogNetworkChangeAlert() {

		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		// Shows at most one network-change dialog until the user answers it.
		if (!mNetworkChangeAlert) {
			dialog = PlayerDialog.getInstance(DIALOG_NETWORK_CHANGE, MediaPlayerActivity.this);
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
			mNetworkChangeAlert = true;
		}
	}

	private void dialogMediaError() {
		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(DIALOG_MEDIA_ERROR, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogMiracastDetect() {

		// After the first alert the flag stays set, which also makes PREPARED and PREPARED_SEEK
		// skip starting playback.
		if (isViewMiracastAlert) {
			return;
		}

		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		pausePlay();
		dialog = PlayerDialog.getInstance(DIALOG_MIRACAST_DETECT, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		isViewMiracastAlert = true;
	}

	private void dialogCaptureDetect() {

		// Shown once; the flag also makes DetectCaptureTask cancel its timer.
		if (isViewCaptureAlert) {
			return;
		}
		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		pausePlay();
		dialog = PlayerDialog.getInstance(DIALOG_DETECT_CAPTURE, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		isViewCaptureAlert = true;
	}

	private void dialogDRMError(String message) {

		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		// Uses DIALOG_ROOTING_DETECT, which onDialog answers by finishing. It stops the DRM timer
		// so the dialog is not raised again.
		pausePlay();
		if (StringUtil.isNotBlank(message)) {
			dialog = PlayerDialog.getInstance(DIALOG_ROOTING_DETECT, 0, message, MediaPlayerActivity.this);
		} else {
			dialog = PlayerDialog.getInstance(DIALOG_ROOTING_DETECT, 0, getResources().getString(R.string.dialog_message_drm_error), MediaPlayerActivity.this);
		}

		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		stopDRMSend();
	}

	/**
	 * Display a dialog, for the finished video, to ask the user to open it again or go back to the list of media.
	 */
	private void dialogEndReached() {

		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		try{
			// Shows the end dialog only once, then stops every scheduled task and sends the final
			// report with the end position.
			if (!mPlayCompleteDialog) {
				dialog = PlayerDialog.getInstance(DIALOG_END_REACHED, MediaPlayerActivity.this);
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
		stopStudyTimer();
		if(player!=null){
			startSingleLMSSend(player.getCurrentPosition(), player.isPlaying());
		}
		stopRateTimeTimer();
		stopRateStudyTimeTimer();
	}

	private void dialogUpdateAlert() {
		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(DIALOG_UPDATE_YES_NO, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogOverlayPermission() {
		if (MediaPlayerActivity.this.isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(DIALOG_OVERLAY_PERMISSION, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * Display a dialog to select the decoder
	 */
	private void dialogDecoderSetting() {
		// Settings dialogs open only while playing; a paused or finishing activity ignores the
		// row.
		if (!mPaused && !isFinishing()) {
			SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener);
			dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
		}
	}

	/**
	 * Display a dialog to select skip setting
	 */
	private void dialogSkipSetting() {
		if (!mPaused && !isFinishing()) {
			EditTextDialog dialog = EditTextDialog.getInstance(2, mSkipSettingListener);
			dialog.show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
		}
	}

	/**
	 * Display a dialog to select a orientation
	 */
	private void dialogOrientation() {
		if (!mPaused && !isFinishing()) {
			SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(1, ConfigurationManager.getRotation(getApplicationContext()), orientationSettingsListener);
			dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
		}
	}

	/**
	 * Applies the rotation setting: 0 sensor, 1 sensor landscape, 2 sensor portrait.
	 */
	private void setRotation(int rotationType) {
		// 0 follows the sensor, 1 keeps sensor landscape and 2 keeps sensor portrait; any other
		// value leaves the orientation unchanged.
		switch (rotationType) {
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
	 * Inits the list.
	 * 
	 * @param bookmarkList
	 *            the bookmark list
	 * @param indexList
	 *            the index list
	 */
	private void initList(ArrayList<BookmarkData> bookmarkList, ArrayList<IndexData> indexList) {
		// Rebuilds the popup list from the launch bookmarks and draws markers only for entries the
		// list accepts. Start times are seconds, so "95" draws at 95000 ms. It then draws the
		// progress-limit marker when a limit is in use.
		mBookmarkSimpleList.clear();
		if (bookmarkList.size() > 0) {
			for (BookmarkData itemData : bookmarkList) {
				try {
					if (mBookmarkSimpleList.add(itemData)) {
						mSeekBar.addDrawBookmark(getApplicationContext(), Integer.parseInt(itemData.startTime) * 1000);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		if(mUseMaxTime){
			mSeekBar.setMaxTimeCur(mMaxTime);
		}
	}

	/**
	 * Adds the bookmark.
	 */
	private void addBookmark() {
		// At most 20 bookmarks. The start is stored in whole seconds, for example 95432 ms becomes
		// "95", while the marker uses the exact milliseconds.
		if (mBookmarkSimpleList.size() == 20) {
			toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
			return;
		}
		long currentPosition = player.getCurrentPosition();
		BookmarkData data = new BookmarkData();
		data.title = getResources().getString(R.string.bookmark);
		data.startTime = Long.toString(currentPosition / 1000);
		data.flag = "1";

		boolean added = mBookmarkSimpleList.add(data);
		// A bookmark the list rejects is not added to the shared launch list. Local files also get
		// a database row so the bookmark persists.
		if (added && MediaPlayerActivity.data != null) {
			MediaPlayerActivity.data.arrayListBookmark.add(data);
		}
		
		if (added) {
			mSeekBar.addDrawBookmark(getApplicationContext(), (int) currentPosition);
			toast(getResources().getString(R.string.toast_message_add_bookmark));
			if ((MediaPlayerActivity.data != null) && (MediaPlayerActivity.data.isLocalPlay != null)
					&& (StringUtil.equals(MediaPlayerActivity.data.isLocalPlay, "1"))) {
				BookmarkItem bookmarkItem = new BookmarkItem(Long.toString(currentPosition / 1000), null, MediaPlayerActivity.data.lmsId, MediaPlayerActivity.data.fileId);
				cb.addBookmarkItem(bookmarkItem);
			}
			mBookmarkAdapter.notifyDataSetChanged();
		} else {
			toast(getResources().getString(R.string.toast_message_already_bookmark));
		}
	}

	/**
	 * Removes the bookmark .
	 * 
	 * @param bookmarkIndex
	 *            the index
	 * @param item
	 *            the item
	 */
	private void deleteBookmark(int bookmarkIndex, BookmarkData item) {
		// The same item object is removed from the shared list and the popup list. The marker is
		// removed by its index, and local files also lose their database row.
		if (MediaPlayerActivity.data != null) {
			data.arrayListBookmark.remove(item);
		}
		mBookmarkSimpleList.remove(item);
		mSeekBar.removeDrawBookmark(bookmarkIndex);
		if ((data != null) && (StringUtil.equals(data.isLocalPlay, "1"))) {
			BookmarkItem bookmarkItem = new BookmarkItem(item.startTime, null, data.lmsId, data.fileId);
			cb.deleteBookmarkItem(bookmarkItem);
		}
		mBookmarkAdapter.notifyDataSetChanged();
	}

	/**
	 * Toggle show bookmark popup.
	 */
	private void toggleShowBookmarkPopup() {
		if (mPwBookmark != null) {
			if (mPwBookmark.isShowing()) {
				mPwBookmark.dismiss();
			} else {
				mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
			}
		}
	}

	/**
	 * Toggle show more menu.
	 */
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
	 * Resume play.
	 */
	private void resumePlay() {
		// Starts only when stopped, and pauses only when playing, so repeated headset or key
		// events cannot double-toggle. mPlaying follows the player state.
		if ((player != null) && (!player.isPlaying())) {
			mPlaying = true;
			player.start();
			mAsyncTaskHandler.post(new Runnable() {
				public void run() {
					stopLoadingAnimation();
					mPlayPause.setImageResource(R.drawable.vector_pause);
				}
			});
		}
	}

	/**
	 * Pause play.
	 */
	private void pausePlay() {
		if ((player != null) && (player.isPlaying())) {
			mPlaying = false;
			player.pause();
			mAsyncTaskHandler.post(new Runnable() {
				public void run() {
					mPlayPause.setImageResource(R.drawable.vector_play);
				}
			});
		}
	}

	/**
	 * Fast rewind.
	 */
	private void fastRewind() {
		// Never seeks before 0: at 5000 ms with a 10-second step the target becomes 0.
		int playtoTime = player.getCurrentPosition() - (mSeekTime * 1000) ;

		if (playtoTime < 0){
			playtoTime = 0;
		}

		seekTo(playtoTime);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(playtoTime));
	}

	/**
	 * Fast forward.
	 */
	private void fastForward() {
		// With a progress limit, the user cannot skip past the furthest point watched. For
		// example, mMaxTime 60000, position 55000 and a 10-second step give 65000, which is
		// clamped to 60000 with a toast.
		int playtoTime = player.getCurrentPosition() + (mSeekTime * 1000);
		if (mUseMaxTime) {
			if (playtoTime > mMaxTime) {
				seekTo((int) mMaxTime);
				toast(getResources().getString(R.string.toast_cannot_over_max_time));
			} else {
				seekTo(playtoTime);
				setOverlayProgress();
				mTime.setText(Lib.millisToString(playtoTime));
			}
		} else {
			seekTo(playtoTime);
			setOverlayProgress();
			mTime.setText(Lib.millisToString(playtoTime));
		}
	}

	/**
	 * Update store.
	 */
	private void updateStore() {
		finishActivity();
		Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * 재생 제한 시간 설정(progressTime 초단위, mMaxTime 밀리초 단위)
	 * 
	 * @param progressTime
	 *            string의 progress time값
	 */
	private void setMaxTime(String progressTime) {
		// progressTime is in seconds and mMaxTime in milliseconds, so "120" gives 120000. Text
		// that does not parse gives 0 but still keeps the limit on.
		mUseMaxTime = true;
		try {
			mMaxTime = Long.parseLong(progressTime) * 1000L;
		} catch (NumberFormatException e) {
			mMaxTime = 0L;
		}
	}

	/**
	 * 재생 제한 시간 설정하지 않기
	 */
	private void notUseMaxTime() {
		mUseMaxTime = false;
	}

	private void toast(String text) {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(MediaPlayerActivity.this, text, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Prepares the video playback by passing in the desired media's URL.
	 */
	private void preparePlayBack(String mrl, String playCurTime) {

		// playCurTime is in seconds, so "125" resumes at 125000 ms. Unparsable text or 0 starts
		// from the beginning.
		long seektime = 0;
		try {
			seektime = Long.parseLong(playCurTime);
		} catch (NumberFormatException e) {
		}

		if (seektime > 0) {
			mPlaySeek = true;
			mPlaySeekPosition = seektime * 1000L;
		} else {
			mPlaySeek = false;
			mPlaySeekPosition = 0L;
		}

		setPlayReady(mrl);
	}

	private void preparePlayBack(String mrl, long seektime) {

		// Takes milliseconds directly, as saved by onPause; a value of 0 or less starts from the
		// beginning.
		if (seektime > 0) {
			mPlaySeek = true;
			mPlaySeekPosition = seektime;
		} else {
			mPlaySeek = false;
			mPlaySeekPosition = 0L;
		}

		setPlayReady(mrl);
	}

	/**
	 * Clearing mPaused here re-enables the overlay and progress updates that onPause turned off.
	 */
	private void startPlayBack() {
		mPlaying = true;
		mPaused = false;
		if (player != null) {
			player.start();
		}
	}

	/**
	 * Sets the data source and prepares the player asynchronously.
	 */
	private void setPlayReady(String mrl) {
		// Every request carries a "player" header. The player is reset before its source is set,
		// and prepareAsync later reports to onPrepared. A bad source or player state closes the
		// activity.
		Uri uri = Uri.parse(mrl);
		HashMap<String, String> headers = new HashMap<>();
		headers.put("player", "zoneplayer");
		if (player == null) {
			return;
		}
		try {
			player.reset();
			player.setDataSource(getApplicationContext(), uri, headers);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			finishActivity();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			finishActivity();
		}
	}

	/**
	 * Seeks to the desired media's position
	 * 
	 * @param position
	 *            position
	 */
	private void seekTo(long position) {
		// A target within the last 10 seconds is pulled back by 10 seconds, except right after
		// returning from the popup player. For example, duration 600000 and target 595000 give
		// 585000. mBuffering holds progress updates until onSeekComplete.
		if (ConfigurationManager.getIsSeekLoading(getApplicationContext())) {
			startLoadingAnimation();
		}
		if (player != null) {
			if ((position > player.getDuration() - 10000) && !mReturnToPopup) {
				position = position - 10000;
			}
			mBuffering = true;
			mReturnToPopup = false;
			player.seekTo((int) position);
		}
	}

	/**
	 * Scales the surface with a two-finger pinch.
	 */
	private void doResizeScale(MotionEvent event) {
		// Each move event grows or shrinks the scale by 0.08/density before Lib.formatFloat
		// rounding; at density 2 that is 0.04 per event. When the scale steps past a bound, the
		// surface is left at its last size and only the 200% or 50% label shows.
		if (event.getPointerCount() == 2){
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			newDist = (float) Math.sqrt(Math.pow(x, 2d) + Math.pow(y, 2d));


			if (newDist > 0 && oldDist > 0) {
				if (newDist > oldDist) {
					if (resizeScale < SCALE_MAX) {
						resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
						if (resizeScale > SCALE_MAX) {
							showInfo("200%", 1000);
							mZoomText.setText("200%");
						} else {
							changeSurfaceScale();
							showInfo((int) (resizeScale * 100) + "%",1000);
							mZoomText.setText((int) (resizeScale * 100) + "%");
						}
						isViewScale = true;
					}
				} else {
					if (resizeScale > SCALE_MIN) {
						resizeScale = Lib.formatFloat(resizeScale - (0.08f / mScreen.density));
						if (resizeScale < SCALE_MIN) {
							showInfo("50%", 1000);
							mZoomText.setText("50%");
						} else {
							changeSurfaceScale();
							showInfo((int) (resizeScale * 100) + "%",1000);
							mZoomText.setText((int) (resizeScale * 100) + "%");
						}
						isViewScale = true;
					}
				}
			}
			oldDist = newDist;
		}
	}

	/**
	 * Seeks as per the horizontal distance on the touch screen.
	 */
	private void doSeekTouch(float yRatio, float distance, boolean seek) {
		// Acts only on a mostly horizontal move (height at most half the width) of at least 1 cm,
		// and only if no other gesture was claimed.
		if (yRatio > 0.5 || Math.abs(distance) < 1f) {
			return;
		}
		if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_SEEK) {
			return;
		}
		mTouchAction = TOUCH_SEEK;
		if (!mShowing) {
			showOverlay(mOverlayTimeout);
		}
		long length = player.getDuration();
		long time = player.getCurrentPosition();

		// Size of the jump, 10 minutes max (600000), with a bi-cubic
		// progression, for a 8cm gesture
		int jump = (int) (Math.signum(distance) * (600000 * Math.pow((distance / 8), 4) + 3000));

		// Adjust the jump
		if ((jump > 0) && ((time + jump) > length)) {
			jump = (int) (length - time);
		}
		if ((jump < 0) && ((time + jump) < 0)) {
			jump = (int) -time;
		}
		// During the move only the target is shown; the seek happens on release, still capped by
		// the progress limit. A duration of 0 marks the stream as not seekable.
		if (seek && (length > 0)) {
			if (mUseMaxTime) {
				if ((time + jump) > mMaxTime) {
					seekTo((int) mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				} else {
					seekTo((int) (time + jump));
				}
			} else {
				seekTo((int) (time + jump));
			}
		}

		if (length > 0)
			// Jump !
			showInfo(String.format("%s%s (%s)", (jump >= 0 ? "+" : ""), Lib.millisToString(jump), Lib.millisToString(time + jump)), 1000);
		else{
			showInfo(R.string.un_seek_able_stream, 1000);
		}
	}

	/**
	 * Adjust the volume as per the distance on the touch screen.
	 */
	private void doVolumeTouch(float yChanged) {
		if ((mTouchAction != TOUCH_NONE) && (mTouchAction != TOUCH_VOLUME)) {
			return;
		}
		// Dragging up (negative yChanged) raises volume. For example, yChanged -200 with offset 1,
		// range 1080 and a maximum of 15 gives delta 2. The result is clamped to 0..mAudioMax.
		int delta = -(int) ((yChanged * mTouchOffset / mSurfaceYDisplayRange) * mAudioMax);
		float vol = Math.min(Math.max(mVol + delta, 0.0f), mAudioMax);
		if (delta != 0) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) vol, 0);
			mTouchAction = TOUCH_VOLUME;
			showInfo(getString(R.string.volume) + '\u00A0' + Integer.toString((int) vol), 1000);
		}
	}

	/**
	 * Adjust the screen brightness as per the distance on the touch screen.
	 */
	private void doBrightnessTouch(float yChanged) {
		if ((mTouchAction != TOUCH_NONE) && (mTouchAction != TOUCH_BRIGHTNESS)) {
			return;
		}

		// The first brightness drag seeds the window from the system setting. The change is scaled
		// by 0.07 of the drag fraction and clamped to 0.01..1, and the level shown is
		// brightness×15 rounded.
		if (mIsFirstBrightnessGesture)
			initBrightnessTouch();

			mTouchAction = TOUCH_BRIGHTNESS;

			final float delta = -(yChanged * mTouchOffset / mSurfaceYDisplayRange) * 0.07f;
			final WindowManager.LayoutParams lp = getWindow().getAttributes();
			final float oldBright = lp.screenBrightness;
			final float newBright = Math.min(Math.max(oldBright + delta, 0.01f), 1f);
			mCurrentBrightness = newBright;
			lp.screenBrightness = newBright;
			getWindow().setAttributes(lp);
			// Set change brightness variable
			showInfo(getString(R.string.brightness) + '\u00A0' + Math.round(lp.screenBrightness * 15), 1000);
	}

	private void doPanTouch(MotionEvent event) {
		
		// Moves the zoomed surface by the finger's travel from ACTION_DOWN. The buffer is kept at
		// the video's size so panning does not change resolution.
		float panX = event.getRawX() - mTouchX;
		float panY = event.getRawY() - mTouchY;

		SurfaceView sv = mSurfaceView;

		SurfaceHolder holder = mSurfaceHolder;
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		sv.setX(panX);
		sv.setY(panY);
		sv.invalidate();
	}

	/**
	 * initial brightness
	 */
	private void initBrightnessTouch() {
		// System brightness runs 0 to 255, so 128 gives about 0.502. If the setting cannot be
		// read, the fallback is 0.01.
		float brightnesstemp = 0.01f;
		//Initialize the layoutParams screen brightness
		try {
			brightnesstemp = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightnesstemp;
		getWindow().setAttributes(lp);
		mIsFirstBrightnessGesture = false;
	}

	/**
	 * Resize video.
	 */
	private void changeSurfaceSize() {

		// get screen size
		int width = getWindow().getDecorView().getWidth();
		// Decor view size can lag the orientation, so the width and height are swapped when they
		// disagree with it.
		int height = getWindow().getDecorView().getHeight();
		double dw = width;
		double dh = height;
		boolean isPortrait;

		// getWindow().getDecorView() doesn't always take orientation into
		// account, we have to correct the values
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (width > height && isPortrait || width < height && !isPortrait) {
			double d = dw;
			dw = dh;
			dh = d;
		}

		// sanity check
		if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
			Lib.log("Invalid surface size");
			return;
		}

		// compute the aspect ratio
		double ar;
		// density here is the video aspect ratio. In best fit, a 1920×1080 screen (1.78) and a
		// 640×480 video (1.33) give a width of 1080×1.333, about 1440, so the view is 1440×1080.
		double density = (double) mVideoWidth / (double) mVideoHeight;
		double dar = dw / dh;

		switch (mCurrentSize) {
			case SURFACE_BEST_FIT:
				if (dar < density)
					dh = dw / density;
				else
					dw = dh * density;
				break;
			case SURFACE_FIT_HORIZONTAL:
				dh = dw / density;
				break;
			case SURFACE_FIT_VERTICAL:
				dw = dh * density;
				break;
			case SURFACE_FILL:
				break;
			case SURFACE_16_9:
				ar = 16.0 / 9.0;
				if (dar < ar)
					dh = dw / ar;
				else
					dw = dh * ar;
				break;
			case SURFACE_4_3:
				ar = 4.0 / 3.0;
				if (dar < ar)
					dh = dw / ar;
				else
					dw = dh * ar;
				break;
			case SURFACE_ORIGINAL:
				dh = mVideoHeight;
				dw = mVideoWidth;
				break;
		}

		SurfaceView surfaceView = mSurfaceView;
		SurfaceHolder surfaceHolder = mSurfaceHolder;
		FrameLayout surfaceFrame = mSurfaceFrame;

		// The fitted size is kept as the base that changeSurfaceScale multiplies for pinch zoom.
		resizeWidth = dw;
		resizeHeight = dh;

		// force surface buffer size
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

		// set display size
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.width = (int) Math.ceil(dw);
		lp.height = (int) Math.ceil(dh);
		surfaceView.setLayoutParams(lp);

		// set frame size (crop if necessary)
		lp = surfaceFrame.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		surfaceFrame.setLayoutParams(lp);

		surfaceView.invalidate();
		surfaceFrame.invalidate();
	}

	/**
	 * Scale video.
	 */
	private void changeSurfaceScale() {
		// Multiplies the fitted size by the zoom factor; for example, 1440×1080 at 1.5 becomes
		// 2160×1620. The frame is set to fill its parent so it does not shrink around the enlarged
		// surface.
		double dw = resizeWidth * resizeScale;
		double dh = resizeHeight * resizeScale;

		SurfaceView surfaceView = mSurfaceView;
		SurfaceHolder surfaceHolder = mSurfaceHolder;
		FrameLayout surfaceFrame = mSurfaceFrame;

		// force surface buffer size
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

		// set display size
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.width = (int) Math.ceil(dw);
		lp.height = (int) Math.ceil(dh);
		surfaceView.setLayoutParams(lp);

		// set frame size (crop if necessary)
		lp = surfaceFrame.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		surfaceFrame.setLayoutParams(lp);

		surfaceView.invalidate();
		surfaceFrame.invalidate();
	}

	/**
	 * Start animation.
	 */
	private void startLoadingAnimation() {
		// The spinner is made invisible rather than gone, so it keeps its layout space.
		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stop animation.
	 */
	private void stopLoadingAnimation() {
		if (mLoading != null) {
			mLoading.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Creates the subtitle listener.
	 */
	private void scheduleSubtitleListener() {
		// Starts the 500 ms subtitle loop at once, removing any pending tick so only one loop
		// runs.
		if (mExistSubtitles) {
			mSubtitlesView.setVisibility(View.VISIBLE);
			mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
			mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
		}
	}

	/**
	 * Cancel the subtitle listener.
	 */
	private void cancelScheduleSubtitle() {
		if (mExistSubtitles) {
			mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
		}
	}

	/**
	 * Cancel the play alert check.
	 */
	private void cancelSchedulePlayAlert() {
		if (mUseMaxTime) {
			mMediaPlayerHandler.removeMessages(SCHEDULE_CHECK_PLAY_ALERT);
		}
	}

	/**
	 * The slide-in runs only on entering zoom, not on every pinch move.
	 */
	private void showZoomMode() {
		if (!isViewScale) {
			mZoom.startAnimation(mLeftEnter);
			mZoom.setVisibility(View.VISIBLE);
		}
	}

	private void hideZoomMode() {
		if (isViewScale) {
			mZoom.startAnimation(mFadeOut);
			mZoom.setVisibility(View.INVISIBLE);
		}
	}

	class LMSTimerTask2 extends TimerTask {

		@Override
		public void run() {

			// Runs on the timer thread and reports nothing while paused, finished or on the end
			// dialog. It saves local progress first, then sends position and furthest progress in
			// seconds, along with study seconds.
			if ((player != null) && (!mPaused) && (!mFinished)) {
				player.getDuration();
				long currentPlayTime = (int) player.getCurrentPosition();
				player.isPlaying();
				if ((data != null) && (!mPlayCompleteDialog)) {

					saveLMSInfoToLocalDB(currentPlayTime / 1000, mStudyTime, mMaxTime / 1000);

					HashMap<String, String> params = new HashMap<String, String>();
					try {
						params.put("mode", "play");
						params.put("SiteID", data.siteId);
						params.put("UserID", data.userId);
						params.put("PID", data.playId);
						params.put("PlayCurTime", String.valueOf(currentPlayTime / 1000));
						params.put("ProgressTime", String.valueOf(mMaxTime / 1000));
						params.put("StudyTime", String.valueOf(mStudyTime));
						params.put("BookmarkList", makeBookmarkList());
						if (StringUtil.isNotBlank(data.extInfo)) {
							params.put("extinfo", URLEncoder.encode(data.extInfo, "UTF-8"));
						}
						params.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					int lmsReqTime = 0;
					try {
						lmsReqTime = Integer.parseInt(data.lmsReqTime);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					// For periods over 30 seconds the request is retried up to five times, one
					// second apart, stopping at the first body that contains the character "1".
					// Shorter periods send once and ignore the answer.
					if(lmsReqTime>30){
						// 결과가 1로 오는거까지 최대 5회 재시도
						int retryCnt = 0;
						int retryMax = 5;
						while (retryCnt<retryMax) {

							SimpleHttpResponse response = HttpUtil.getInstance().get(data.lmsUrl, null, params);

							if(response!=null){
								if (response.getHttpResponseBody() != null) {
									if (StringUtil.contains(new String(response.getHttpResponseBody()), "1")) {
										return;
									}
								}
							}
							retryCnt+=1;

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					} else {

						HttpUtil.getInstance().get(data.lmsUrl, null, params);
					}
				}
			}
		}
	}

	/**
	 * Big task to initialize the video dashboard views like a header with the video title, a bottom view with ways to react to the video content and start the video.
	 */
	private class InitializeAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread. On resume it shows the spinner, and it reads the study
			// period before the background step starts timers.
			super.onPreExecute();
			if (mPaused) {
				startLoadingAnimation();
			}
			mCurrentSourceURL = null;
			mStudyTimePeriod = ConfigurationManager.getStudyTimePeriod(getApplicationContext());
		}

		@Override
		protected String doInBackground(String... arg0) {

			try {
				// Waits one second before reading launch data.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// A fresh ACTION_VIEW launch parses the intent into data in the background, and view
			// changes are posted to the main thread. The stream URL is encoded so spaces and
			// non-ASCII become escapes while URL punctuation and existing escapes stay.
			if ((getIntent().getAction() != null) && (getIntent().getAction().equals(Intent.ACTION_VIEW))) {
				if (!mPaused) {
					data = initData();
					if (data != null) {
						mAsyncTaskHandler.post(new Runnable() {
							public void run() {
								if (StringUtil.isNotBlank(data.playTitle)) {
									mTitle.setText(data.playTitle);
								}

								if(StringUtil.isNotBlank(data.prerollUrl)){
									ivImage.setVisibility(View.VISIBLE);
									Picasso.with(getApplicationContext()).load(data.prerollUrl).into(ivImage);
								}

							}
						});
						mCurrentSourceURL = parseEncodedURL(data.mrl);

						if(StringUtil.isNotBlank(data.prerollTime)){

							try {
								// The preroll time is in seconds and blocks this background thread
								// while the preroll image shows; for example, "5" waits 5000 ms.
								int wait = Integer.parseInt(data.prerollTime) * 1000;

								try {
									Thread.sleep(wait);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} catch(NumberFormatException e) {
								e.printStackTrace();
							}
						}

						if ((data != null) && (data.studyTime != null) && (StringUtil.isNotBlank(data.studyTime))) {
							try {
								mStudyTime = Long.parseLong(data.studyTime);
							} catch (NumberFormatException e) {
								mStudyTime = 0L;
							}
						} else {
							mStudyTime = 0L;
						}

						if ((data != null) && (data.progressTime != null) && (StringUtil.isNotBlank(data.progressTime))) {
							setMaxTime(data.progressTime);
						} else {
							notUseMaxTime();
						}

						// A saved position other than "0" asks whether to resume, showing it as
						// time text from seconds×1000. Otherwise playback is prepared from the
						// beginning.
						if ((data != null) && (data.playCurTime != null)) {
							if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {

								long sec = 0;
								try {
									sec = Long.parseLong(data.playCurTime);
								} catch (NumberFormatException e) {
								}
								String timeinfo = Lib.millisToString(sec*1000);
								dialogPlayContinue(timeinfo);
							} else {
								preparePlayBack(mCurrentSourceURL, 0);
							}
						}
						setSubtitlesBundles();
					}
				} else {
					// The resume path reuses the data and the position onPause saved in
					// milliseconds.
					if (data != null) {
						mCurrentSourceURL = data.mrl;
						preparePlayBack(mCurrentSourceURL, ConfigurationManager.getPauseProgress(getApplicationContext()));
					}
					mPaused = false;
				}
			} else if ((getIntent().getAction() != null) && (getIntent().getAction().equals("action_return_from_popup"))) {

				if (data != null) {
					// mReturnToPopup lets the first seek skip the near-end pull-back in seekTo.
					mReturnToPopup = true;
					if(StringUtil.isNotBlank(data.playTitle)) {
						mAsyncTaskHandler.post(new Runnable() {
							public void run() {
								mTitle.setText(data.playTitle);
							}
						});
					}
					mCurrentSourceURL = data.mrl;

					if(StringUtil.isNotBlank(data.studyTime)) {
						try {
							mStudyTime = Long.parseLong(data.studyTime);
						} catch (NumberFormatException e) {
							mStudyTime = 0L;
						}
					} else {
						mStudyTime = 0L;
					}
					if(StringUtil.isNotBlank(data.progressTime)){
						setMaxTime(data.progressTime);
					} else {
						notUseMaxTime();
					}
					preparePlayBack(mCurrentSourceURL, data.playCurTime);
					setSubtitlesBundles();
				}
			}
			return null;
		}
	}

	private class DRMTimerTask extends TimerTask {

		@Override
		public void run() {

			// Each check runs on the timer thread and is skipped during the end dialog or after
			// finishing. Non-JSON answers are read as a plain "0" or "1".
			if ((data != null) && (!mPlayCompleteDialog) && (!mFinished)) {

				String url = makeDRMURL(data);
				NetworkManager networkManager = new NetworkManager(getApplicationContext());

				String result = networkManager.httpGet(url);
				if(StringUtil.isNotBlank(result)){
					JSONObject json;
					try {
						json = new JSONObject(result);
					} catch (JSONException e) {
						parseDRMPlainResponse(result);
						return;
					}
					parseDRMResponse(json);
				}
			}
		}
	}

	private class PlayerMediaTimeProvider implements MediaTimeProvider {

		@Override
		public long getCurrentTimeUs(boolean arg0, boolean arg1) throws IllegalStateException {
			return 0;
		}

		@Override
		public void cancelNotifications(OnMediaTimeListener listener) {
		}

		@Override
		public void notifyAt(long arg0, OnMediaTimeListener arg1) {

		}

		@Override
		public void scheduleUpdate(OnMediaTimeListener listener, String m3uUrl, String fileUrl, String charset) {
			// With a subtitle file the listener reads that file; without one it gets only the
			// media URL and charset.
			if(StringUtil.isNotBlank(fileUrl)){
				listener.initialize(m3uUrl, fileUrl, charset);
			}else{
				listener.initialize(m3uUrl, charset);
			}
		}

		@Override
		public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesData) {
			if(listener!= null){
		    	listener.initialize(subtitlesData);
			}
		}

		@Override
		public void onPrepared(int result) {
			// Result 0 marks subtitles as present, which enables the scheduling loop.
			if(result == 0){
				mExistSubtitles = true;
			}
		}

		@Override
		public void onPrepared(int result, final ArrayList<SubtitlesData> parsedData) {
			// Fills the language list on the main thread and starts the subtitle loop.
			if(result == 0){
				mExistSubtitles = true;
				mAsyncTaskHandler.post(new Runnable() {
					public void run() {
					    ArrayList<String> list = new ArrayList<String>();
						for(int i = 0; i < parsedData.size(); i++){
							list.add(parsedData.get(i).subtitlesTitle);
						}
						mSubtitlesAdapter.setSubtitlesList(list);
					}
				});
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onData(SmiData data) {
			// Cue text may contain markup, so it is rendered through Html.fromHtml.
			mSubtitlesView.setText(Html.fromHtml(data.getText()));
		}
	}

	public String parseEncodedURL(String url) {
		// Every listed character is kept as is, so URL structure and existing percent escapes
		// survive; for example, a space becomes %20.
		return Uri.encode(url, "@#&=*+-_.,:!?()/~\'%");
	}

	public void showOverlayPermissionWindow() {
		// Opens the system screen for granting this package overlay permission, with request code
		// 9999.
		startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 9999);
	}

	private String getFormatDouble(double source) {
		// Rounds up to one decimal: 2.51 becomes ceil(25.1)/10 = 2.6, shown as "2.6" with a period
		// in any locale.
		source = Math.ceil(source * 10) /10;
		return String.format(Locale.US, "%.1f", source);
	}

	private String getBaseTime(){
		// mBaseTime is in seconds, so 95 seconds gives 1.583 minutes, reported as "1.6".
		return getFormatDouble(mBaseTime/60);
	}

	private String getRateTime() {
		// Scales the played time by the playback rate: a rate of 1.5 and 95 seconds give 2.375,
		// reported as "2.4".
		return  getFormatDouble((mCurrentPlayRate * mBaseTime/60));
	}
	
	public void setSubtitlesBundles() { // Set subtitle track

		// Local files use the downloaded subtitle path, while streams download the subtitle into a
		// cache file. The chosen file goes to the subtitle track with the stream URL and charset.
		if (data == null) {
			return;
		}

		File subFile = null;

		if (StringUtil.equals(data.isLocalPlay, "1")) {
			if(StringUtil.isNotBlank(data.subtitlesPath)){
				subFile = new File(data.subtitlesPath);
				if (subFile.exists() && subFile.length() > 0) {
					ConfigurationManager.setSubTitlesFile(getApplicationContext(), subFile.getAbsolutePath());
				}
			}
		} else {
			if(StringUtil.isNotBlank(data.subtitlesUrl)){

				subFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(),data.subtitlesUrl);

				int result = mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesUrl, subFile);

				if (result == 0) {
					ConfigurationManager.setSubTitlesFile(getApplicationContext(), subFile.getAbsolutePath());
				}
			}
		}

		if (mSmiTrack != null) {
			if (subFile != null) {
				mSmiTrack.setTimeProvider(mMediaTimeProvider, mCurrentSourceURL, subFile.getAbsolutePath(), data.subtitlesCharset);
			}
		}
	}

	private String getMediaInfo() {
		// Formats the decoded video size as "width x height".
		String resolution = String.valueOf(player.getVideoWidth() +" x "+player.getVideoHeight());
		return resolution;
	}
	
	private String getPlayerInfo() {
		String playerInfo = Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext())+" ";
		return playerInfo;
	}

	private void sendStudyTime(String cid, String mid, String baseTime, String rateTime, String playCurTime, String progressTime, String bookmarkList, boolean isPlaying) {

		JSONObject json = new JSONObject();

		try {
			json.put("courseID", cid);
			json.put("lectureID", mid);
			json.put("baseTime", baseTime);
			json.put("rateTime",  rateTime);
			json.put("playCurTime", playCurTime);
			json.put("progressTime", progressTime);
			json.put("bookmarkListString", bookmarkList);
			json.put("isPlaying", isPlaying);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent("com.galleza.StudyProgressReceiver");
		intent.putExtra("data", json.toString());

		sendBroadcast(intent);
	}
	/**
	 * Switches the rotation setting: auto or portrait goes to landscape, landscape goes to portrait.

	 * @param view the clicked view

	 */

	public void onRotate(View view) {

		// A setting of auto (0) or portrait (2) becomes landscape (1), and landscape becomes
		// portrait. The new value is saved and applied at once.
		int orientation = ConfigurationManager.getRotation(getApplicationContext());

		if (orientation == 0 || orientation == 2) {
			orientation = 1;
		} else {
			orientation = 2;
		}

		ConfigurationManager.setRotation(getApplicationContext(),orientation);
		setRotation(orientation);

	}
}
