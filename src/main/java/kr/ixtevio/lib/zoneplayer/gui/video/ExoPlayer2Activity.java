/*
 * Plays one video full screen on an ExoPlayer SimpleExoPlayer and keeps study-progress,
 * authorization and DRM reporting in step with playback. onResume calls loadInitializer, which
 * registers receivers and starts InitializeAsyncTask. That task takes the play data from the
 * launching intent, or keeps the shared data after a popup return, waits, then calls
 * preparePlayBack and setPlayReady to build an ExtractorMediaSource and prepare the player. Player
 * callbacks, gestures, keys and media buttons post numbered messages to mMediaPlayerHandler. Its
 * message 5 starts the study, rate, LMS, authorization, DRM and capture-check timers. onPause and
 * dialogEndReached send one final study record and stop those timers.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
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
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.squareup.picasso.Picasso;
import java.io.File;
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
 * Video player activity built on ExoPlayer.
 *
 * Full-screen video player built on SimpleExoPlayer. Playback events are turned into numbered
 * messages on mMediaPlayerHandler, so the listeners here only record state and post message codes.
 *
 * Full-screen video player screen built on ExoPlayer 2. The static fields below outlive a single
 * instance and are cleared only in completeDestroy().
 */
@SuppressWarnings("deprecation")
public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

	// =================================================================================================
	// ## Final Constants ##
	// =================================================================================================

    /** Timeout for fade out overlays. */
    private static final int OVERLAY_TIMEOUT = 4000;

	/** Timeout for infinite overlays. */
	private static final int OVERLAY_INFINITE = 3600000;

	/** Touch action: none. */
	private static final int TOUCH_NONE = 0;

	/** Touch action: Set up volume. */
	private static final int TOUCH_VOLUME = 1;

	/** Touch action: Set up brightness. */
	private final static int TOUCH_BRIGHTNESS = 2;

	/** Touch action: Seek. */
	private static final int TOUCH_SEEK = 3;

	/** Surface size modes. */
	private static final int SURFACE_BEST_FIT = 0;
	/**
	 * These size modes share their numbers with the switch cases in mRatioListener and
	 * changeSurfaceSize, which compare mCurrentSize against the literals 0 to 6 rather than these
	 * names. Mode 6 is SURFACE_ORIGINAL, declared further down beside the message codes.
	 */
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private final static int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;

	/** Message constant when preparing the media fails. */
	private static final int PREPARED_ERROR = 7;

	// =================================================================================================
	// ## static Variable ##
	// =================================================================================================
	// Static variable
	private static int mStudyTimePeriod = 0;

	//Contents Info
	/**
	 * Static, so it outlives a single activity instance and is shared by all of them. A new launch
	 * sees whatever an earlier instance left here.
	 *
	 * Static, so it is shared by every instance and outlives this activity. The popup player
	 * handoff writes into it, or creates it if it is still null.
	 *
	 * Static, so it is shared by every instance. isLocalData() prefers it over the launching
	 * intent while it is non-null.
	 *
	 * Static, so shared by every instance; background threads re-check it for null.
	 *
	 * Static, so the parsed play data outlives a single instance and the static handler class can
	 * read it directly.
	 */
	private static ZonePlayerData data = null;

	// =================================================================================================
	// ## UI Variable ##
	// =================================================================================================

	private FrameLayout mSurfaceFrame;
	/**
	 * Marked secure in initView when capture is not allowed. Its holder callback creates and binds
	 * the player, and onPause hides it so the surface is rebuilt on the next resume.
	 */
	private SurfaceView mSurfaceView;
	/**
	 * Kept so changeSurfaceSize can pin the surface buffer to the video's pixel size before it
	 * resizes the view that displays it.
	 */
	private SurfaceHolder mSurfaceHolder;
	/* Player */
	private SimpleExoPlayer player;
	/**
	 * Replaced by every setPlayReady call with a new extractor source for the given URL, then
	 * handed to player.prepare.
	 */
	private MediaSource mediaSource;
	/** Variables For View */
	private TextView tvPlayerOrientation;
	/**
	 * Filled in onResume. doResizeScale divides its zoom step by this density, so the field must
	 * be set before the first pinch.
	 */
	private DisplayMetrics mScreen;
	/**
	 * Refreshed in onResume and onConfigurationChanged from the resource display metrics, so both
	 * follow the current orientation.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * True while the overlay is visible. showOverlay and hideOverlay animate only when this
	 * changes, and a tap in onTouchEvent toggles between them by reading it.
	 */
	private boolean mShowing;
	// Dialog
	private PlayerDialog dialog = null;
	/**
	 * Raw touch position at ACTION_DOWN, used as the origin of every move delta. While zoomed it
	 * instead holds the finger's offset from the surface's top-left corner, so doPanTouch can keep
	 * that point under the finger.
	 */
	private float mTouchX;
	private float mTouchY;
	/**
	 * Holds a TOUCH_ value written as a literal: 0 none, 1 volume, 2 brightness, 3 seek. Once a
	 * gesture claims a nonzero value the other gesture handlers return early until the next
	 * ACTION_DOWN resets it to 0, and onTouchEvent returns true only when it is nonzero.
	 */
	private int mTouchAction;
	/**
	 * Shows the current rate with one decimal; setRateDelta, resetRate and setPlayReady rewrite
	 * it.
	 */
	private TextView mRate;
	private View mRateMinus;
	private View mRatePlus;

	/**
	 * Width and height last computed by changeSurfaceSize. changeSurfaceScale multiplies them by
	 * resizeScale, so a pinch zoom always scales from the last fitted size; initSurfaceScale
	 * zeroes them.
	 */
	private double resizeWidth;
	private double resizeHeight;

	/**
	 * Label in the more-menu that shows the fast-seek step; mSkipSettingListener rewrites it when
	 * a new step is accepted.
	 */
	private TextView mTvSkipTime;

	/**
	 * Shows the preroll image while InitializeAsyncTask waits; message 5 or 7 fades it out once
	 * isIntroImage is set.
	 */
	ImageView ivImage;
	/* Player UI elements */
	private View mBackgroundLayout;
	/**
	 * The header, controller and progress views fade in and out together in showOverlay and
	 * hideOverlay. While the screen is locked only the background and lock layouts are toggled.
	 */
	private View mOverlayHeader;
	private View mOverlayController;
	private View mOverlayProgress;
	//UI
	private StrokeTextView mTitle;
	private StrokeTextView mLength;
	private StrokeTextView mSubtitlesView;
	/**
	 * Works in milliseconds. Besides position it draws bookmark marks, the furthest-reached mark
	 * and the repeat section, and its setRepeatSection returns the action codes that this class's
	 * setRepeatSection switches on.
	 */
	private BaseSeekBar mSeekBar = null;
	private ImageView mPlayPause = null;
	private ImageView mFinish;
	/**
	 * Toggles mLocked through mLockListener; its icon morphs between open and closed on API 23 and
	 * later.
	 */
	private ImageView mLock = null;
	private View mLayoutLock;
	/**
	 * Jump backward and forward by mSeekTime seconds, and take focus when the matching D-pad key
	 * is released.
	 */
	private View m10before;
	private View m10next;
	private View mMore = null;
	private View mRepeat;
	private View mResize;
	private View mZoom;
	/**
	 * Error-notice button, shown only when a network is up and the notice option is on. mTitle is
	 * re-anchored to the left of whichever button stays visible, here or in NetworkStateReceiver.
	 */
	private View mPlayerError;
	/**
	 * Hands playback over to PopupPlayerService through mPopupPlayerStartListener.
	 */
	private View mPopupPlayer;
	private View mBookmarkAdd;
	private View mBookmarkClose;
	// Overlay control view
	private View mBookmarkList = null;
	/**
	 * Spinner shown while loading or seeking; message 9 and setPlayReady hide it again.
	 */
	private ProgressBar mLoading;
	/**
	 * Visible only below API 16, where mBatteryReceiver updates its text and color.
	 */
	private TextView mBattery;
	//Toast
	private Toast mToast;
	/** bookmark */
	private PopupWindow mPwBookmark = null;
	/**
	 * The drop-down more-menu, built once in initView; hideOverlay and onConfigurationChanged
	 * dismiss it.
	 */
	private PopupWindow mPwMoreMenu = null;
	/**
	 * Only dismissed in completeDestroy when it is showing.
	 */
	private PopupWindow mPwSubtitles;
	/**
	 * Shares the backing list of mBookmarkSimpleList, so each edit of that list is followed by
	 * notifyDataSetChanged.
	 */
	private BookmarkAdapter mBookmarkAdapter = null;
	/**
	 * On-screen bookmarks. add returns false for an item it rejects, which addBookmark reports as
	 * already bookmarked. addBookmark and deleteBookmark keep data.arrayListBookmark in step with
	 * it.
	 */
	private BookmarkSimpleList mBookmarkSimpleList = null;
	/**
	 * Receives the subtitle titles from PlayerMediaTimeProvider.onPrepared on the main thread.
	 */
	private SubtitlesLangAdapter mSubtitlesAdapter = new SubtitlesLangAdapter();
	/**
	 * Shared fade animations, reused by the overlay, info text, zoom view and intro image.
	 */
	private Animation mFadeIn;
	private Animation mFadeOut;


	/**
	 * Rebuilt together with the factory by every initPlayer call.
	 */
	DefaultTrackSelector trackSelector;
	AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
	// =================================================================================================
	// ## Hardware Variable ##
	// =================================================================================================
	private NetworkManager authMgr = null;
	/**
	 * Contents database, used only for local playback to store bookmarks and study progress.
	 */
	private ContentsDatabase2 cb = null;
	/**
	 * Registered only when the Wi-Fi-only setting is on, and at most once.
	 */
	private NetworkStateReceiver netStateReceiver;
	/**
	 * Registered only when miracast is not allowed.
	 */
	private HDMIPluggedReceiver hdmiReceiver;
	private HeadsetStateReceiver headsetReceiver;
	/**
	 * Created on each startRequestPlayer call; an incoming broadcast closes the player.
	 */
	private BroadcastReceiver mRequestPlayerReceiver;
	/**
	 * Registered with AudioManager in onCreate and unregistered in completeDestroy.
	 */
	private ComponentName mMediaButtonReceiverComponent;
	/**
	 * Obtained only when miracast is not allowed, on API 17 and later.
	 */
	private MediaRouter mMediaRouter;
	private MediaRouter.SimpleCallback mMediaRouterCallback;
	/**
	 * Created lazily by changeAudioFocus so that requesting and abandoning focus use the same
	 * listener object.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

	/** Pauses playback and shows the miracast alert when an HDMI display is plugged in. */
	private class HDMIPluggedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both HDMI actions carry a boolean state extra. Only true, the plugged event, does
			// anything; an unplug is ignored.
			if (intent != null) {
				String action = intent.getAction();
				if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
						|| StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
					boolean state = intent.getBooleanExtra("state", false);
					if (state) {
						// Pauses only when playback is active. dialogMiracastDetect pauses again
						// on its own and shows its dialog at most once per instance.
						if (player != null && player.getPlayWhenReady()) {
							pausePlay();
						}
						dialogMiracastDetect();
					}
				}
			}
		}
	}

	// =================================================================================================
	// ## Auxiliary Variable ##
	// =================================================================================================

	/** On screen bookmark list */
	private ListView mListViewBookmark;

	// Misc
	/** Indicate the playing status. */
	private boolean mPlaying = false;

	/** Indicate if the playback has been paused via onPause. */
	private boolean mPaused = false;

	/**
	 * Set when returning from the popup player. The next seekTo skips its near-end pull-back while
	 * this is true, then clears it, so the position handed back is restored exactly.
	 */
	private boolean mReturnToPopup;

	/** Indicate if the player engine has been initialized. */
	private boolean mPrepared;

	/** Keep finished status. */
	private boolean mFinished;

	/**
	 * Set by seekTo and cleared by message 9 once the player reports ready. While true,
	 * setOverlayProgress leaves the seek bar alone and the ready callback does not post message 5,
	 * so a seek does not restart the prepared work.
	 */
	private boolean mBuffering;

	/**
	 * True while the seek bar is dragged, which makes canShowProgress stop the one-second progress
	 * loop so the thumb is not pulled back under the finger.
	 */
	private boolean mDragging;

	/**
	 * Toggled by tapping either time label; setOverlayProgress then shows the length as remaining
	 * time.
	 */
	private boolean mDisplayRemainingTime;

	/**
	 * Set by PlayerMediaTimeProvider.onPrepared for track id 0. Subtitle scheduling and cleanup
	 * run only while it is true.
	 */
	private boolean mExistSubtitles;

	/**
	 * True while the end-reached dialog is up. It stops a second copy from opening and makes the
	 * DRM and LMS timer tasks skip their requests.
	 */
	private boolean mPlayCompleteDialog = false;

	// last LMS send
	private boolean mLastLMSSend = false;

	/**
	 * Computed in loadInitializer to decide between starting playback and warning about the
	 * network, then reset to false straight after.
	 */
	private boolean mNetworkAllowed;

	/**
	 * Set while the network-change dialog is showing so repeated connectivity broadcasts do not
	 * stack dialogs; onDialog clears it.
	 */
	private boolean mNetworkChangeAlert = false;

	//Config
	private boolean mUseMaxTime = false;

	//Time
	private long mMaxTime = 0;

	/**
	 * Counts seconds of actual playback, advanced by TimesTimerTask. It starts from
	 * data.studyTime, goes into the local database and LMS requests, and is zeroed after the final
	 * study record is sent.
	 */
	private long mStudyTime = 0;

	/**
	 * Sensitivity factor from settings. It multiplies the finger travel in both volume and
	 * brightness swipes.
	 */
	private float mTouchOffset;

	// Touch
	// Player options
	/* Use for Seek */
	/** Keep user-seekable difference from original timestamp. */
	private int mSeekTime;

	/** Keep repeat status. */
	private boolean mRepeatMode;

	/** Keep repeat start time. */
	private long mRepeatStart;

	/** Keep repeat end time. */
	private long mRepeatEnd;

	/** Keep captured status. */
	private boolean isViewCaptureAlert = false;

	/** Keep miracast status. */
	private boolean isViewMiracastAlert = false;

	/**
	 * True while the preroll image is on screen; messages 5 and 7 clear it as they hide the image.
	 */
	boolean isIntroImage;

	/** Keep screen scale status. */
	private boolean isViewScale;

	/** Indicate multi-touch events. */
	private boolean isMultiTouch;

	// =================================================================================================
	// ## Variable ##
	// =================================================================================================

	/** ==== AsyncTask를 위한 Handler 선언 ==== */
	private Handler mAsyncTaskHandler = new Handler();

	/********************************************
	 **** Variables for the video playing ******
	 *******************************************/

	private String mCurrentSourceURL;

	/** 비디오 넓이. */
	private int mVideoWidth;

	/** 비디오 높이. */
	private int mVideoHeight;

	/** Surface display vertical range. */
	private int mSurfaceYDisplayRange;

	/** Last playback position. */
	private int mCurrentPosition;

	/**
	 * Set by preparePlayBack when a start position above zero was requested.
	 */
	private boolean mPlaySeek;

	/** Keep playback position for seek play. */
	private long mPlaySeekPosition;

	/** Audio manager to control system volume. */
	private AudioManager mAudioManager;

	/** 최대 볼륨 사이즈. */
	private int mAudioMax;

	/**
	 * Volume read at ACTION_DOWN or at a key press. Swipe deltas are added to this start value
	 * rather than to the running volume, so a long swipe does not compound.
	 */
	private float mVol;

	/**
	 * Stream volume captured by getHardwareSettings and written back by restoreHardwareSettings,
	 * when the restore setting is on.
	 */
	private int restoreVolume;

	/** Current screen size mode. */
	private int mCurrentSize = 0;

	/** Minimum screen scale. */
	private final float SCALE_MIN = 0.5F;

	/** Maximum screen scale. */
	private final float SCALE_MAX = 2.0F;

	/** Keep last pitch scale. */
	private float resizeScale;

	// LMS variables
	private float mBaseTime = 0;

	/**
	 * Previous finger distance of a pinch. Zero means no previous sample, so the first two-finger
	 * move only records a distance and does not zoom.
	 */
	private float oldDist;

	/** Keep current pitch distance.*/
	private float newDist;

	/** 영상 크기 조절시 TextView ( + Anim )*/
	private StrokeTextView mZoomText;

	/** 영상 화면 배율이 초기화되었을 때 필요하다면 사용자가 다시 reset할 수 있도록 한다. */
	private ImageView mZoomReset;

	/**
	 * Current-position label, set from the seek position by the seek paths and by
	 * setOverlayProgress.
	 */
	private StrokeTextView mTime = null;

	/** System time. */
	private TextView mSysTime;

	/**
	 * Holds the delay before the overlays fade. OVERLAY_TIMEOUT is 4000 ms (4 s), and
	 * OVERLAY_INFINITE is 3,600,000 ms (60 min), which in practice keeps the overlay up.
	 *
	 * Overlay auto-hide delay in milliseconds.
	 *
	 * Held in milliseconds; loadInitializer() converts the stored seconds.
	 */
	private int mOverlayTimeout = 4000;

	// ===== Rate Control ===== //
	/** Minimum play rate. */
	private final float RATE_MIN = 0.5F;

	/** Maximum play rate. */
	private final float RATE_MAX = 3.0F;

	/** 4배속을 지원할 경우 Rate값. */
	private final float RATE_MAX_4X = 4.0F;

	/** Current play rate. */
	private float mCurrentPlayRate = 1.0F;

	/** Max play rate. */
	private float mCurrentRateMax = RATE_MAX;

	// ===== Screen bright ===== //
	// brightness
	/** 현재 화면 밝기 */
	private float mCurrentBrightness;

	/**
	 * While true, the first brightness swipe first copies the system brightness into the window,
	 * so later deltas start from the level the user actually sees.
	 */
	private boolean mIsFirstBrightnessGesture = true;

	// ===== Screen lock flag ===== //
	/** Screen 잠금 상태. */
	private boolean mLocked;

	/**
	 * Top-left status text used by every showInfo overload; message 4 fades it out.
	 */
	private TextView mInfo;

	// =================================================================================================
	// ## Subtitles ##
	// =================================================================================================

	private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();

	/**
	 * Parses the subtitle file and reports timed cues back through mMediaTimeProvider; message 13
	 * feeds it the position.
	 */
	private MultiSmiTrack mSmiTrack = new MultiSmiTrack();

	// for subtitles
	/* Here we store the subtitles */
	private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

	// =================================================================================================
	// ## Thread Variable ##
	// =================================================================================================

	/** ====  LMS 관련 변수. ==== */
	private Timer timerLMS = null;

	/** ====  Time을 체크하기 위해서 사용되는 Timer */
	private Timer timerTimes = null;

	/** ====  Capture 감지를 위해 체크 Timer */
	private Timer timerDetectCapture = null;

	/**
	 * Runs DRMTimerTask; started from message 5 with a ten-second delay.
	 */
	private Timer timerDRM = null;

	/**
	 * Adds elapsed playing time to mBaseTime in 200 ms steps.
	 */
	private Timer mTimerRateTime = null;

	/**
	 * Broadcasts a periodic study record every mStudyTimePeriod seconds.
	 */
	private Timer mTimerRateStudyTime = null;


	/* Variables */
	private Animation mLeftEnter;

	/**
	 * Initialised to -1 and not read in the code shown here.
	 */
	private int mUiVisibility = -1;

	// ===== Message Handler ===== //
	/** Turn on/off MediaController through message queue. */
	private static final int FADE_OUT = 1;

	/** Update play time through message queue */
	private static final int SHOW_PROGRESS = 2;

	/** Surface size such as Original, Full Screen .*/
	private static final int SURFACE_SIZE = 3;
	/**
	 * A size mode compared with mCurrentSize, not a handler message, even though PREPARED_SEEK
	 * also has the value 6.
	 */
	private static final int SURFACE_ORIGINAL = 6;

	/** After FADE_OUT_INFO milliseconds, remove media info popup. */
	private static final int FADE_OUT_INFO = 4;

	/** Message constant when the media starts playing and disappear the loading dialog. */
	private static final int PREPARED = 5;

	/** Message constant when the media is prepared with a seek position. */
	private static final int PREPARED_SEEK = 6;

    /**
     * Posted one second after message 5 when data carries a bookmark list. The handler then sets
     * the seek bar maximum and draws the bookmarks.
     */
    private static final int INIT_LIST = 11;

	/** Message constant to toggle repeat mode. */
	private static final int REPEAT_MODE = 10;

	/** Message constant when playback reaches the end. */
	private static final int END_REACHED = 12;

	/** Message constant to schedule subtitles. */
	private static final int SCHEDULE_SUBTITLE = 13;
	/** Message constant to schedule the play alert check. */
	private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;

	/** Message constant to detect space bar pressed. */
	private static final int RESET_PRESSED_SPACE_BAR = 15;

	/** Message constant to show buffering start. */
	private static final int BUFFERING_START = 8;

	/** Message constant to show buffering end. */
	private static final int BUFFERING_END = 9;

	/**
	 * Static, so a pending space-bar press blocks the key for every instance until message 15
	 * clears it four seconds later.
	 */
	private static boolean PRESSED_SPACE_BAR = false;

	/** Handler For MediaPlayer Event */
	private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

	// =================================================================================================
	// ## Listeners ##
	// =================================================================================================
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
        // Saves the chosen decoder index in settings and confirms with a toast.
        @Override
        public void onDialog(int selectId, int selectItem) {
            ConfigurationManager.setDecoderMode(getApplicationContext(), selectItem);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        @Override
        public void onDialog(int dialogId, String inputNumber) {
            int time;
            // Non-numeric input is rejected with a toast and nothing is stored.
            try {
                time = Integer.parseInt(inputNumber);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }

            // Accepts 10 to 60 seconds inclusive: 5 and 75 are rejected, 30 is stored.
            if (time < 10) {
                Lib.toaster(getApplicationContext(), R.string.value_30sec_over);
                return;
            } else if (time > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }
            ConfigurationManager.setFastSeekTime(getApplicationContext(), time);
            // Updating mSeekTime as well makes the next rewind or forward use the new step without
            // reading settings again.
            mSeekTime = time;
            if (mTvSkipTime != null) {
                // Shows the input exactly as typed, so "030" is stored as 30 but displayed as
                // "030".
                mTvSkipTime.setText(inputNumber + getResources().getString(R.string.seconds));
            }
        }
    };
    private final SingleChoiceDialogListener orientationSettingsListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int selectId, int selectItem) {
            // The rotation is stored first and read back before it is applied, so the screen
            // follows the saved value.
            ConfigurationManager.setRotation(getApplicationContext(), selectItem);
            setRotation(ConfigurationManager.getRotation(ExoPlayer2Activity.this.getApplicationContext()));
            tvPlayerOrientation.setText(getResources().getStringArray(R.array.rotation_option)[selectItem]);
            Lib.toaster(getApplicationContext(), getResources().getStringArray(R.array.rotation_option)[selectItem] + "으로 설정되었습니다.");
        }
    };
    /* Listeners */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Builds a new player each time the surface is created, releasing any earlier one, and
            // binds it to this holder. The player that initView made is replaced once the surface
            // appears, and again after each onPause and onResume.
            initPlayer();
            player.setVideoSurfaceHolder(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    };
    private final VideoListener mVideoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Stores the decoded size and posts message 3 so changeSurfaceSize refits the view to
            // the new aspect ratio.
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(3);
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    };
    private final Player.EventListener mPlayerEventListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString;
            // The state name is used only for the debug log below.
            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "STATE_IDLE";
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "STATE_BUFFERING";
                    break;
                case Player.STATE_READY:
                    stateString = "STATE_READY";
                    break;
                case Player.STATE_ENDED:
                    stateString = "STATE_ENDED";
                    break;
                default:
                    stateString = "UNDEFINE";
                    break;
            }
            if (ConfigurationManager.getDebug(getApplicationContext())) {
                Lib.log("SATE: " + stateString);
            }
            // Message 5 is posted on each ready-and-playing report that does not follow a seek,
            // including a resume after pause. Its handler can run repeatedly because each timer
            // starter either returns while its timer exists or replaces it. Message 9 always
            // follows to clear mBuffering and the spinner.
            if (playbackState == Player.STATE_READY && playWhenReady) {
                if (!mBuffering) {
                    mMediaPlayerHandler.sendEmptyMessage(5);
                }
                mPlaying = true;
                mMediaPlayerHandler.sendEmptyMessage(9);

                // On API 23 and later the icon is an animated morph that must be started; older
                // versions get a static pause vector.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    Drawable d = mPlayPause.getDrawable();
                    ((Animatable) d).start();
                } else {
                    mPlayPause.setImageResource(R.drawable.vector_pause);
                }
            }

            if (playbackState == Player.STATE_ENDED) {
                // The 300 ms delay posts END_REACHED, which drops audio focus and opens the
                // end-reached dialog.
                mMediaPlayerHandler.sendEmptyMessageDelayed(12, 300);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onSeekProcessed() {
        }
    };
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int i1) {
            // Returning true marks the error as handled. Any code other than -38 posts
            // PREPARED_ERROR (7), whose handler releases the player and shows a network error
            // dialog.
            if (what == -38) {
            } else {
                mMediaPlayerHandler.sendEmptyMessage(7);
            }
            return true;
        }
    };
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            // Passes the OVERLAY_INFINITE value so the controls stay up for the whole drag.
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(mOverlayTimeout);
            hideInfo();
            // The drop point is in milliseconds. With a max-time limit, a drop past the furthest
            // reached position is clamped: with mMaxTime 120000 a drop at 300000 seeks to 120000
            // and shows a toast.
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

            // Posts BUFFERING_START (8), which shows the spinner only when the seek-loading
            // setting is on.
            mMediaPlayerHandler.sendEmptyMessage(8);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags show the target time; programmatic progress updates do not.
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }
    };
    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Keeps the overlay up for the OVERLAY_INFINITE value while the menu is used.
            showOverlay(3600000);
            toggleShowMoreMenu();
        }
    };
    private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            addBookmark();
        }
    };
    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // With no bookmarks a toast is shown instead of an empty popup.
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }
    };
    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int position, BookmarkData info) {
            showOverlay(mOverlayTimeout);
            int time = position;
            try {
                // Bookmark start times are seconds, so "95" seeks to 95000 ms. If the value is not
                // a number, the list position itself is used as the time in milliseconds.
                time = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(time);
        }
    };
    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int btDeleteId, BookmarkData info, int position) {
            showOverlay(mOverlayTimeout);
            // The popup is dismissed once the last bookmark is deleted, so it never stays open
            // empty.
            deleteBookmark(position, info);
            if (mBookmarkSimpleList.size() < 1) {
                mPwBookmark.dismiss();
            }
            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };
    private final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            fastRewind();
        }
    };
    private final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            fastForward();
        }
    };
    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // playWhenReady is the source of truth for the toggle, so this stays correct even
            // while the player is still buffering.
            if (player.getPlayWhenReady()) {
                mPlaying = false;
                player.setPlayWhenReady(false);
                // The icon swap is posted to the main-thread handler; on API 23 and later the
                // animated drawable must be started after it is set.
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            Drawable d = mPlayPause.getDrawable();
                            ((Animatable) d).start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.vector_play);
                        }

                    }
                });
            } else {
                mPlaying = true;
                player.setPlayWhenReady(true);
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            Drawable d = mPlayPause.getDrawable();
                            ((Animatable) d).start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.vector_pause);
                        }

                    }
                });

            }
            showOverlay(mOverlayTimeout);
        }
    };
    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag is flipped before lockScreen and unlockScreen run, because both read
            // mLocked indirectly through showOverlay and hideOverlay.
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };
    /** Zoom Reset Button Listener */
    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // Acts only while zoomed. The scale is reset, the surface refitted to the current size
            // mode, and "100%" is shown for one second.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };
    /** Player Error Notice Listener */
    private final View.OnClickListener mPlayerErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the notice address from the configured base and the play, course, lecture and
            // user ids. It reads the shared data, so data must be set when the button is pressed.
            String url = ConfigurationManager.getErrorNoticeUrl(getApplicationContext())
                    + "?opencrscode=" + data.playId + "&CrsCode=" + data.courseId + "&CrsSecNo="
                    + data.lectureId + "&userid=" + data.userId + "&page=sampleVendor&plyType=모바일앱";
            try {
                // URI_INTENT_SCHEME parsing with the browsable category and cleared component and
                // selector limits the resolved activity to a browsable handler.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    };
    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // From API 23 the popup needs the draw-over-other-apps permission. Without it the
            // permission dialog is shown and playback continues here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    // The activity is finished first, then the shared data is filled for the popup
                    // service. finish() does not destroy the activity at once, so the fields read
                    // below are still valid.
                    finishActivity();

                    if (data == null) {
                        data = new ZonePlayerData();
                    }
                    data.mrl = mCurrentSourceURL;

                    // The position is integer-divided to whole seconds: 83500 ms becomes "83". The
                    // progress time is also stored in seconds, while study time is already in
                    // seconds.
                    data.playCurTime = Integer.toString((int) mCurrentPosition / 1000);
                    data.studyTime = Long.toString(mStudyTime);
                    data.progressTime = Long.toString(mMaxTime / 1000L);
                    data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

                    // The video size is copied only once a video format is known.
                    if (player != null && player.getVideoFormat() != null) {
                        data.videoWidth = player.getVideoFormat().width;
                        data.videoHeight = player.getVideoFormat().height;
                    }

                    PopupPlayerService s = new PopupPlayerService();
                    s.startService(getApplicationContext(), data);
                } else {
                    dialogOverlayPermission();
                }
            } else {
                // Below API 23 no overlay permission is checked and the handoff runs directly.
                finishActivity();

                if (data == null) {
                    data = new ZonePlayerData();
                }
                data.mrl = mCurrentSourceURL;

                data.playCurTime = Integer.toString((int) mCurrentPosition / 1000);
                data.studyTime = Long.toString(mStudyTime);
                data.progressTime = Long.toString(mMaxTime / 1000L);
                data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

                if (player != null && player.getVideoFormat() != null) {
                    data.videoWidth = player.getVideoFormat().width;
                    data.videoHeight = player.getVideoFormat().height;
                }

                PopupPlayerService s = new PopupPlayerService();
                s.startService(getApplicationContext(), data);
            }
        }
    };
    private final View.OnClickListener mMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getMediaInfo reads the current video format, so the sheet expects a prepared video.
            MoreBottomSheet
                    .getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener)
                    .show(getSupportFragmentManager(), "MoreBottomSheet");
        }
    };
    private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {
        @Override
        public void onBottomSheetListen(int type, int selectId) {
        }
    };
    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // Any pinch zoom is dropped first so the chosen mode starts from an unscaled surface.
            initSurfaceScale();
            // Cycles 0 to 6 and wraps: mode 6, original size, goes back to 0, best fit.
            if (mCurrentSize < 6) {
                mCurrentSize++;
            } else {
                mCurrentSize = 0;
            }
            changeSurfaceSize();
            switch (mCurrentSize) {
                case 0:
                    showInfo(R.string.surface_best_fit, 1000);
                    break;
                case 1:
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    break;
                case 2:
                    showInfo(R.string.surface_fit_vertical, 1000);
                    break;
                case 3:
                    showInfo(R.string.surface_fill, 1000);
                    break;
                case 4:
                    showInfo(R.string.surface_16_9, 1000);
                    break;
                case 5:
                    showInfo(R.string.surface_4_3, 1000);
                    break;
                case 6:
                    showInfo(R.string.surface_original, 1000);
                    break;
            }
            showOverlay(mOverlayTimeout);
        }
    };
    private final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            dialogFinishDialog();
        }
    };
    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            setRepeatSection();
        }
    };
    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // The new setting appears on the next setOverlayProgress call.
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };
    private final View.OnClickListener mRateControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // One listener serves both buttons and tells them apart by view identity.
            if (v == mRateMinus) {
                setRateDelta(false);
            } else if (v == mRatePlus) {
                setRateDelta(true);
            }
        }
    };
    private final View.OnClickListener mRateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // Tapping the rate label returns playback to 1.0x.
            resetRate();
        }
    };
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String action = intent.getAction();
            // Registered only below API 16. The same receiver also closes the player on the sleep
            // broadcast.
            if (action.equalsIgnoreCase("android.intent.action.BATTERY_CHANGED")) {
                int level = intent.getIntExtra("level", 0);

                // Thresholds: 50 and above is green, 30 to 49 yellow, below 30 red; a level of 42
                // shows "42%" in yellow.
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

	// =================================================================================================
	// ## Handler ##
	// =================================================================================================

	/** Pauses playback when audio becomes noisy and resumes it when a headset is plugged in. */
	private class HeadsetStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// State 0 marks an unplugged headset, which does nothing here; any other value
				// resumes playback.
				int state = intent.getIntExtra("state", 0);
                // Becoming noisy, such as a headset being pulled, pauses playback when it is
                // running.
                if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                    if(player != null){
                        if(player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                        }
                    }
                }else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)){
                    switch (state) {
                        case 0: // disconnected
                            break;
                        default:
						// Resumes only when paused, so a plug event while playing is ignored.
						if (player != null && !player.getPlayWhenReady()){
                            player.setPlayWhenReady(true);
						}
                            break;
                        }
                    }
                }
            }
        }

	public static void setContentsData(ZonePlayerData _data, CustomPlayer.StudyTimeListener l) {
		// Stores the play data for the next launch; the listener argument is not kept.
		data = _data;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// API 23 and later get the layout with animated controls; older versions use the other
		// layout with the same view ids.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setContentView(R.layout.activity_media_player_2);

		} else {
			setContentView(R.layout.activity_ffmpeg_player);
		}


		// Views must be bound before anything below touches them. initView also creates the first
		// player before the surface exists.
		initView();
		initAnimation();
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Media buttons are routed through MediaButtonIntentReceiver; completeDestroy unregisters
		// this same component.
		mMediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Shared database instance, used later by the bookmark and progress helpers.
		cb = ContentsDatabase2.getInstance(getApplicationContext());
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Stops presentation-display callbacks while in the background; onResume adds them back.
		if (mMediaRouter != null) {
			mediaRouterAddCallback(false);
		}

		// Position and playing state are captured before pausing and rewinding, so the final study
		// record and the saved progress reflect where the user actually was.
		long _pauseProgress = 0;
		boolean isPlaying = false;
		if (player != null) {

			player.getDuration();
			_pauseProgress = player.getCurrentPosition();
			isPlaying = player.getPlayWhenReady();
		}

		// The saved pause progress is what InitializeAsyncTask resumes from when mPaused is set;
		// rate and brightness are also restored on the next start.
		ConfigurationManager.setPauseProgress(getApplicationContext(), _pauseProgress);
		ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);
		ConfigurationManager.setPlayBrightness(getApplicationContext(), mCurrentBrightness);

		// Sends the final study record once per session; the mLastLMSSend flag guards it and
		// loadInitializer resets it.
		startSingleLMSSend(_pauseProgress, isPlaying);
		// mPaused makes the next loadInitializer skip receiver setup and resume from saved
		// progress instead of re-reading the intent.
		mPaused = true;
		mPlaying = false;


		if (mSurfaceView != null) {
			// Hiding the view destroys its surface, so the next onResume recreates it and
			// surfaceCreated builds a fresh player.
			mSurfaceView.setVisibility(View.GONE);
		}


		if (player != null) {
			player.setPlayWhenReady(false);
			// Rewinding here is harmless because the real position was saved above and is restored
			// on resume.
			player.seekTo(0);
		}

		// Every reporting and detection timer stops while in the background.
		stopLMSSend();
		stopAuth();
		stopDRMSend();
		stopStudyTimer();
		stopRateTimeTimer();
		stopRateStudyTimeTimer();
		stopDetectCaptureTimer();

		// loadInitializer sets this flag again on resume.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// loadInitializer does both the first start and the resume after a pause, choosing by
		// mPaused.
		loadInitializer();

		if (mMediaRouter != null) {
			mediaRouterAddCallback(true);
		}

		// mScreen supplies the density used by the pinch zoom step.
		mScreen = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(mScreen);

		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super so receivers, audio focus, the shared data and the player are released
		// last.
		completeDestroy();
	}

	@Override
	public void onBackPressed() {
		// While locked, back is ignored; otherwise the finish confirmation opens.
		if (!mLocked) {
			dialogFinishDialog();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A pinch zoom survives rotation; without one the scale state is reset before refitting.
		if (!isViewScale) {
			initSurfaceScale();
		}

		// Posts SURFACE_SIZE so the surface refits to the new window dimensions.
		mMediaPlayerHandler.sendEmptyMessage(3);

		// The more-menu is anchored to a view that moves on rotation, so it is closed.
		if (null != mPwMoreMenu && mPwMoreMenu.isShowing()) {
			mPwMoreMenu.dismiss();
		}


		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		// Trackball motion only wakes the controls.
		showOverlay(mOverlayTimeout);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Handled keys return true so the framework does not act on them as well.
		switch (keyCode) {
			case KeyEvent.KEYCODE_ESCAPE:
				dialogFinishDialog();
				return true;
			case KeyEvent.KEYCODE_SPACE:
				// Space bar toggles play/pause; repeated presses are blocked until the handler resets the flag
				if (!PRESSED_SPACE_BAR && event.getScanCode() == 57) {
					PRESSED_SPACE_BAR = true;
					// Removing any pending reset first means each accepted press starts a full
					// four-second block.
					mMediaPlayerHandler.removeMessages(15);
					mMediaPlayerHandler.sendEmptyMessageDelayed(15, 4000L);
					mPlayPause.requestFocus();
					showOverlay(mOverlayTimeout);
					if (player.getPlayWhenReady()) {
						pausePlay();
					} else {
						resumePlay();
					}
				}
				return true;
			case KeyEvent.KEYCODE_ENTER:
				showOverlay(mOverlayTimeout);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Focus moves to the matching button so the highlight follows the action.
				m10before.requestFocus();
				showOverlay(mOverlayTimeout);
				fastRewind();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				m10next.requestFocus();
				showOverlay(mOverlayTimeout);
				fastForward();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Ctrl and Shift combinations are handled on key down for rate and brightness, so
				// the key-up volume step skips them.
				if (event.isCtrlPressed() || event.isShiftPressed()) {
					return true;
				}
				mBackgroundLayout.requestFocus();
				showOverlay(mOverlayTimeout);
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVol--;
				// Clamped to 0..mAudioMax; pressing down at volume 0 stays at 0.
				int volume = (int) Math.min(Math.max(mVol, 0), mAudioMax);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				// Marks the action as a volume change, matching the touch path.
				mTouchAction = 1;
				showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(volume), 1000);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (event.isCtrlPressed() || event.isShiftPressed()) {
					return true;
				}
				mBackgroundLayout.requestFocus();
				showOverlay(mOverlayTimeout);
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVol++;
				volume = (int) Math.min(Math.max(mVol, 0), mAudioMax);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				mTouchAction = 1;
				showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(volume), 1000);
				return true;
			case KeyEvent.KEYCODE_EQUALS:
				// Equals resets the rate to 1.0x.
				showOverlay(mOverlayTimeout);
				resetRate();
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is always consumed; while locked it does nothing at all.
				if (!mLocked) {
					dialogFinishDialog();
				}

				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (event.isShiftPressed()) {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					// Steps by 0.06 within 0.01..1 and shows the level on a 0–15 scale: 0.50
					// becomes 0.56, shown as 8. From the window default of -1, meaning no
					// override, the first press clamps to 0.01.
					lp.screenBrightness = Math.min(Math.max(lp.screenBrightness - 0.06f, 0.01f), 1);
					mCurrentBrightness = lp.screenBrightness;
					getWindow().setAttributes(lp);
					showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(15 * lp.screenBrightness), 1000);
				} else if (event.isCtrlPressed()) {
					// Ctrl with down or up changes rate in 0.1 steps, the same as the on-screen
					// buttons.
					mRateMinus.requestFocus();
					showOverlay(mOverlayTimeout);
					setRateDelta(false);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (event.isShiftPressed()) {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + 0.06f, 0.01f), 1);
					mCurrentBrightness = lp.screenBrightness;
					getWindow().setAttributes(lp);
					showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(15 * lp.screenBrightness), 1000);
				} else if (event.isCtrlPressed()) {
					mRatePlus.requestFocus();
					showOverlay(mOverlayTimeout);
					setRateDelta(true);

				}

				return true;


			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float deltaY = 0.0F;
		float deltaX = 0.0F;
		float yyChange = 0.0F;
		// While locked only a finger lift does anything, toggling the overlay so the unlock button
		// can be reached.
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



		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Computed once as the shorter screen side; volume and brightness swipes are scaled
		// against it.
		if (mSurfaceYDisplayRange == 0) {
			mSurfaceYDisplayRange = Math.min(dm.widthPixels, dm.heightPixels);
		}
		// Deltas are measured from the ACTION_DOWN point, so each move event sees the whole
		// gesture so far.
		yyChange = event.getRawY() - mTouchY;
		deltaX = event.getRawX() - mTouchX;

		// The absolute slope decides the gesture. dy 300 over dx 100 gives 3, above 2, so the
		// swipe is vertical. A slope of 0.5 or less is a horizontal seek. With dx 0 the float
		// division gives infinity, which counts as vertical.
		deltaY = Math.abs(yyChange / deltaX);
		// Horizontal travel converted from pixels to centimetres using the screen's x density.
		float xgesturesize = (((deltaX / dm.xdpi) * 2.54F));

		// Once two fingers are seen the gesture stays a pinch until the next lift, even after one
		// finger leaves.
		if (event.getPointerCount() == 2) {
			isMultiTouch = true;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchY = event.getRawY();
				// The volume at touch-down is the base that doVolumeTouch adds to.
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mTouchAction = 0;
				mTouchX = event.getRawX();
				// While zoomed the stored origin becomes the offset within the surface, which
				// doPanTouch subtracts.
				if (isViewScale) {
					mTouchX = mTouchX - mSurfaceView.getX();
					mTouchY = mTouchY - mSurfaceView.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Ending a pinch only clears the flag, so the lift neither toggles the overlay nor
				// seeks.
				if (isMultiTouch) {
					isMultiTouch = false;
					break;
				}
				// A lift with no gesture claimed is a tap and toggles the overlay.
				if (mTouchAction == 0) {
					// user has not seeked, show the controls
					// overlay
					if (!mShowing) {
						showOverlay(mOverlayTimeout);
					} else {
						hideOverlay();
					}
				}

				// The seek is performed only on lift (touchControl true); move events just preview
				// the target time.
				if (!isViewScale) {
					doSeekTouch(deltaY, xgesturesize, true);
				}
				break;
			case MotionEvent.ACTION_MOVE:


				// A pinch zooms, a zoomed surface pans, and otherwise the slope picks volume,
				// brightness or seek.
				if (isMultiTouch) {
					showZoomMode();
					doResizeScale(event);
				} else if (isViewScale) {
					doPanTouch(event);
				} else {
					if (deltaY > 2.0F) {
						// The right half controls volume and the left half brightness; a touch
						// exactly at the middle does neither.
						if (mTouchX > dm.widthPixels / 2) {
							doVolumeTouch(yyChange);
						}

						if (mTouchX < dm.widthPixels / 2) {
							doBrightnessTouch(yyChange);
						}
						if (Lib.hasNavBar()) {
							showOverlay(mOverlayTimeout);
						}
					}
					// Called on every move, but it returns at once unless the slope is 0.5 or less
					// and the travel is at least 1 cm.
					doSeekTouch(deltaY, xgesturesize, false);
				}

				break;

		}
		// Returning true only after a gesture has been claimed lets plain taps fall through.
		return mTouchAction != 0;
	}

	@Override
	public void onDialog(int dialogId, int result, int index) {
		if (dialogId == DIALOG_NETWORK_WARNING) {
			if (index == 1) {
				// The user accepted streaming off Wi-Fi, so initialization runs. The three null
				// arguments are not read by the task.
				new InitializeAsyncTask().execute(new String[]{null, null, null});
			} else {
				finishActivity();
			}
		} else if (dialogId == DIALOG_FINISH_YES_NO) {
			if (index == 1) {
				finishActivity();
			}
		} else if (dialogId == DIALOG_END_REACHED) {
			mPlayCompleteDialog = false;
			// Index -1 on the end-reached dialog replays from the start. The seek bar reset is
			// posted to the main thread, and initVariables clears the repeat, max-time and study
			// counters.
			if (index == -1) {
				startLoadingAnimation();

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						ExoPlayer2Activity.this.mSeekBar.setProgress(0);
					}
				});
				preparePlayBack(this.mCurrentSourceURL, 0);
				initVariables();
			} else {
				finishActivity();
			}
		} else if (dialogId == DIALOG_CONTINUE_YES_NO) {
			if (index == 1) {
				// Continue uses the string overload, so data.playCurTime is read as seconds; -1
				// restarts from zero and any other answer closes the player.
				preparePlayBack(this.mCurrentSourceURL, data.playCurTime);
			} else if (index == -1) {
				preparePlayBack(this.mCurrentSourceURL, 0);
			} else {
				finishActivity();
			}
		} else if (dialogId == DIALOG_NETWORK_CHANGE) {
			// Cleared before acting so a later network change can alert again.
			mNetworkChangeAlert = false;
			if (index == 1) {
				resumePlay();
			} else {
				finishActivity();
			}
		} else if (dialogId == DIALOG_UPDATE_YES_NO) {
			if (index == 1) {
				updateStore();
			} else {
				finishActivity();
			}
		} else if (dialogId == DIALOG_MEDIA_ERROR) {
			finishActivity();
		} else if (dialogId == DIALOG_DATA_INFO_ERROR) {
			finishActivity();
		} else if (dialogId == DIALOG_NETWORK_FAIL) {
			finishActivity();
		} else if (dialogId == DIALOG_MIRACAST_DETECT) {
			finishActivity();
		} else if (dialogId == DIALOG_DETECT_CAPTURE) {
			finishActivity();
		} else if (dialogId == DIALOG_ROOTING_DETECT) {
			finishActivity();
		} else if (dialogId == DIALOG_OVERLAY_PERMISSION) {
			if (index == 1) {
				// Yes opens the system overlay-permission screen; any other answer simply closes
				// the dialog.
				showOverlayPermissionWindow();
			}
		} else {
			// Every other dialog closes the player only on index 1.
			if (index == 1) {
				finishActivity();
			}
		}
	}


	@Override
	public void onAuthorization(String reply) {
		// A blank reply is ignored. A non-JSON reply goes to the plain-text check, where only "0"
		// ends playback; a JSON reply ends it on code "0".
		if (StringUtil.isNotBlank(reply)) {
			JSONObject jObject;
			try {
				jObject = new JSONObject(reply);
			} catch (JSONException e) {
				e.printStackTrace();
				parseAuthPlainResponse(reply);
				return;

			}

			parseAuthResponse(jObject);
		}
	}

	@Override
	public void onParseFail(int msgId) {
		// Parse failures from IntentDataParser open an error dialog that finishes the player.
		dialogError(msgId);
	}

	@Override
	public void onParseMessage(int errorType, String msg) {
		dialogError(errorType, msg);
	}


	@Override
	public void onMediaButtonTabbed(String action, int deviceId, int keycode, int state) {
		// Media buttons are ignored until a player exists.
		if (player == null)
			return;
		if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
			if (player.getPlayWhenReady()) {
				pausePlay();
			}
		} else if (action.equalsIgnoreCase("android.intent.action.MEDIA_BUTTON")) {

			// Only key-down events act, so one button press toggles once rather than twice.
			if (state != KeyEvent.ACTION_DOWN) {
				return;
			}

			switch (keycode) {
				// Play, pause, play/pause and headset hook all toggle by the current
				// playWhenReady, so a pause key can also start playback.
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					if (player.getPlayWhenReady()) {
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
	 * Binds views and listeners, builds the more-menu and bookmark popups and reads per-device
	 * settings. It runs once from onCreate and also creates the first player before the surface
	 * exists.
	 */
	private void initView() {
		// surface
		mSurfaceFrame = (FrameLayout) findViewById(R.id.frame_player);
		mSurfaceView = (SurfaceView) findViewById(R.id.surface_player);
		// setSecure keeps the video surface out of screenshots and non-secure displays when
		// capture is not allowed; the call exists from API 17.
		if (Build.VERSION.SDK_INT >= 17 && !ConfigurationManager.getAllowCapture(getApplicationContext())) {
			mSurfaceView.setSecure(true);
		}
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(mSurfaceCallback);
		ivImage = (ImageView) findViewById(R.id.iv_image);

		// player
		initPlayer();

		// overlay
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

		// error notice
		mPlayerError = findViewById(R.id.player_error);
		if (mPlayerError != null) {
			mPlayerError.setOnClickListener(mPlayerErrorListener);
		}
		// Network availability decides the button first. The notice setting below can then hide it
		// regardless, re-anchoring the title next to the popup button.
		if (Lib.isNetworkAvailable(getApplicationContext())) {
			mPlayerError.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			lp.addRule(RelativeLayout.LEFT_OF, R.id.player_error);
			mTitle.setLayoutParams(lp);
		} else {
			mPlayerError.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			lp.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
			mTitle.setLayoutParams(lp);
		}
		if (!ConfigurationManager.getErrorNoticeOn(getApplicationContext())) {
			mPlayerError.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			lp.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
			mTitle.setLayoutParams(lp);
		}

		// controller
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
		mRate = (TextView) findViewById(R.id.player_rate);
		mRate.setOnClickListener(mRateListener);

		// more menu
		mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
				WindowManager.LayoutParams.WRAP_CONTENT);
		// The more-menu is inflated with the application context since it lives in a PopupWindow.
		View menuView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);

		View layoutDecoder = menuView.findViewById(R.id.layout_decoder);
		((TextView) menuView.findViewById(R.id.tv_decoder_option))
				.setText(IMGApplication.decoderModeName[ConfigurationManager.getDecoderMode(getApplicationContext())]);
		layoutDecoder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogDecoderSetting();
				hideOverlay();
			}
		});

		View layoutSkip = menuView.findViewById(R.id.layout_skip_setting);
		mTvSkipTime = (TextView) menuView.findViewById(R.id.tv_skip_setting);
		mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext())
				+ getResources().getString(R.string.seconds));
		layoutSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSkipSetting();
				hideOverlay();
			}
		});

		View layoutOrientation = menuView.findViewById(R.id.layout_orientation);
		tvPlayerOrientation = (TextView) menuView.findViewById(R.id.tv_orientation);
		// The rotation labels are indexed by the stored rotation, 0 to 2, matching setRotation.
		tvPlayerOrientation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager
				.getRotation(getApplicationContext())]);
		layoutOrientation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogOrientation();
				hideOverlay();
			}
		});

		// window player is only offered from API 24
		View layoutWindowPlayer = menuView.findViewById(R.id.layout_window_player);
		if (Build.VERSION.SDK_INT >= 24) {
			Switch swSimpleMode = (Switch) menuView.findViewById(R.id.sw_simple_mode);
			swSimpleMode.setChecked(ConfigurationManager.getWindowPlayer(getApplicationContext()));
			swSimpleMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
			layoutWindowPlayer.setVisibility(View.GONE);
		}
		// The menu content is attached once; toggleShowMoreMenu only shows or hides it.
		mPwMoreMenu.setContentView(menuView);
		mMore.setOnClickListener(mMoreMenuListener);

		// seek bar touch correction
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Gives the seek bar the display metrics it needs to correct touch positions.
		mSeekBar.setCorrectionOffset(metrics);

		// Applies the stored rotation before any content is shown.
		setRotation(ConfigurationManager.getRotation(getApplicationContext()));

		// bookmark
		mBookmarkSimpleList = new BookmarkSimpleList();
		// The adapter wraps the list's own backing array, so edits through mBookmarkSimpleList
		// show up after notifyDataSetChanged.
		mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
		mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
		mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);
		mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
				getResources().getDimensionPixelSize(R.dimen.popup_height));
		View bookmarkView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_bookmark, null);
		mBookmarkClose = bookmarkView.findViewById(R.id.bookmark_close);
		mBookmarkClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleShowBookmarkPopup();
			}
		});
		mListViewBookmark = (ListView) bookmarkView.findViewById(R.id.list_bookmark);
		mListViewBookmark.setAdapter(mBookmarkAdapter);
		mPwBookmark.setContentView(bookmarkView);

		// subtitles
		mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

		// rate control
		mRateMinus = findViewById(R.id.rate_minus);
		mRateMinus.setOnClickListener(mRateControlListener);
		mRatePlus = findViewById(R.id.rate_plus);
		mRatePlus.setOnClickListener(mRateControlListener);

		// battery and system time are only shown below API 16
		if (Build.VERSION.SDK_INT >= 16) {
			mBattery.setVisibility(View.GONE);
			mSysTime.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
			mTitle.setLayoutParams(lp);
		} else {
			// Below API 16 the battery receiver is registered here and the window set fullscreen;
			// completeDestroy unregisters it under the same version check.
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.BATTERY_CHANGED");
			filter.addAction("kr.ixtevio.lib.zoneplayer.SleepIntent");
			registerReceiver(mBatteryReceiver, filter);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Raises the rate ceiling from 3.0 to 4.0 when 4x is allowed.
		if (ConfigurationManager.getAllowRate4x(getApplicationContext())) {
			mCurrentRateMax = 4.0f;
		}
		// Seek step in seconds; the rewind and forward paths multiply it by 1000.
		mSeekTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
	}

	/**
	 * Loaded once and shared; animations started on several views at once restart together.
	 */
	private void initAnimation() {
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	}

	private void initSurfaceScale() {
		// Resets zoom and pan. hideZoomMode runs before isViewScale is cleared because it only
		// hides the zoom view while zoomed.
		resizeScale = 1.0f;
		mSurfaceView.setTranslationX(0.0f);
		mSurfaceView.setTranslationY(0.0f);
		oldDist = 0.0f;
		newDist = 0.0f;
		resizeWidth = 0.0d;
		resizeHeight = 0.0d;
		hideZoomMode();
		isViewScale = false;
	}

	/**
	 * Also clears the saved pause progress, so a later start does not resume from a stale
	 * position.
	 */
	private void initVariables() {
		mPlaying = false;
		mFinished = false;
		mPaused = false;
		mRepeatMode = false;
		mBuffering = false;
		mReturnToPopup = false;
		mRepeatStart = 0;
		mRepeatEnd = 0;
		mStudyTime = 0;
		mMaxTime = 0;
		ConfigurationManager.setPauseProgress(getApplicationContext(), 0L);
	}

	/**
	 * Releases any earlier player so only one exists, then creates one with adaptive track
	 * selection and attaches the state and video-size listeners.
	 */
	private void initPlayer() {
		// release previous player
		if (player != null) {
			player.release();
			player = null;
		}
		videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
		trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
		player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);
		player.addListener(mPlayerEventListener);
		player.addVideoListener(mVideoListener);
	}

	private boolean isLocalData() {
		// The shared data wins while it is set; otherwise a content: URI counts as local, and last
		// of all the intent is parsed for a local VOD URL.
		if (data != null) {
			return StringUtil.equals(data.isLocalPlay, "1");
		}
		Intent intent = getIntent();
		if (StringUtil.equals(intent.getScheme(), "content")) {
			return true;
		}
		return new IntentDataParser(getApplicationContext(), intent).parseLocalVodUrl();
	}

	private void finishActivity() {
		// mFinished is set first so the timer tasks stop counting and reporting before the
		// activity goes away.
		mFinished = true;
		finish();
	}

	private void completeDestroy() {
		// Unregisters receivers, restores hardware settings and audio, cancels subtitle work,
		// clears the shared data and releases the player.
		initVariables();
		stopNetworkStateReceiver();
		stopHDMIReceiver();
		stopRequestPlayer();
		stopMediaRouterCallback();
		restoreHardwareSettings();
		if (Build.VERSION.SDK_INT < 16) {
			unregisterReceiver(mBatteryReceiver);
		}

		// release audio
		changeAudioFocus(false);
		// Undoes the media-button registration from onCreate and detaches this activity from
		// headset events.
		mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
		MediaButtonIntentReceiver.setHeadsetEventListener(null);
		if (mAudioManager != null) {
			mAudioManager = null;
		}

		cancelScheduleSubtitle();
		cancelSchedulePlayAlert();
		if (mPwSubtitles != null && mPwSubtitles.isShowing()) {
			mPwSubtitles.dismiss();
			mPwSubtitles = null;
		}

		// subtitles cache is only kept for local play
		if (mSubtitlesFileMgr != null && mExistSubtitles) {
			if (data != null && !StringUtil.equals(data.isLocalPlay, "1")) {
				mSubtitlesFileMgr.deleteCacheFile();
			}
		}
		data = null;
		// Resetting the period keeps the rate timers from starting before settings are read again.
		mStudyTimePeriod = 0;

		// release player
		if (player != null) {
			// stop(true) resets the player before release.
			player.stop(true);
			player.release();
			player = null;
		}
	}

	private void loadInitializer() {
		mSurfaceView.setVisibility(View.VISIBLE);
		// On a first start receivers and hardware settings are set up and the network rule
		// checked. After a pause the network is taken as allowed and only playback is rebuilt.
		if (!mPaused) {
			// without Wi-Fi, streaming is blocked when Wi-Fi only is set
			mNetworkAllowed = Lib.isWifi(this) || !ConfigurationManager.getWiFiOnly(getApplicationContext())
					|| isLocalData();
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
			// Runs on the thread pool so its sleeps do not hold up other AsyncTasks on the serial
			// executor.
			new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			dialogNetworkWarning();
		}
		// Reset so the next call evaluates the rule again from scratch.
		mNetworkAllowed = false;
		mLastLMSSend = false;
		mTouchOffset = ConfigurationManager.getTouchOffset(getApplicationContext());
		// The setting is stored in seconds, so 4 becomes 4000 ms.
		mOverlayTimeout = ConfigurationManager.getOverlayTimeout(getApplicationContext()) * 1000;

		// keep screen on and set play brightness
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mCurrentBrightness = ConfigurationManager.getPlayBrightness(getApplicationContext());
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// A stored brightness of 0 means none was saved, so the window keeps its current value.
		lp.screenBrightness = mCurrentBrightness == 0.0f ? lp.screenBrightness : mCurrentBrightness;
		getWindow().setAttributes(lp);
	}

    //endregion

    //region [Setters & Getters]
    private ZonePlayerData initData() {
        // Parser failures come back through onParseFail and onParseMessage, which show a finishing
        // error dialog; the result is null in that case.
        Intent e = this.getIntent();
        return (new IntentDataParser(this.getApplicationContext(), e, this)).parseZonePlayerData();
    }
    //endregion

    //region [Overlay & System UI]

    //초기 값으로 오버레이 보여주기
    private void showOverlay() {
        // Does nothing while paused, the same as the one-argument version it calls.
        if (mPaused) return;
        showOverlay(mOverlayTimeout);
    }

    //시간 값(밀리초)을 인자로 넣으면 해당 시간만큼 오버레이 보여줌
    private void showOverlay(int timeout) {
        // Always restarts the progress loop (message 2). The views fade in only if hidden, and
        // while locked only the background and lock layouts appear.
        if (mPaused) return;
        mMediaPlayerHandler.sendEmptyMessage(2);
        if (!mShowing) {
            mShowing = true;
            if (!mLocked) {
                mOverlayHeader.startAnimation(mFadeIn);
                mOverlayHeader.setVisibility(View.VISIBLE);
                mOverlayController.startAnimation(mFadeIn);
                mOverlayController.setVisibility(View.VISIBLE);
                mOverlayProgress.startAnimation(mFadeIn);
                mOverlayProgress.setVisibility(View.VISIBLE);
                if (isViewScale) {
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
        // A timeout of 0 leaves any pending hide alone; otherwise the pending hide is replaced so
        // the countdown restarts.
        Message msg = mMediaPlayerHandler.obtainMessage(1);
        if (timeout != 0) {
            mMediaPlayerHandler.removeMessages(1);
            mMediaPlayerHandler.sendMessageDelayed(msg, timeout);
        }
    }

    //오버레이 숨기기
    private void hideOverlay() {
        if (mShowing) {
            // Stopping message 2 ends the one-second progress loop while the controls are hidden.
            mMediaPlayerHandler.removeMessages(2);
            if (!mLocked) {
                mOverlayHeader.startAnimation(mFadeOut);
                mOverlayHeader.setVisibility(View.INVISIBLE);
                mOverlayController.startAnimation(mFadeOut);
                mOverlayController.setVisibility(View.INVISIBLE);
                mOverlayProgress.startAnimation(mFadeOut);
                mOverlayProgress.setVisibility(View.INVISIBLE);
                if (isViewScale) {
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
            // The more-menu would otherwise float without its anchor.
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }
    }

    private void dimStatusBarEx(boolean dim) {
        // System UI is changed only on API 16 and later or on devices with a navigation bar.
        if (Build.VERSION.SDK_INT >= 16 || Lib.hasNavBar()) {
            if (dim) hideSystemUI();
            else showSystemUI();
        }
    }

    private void hideSystemUI() {
        int flags = 0;
        // Hides the status and navigation bars while the layout flags keep content from shifting
        // when they reappear.
        if (Build.VERSION.SDK_INT >= 16)
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // Immersive sticky mode, from API 19, lets a swipe reveal the bars briefly without leaving
        // fullscreen.
        if (Build.VERSION.SDK_INT >= 19) flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (Build.VERSION.SDK_INT >= 16) getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private void showSystemUI() {
        // Keeps the layout flags so the content stays put when the bars come back.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (Build.VERSION.SDK_INT >= 16) getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    //endregion

    //region [Overlay Interface]

    //가장 최근의 메니저 오브젝트 값을 이용하여 플레이 및 일시 정지 이미지 변경
    private void updateOverlayPausePlay() {
        // Skipped while locked or before a player exists.
        if (this.player == null) return;
        if (mLocked) return;
        mAsyncTaskHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 23) {
                    mPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.avd_morph_pause_play : R.drawable.avd_morph_play_pause);
                    ((Animatable) mPlayPause.getDrawable()).start();
                } else mPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.vector_play : R.drawable.vector_pause);
            }
        });
    }

    //재생 위치에 맞춰 시크바와 시간 표시 갱신
    private int setOverlayProgress() {
        // Returns 0 without touching the bar while paused or buffering, which keeps the thumb from
        // jumping during a seek.
        if (player == null || mPaused) return 0;
        if (mBuffering) return 0;
        mCurrentPosition = (int) player.getCurrentPosition();
        int duration = (int) player.getDuration();
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(mCurrentPosition);
        if (Build.VERSION.SDK_INT < 16) mSysTime.setText(DateFormat.getTimeFormat(this).format(new Date(System.currentTimeMillis())));
        if (mCurrentPosition >= 0) mTime.setText(Lib.millisToString(mCurrentPosition));
        // In remaining-time mode a 600000 ms video at 125000 ms shows "- " followed by 475000 ms
        // formatted.
        if (duration >= 0) mLength.setText(mDisplayRemainingTime && duration > 0 ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
        return mCurrentPosition;
    }

    //플레이 상태 체크
    private boolean canShowProgress() {
        // The progress loop continues only while the overlay is shown, the bar is not dragged and
        // playback is wanted.
        return player != null && !mDragging && mShowing && player.getPlayWhenReady();
    }

    /**
     * 화면 좌상단 상태 메시지 표시
     * @param textid : 메시지 아이디 값
     * @param duration : 1.000분의 1초 단위의 지속 시간 수치 값
     */
    private void showInfo(int textid, int duration) {
        // Re-posting message 4 restarts the fade-out delay on every call.
        this.mInfo.setVisibility(View.VISIBLE);
        this.mInfo.setText(textid);
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void showInfo(String text, int duration) {
        // Blank text is ignored, leaving the current message in place.
        if (StringUtil.isBlank(text)) return;
        this.mInfo.setVisibility(View.VISIBLE);
        this.mInfo.setText(text);
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void showInfo(String text) {
        this.mInfo.setVisibility(View.VISIBLE);
        this.mInfo.setText(text);
        // No fade is scheduled, so the text stays until hideInfo runs; the seek drag uses this.
        mMediaPlayerHandler.removeMessages(4);
    }

    /**
     * 특정 시간 뒤 상태 메시지 숨김
     * @param delay : 1.000분의 1초 단위의 지연 시간
     */
    private void hideInfo(int delay) {
        // Fades the status text after the delay without cancelling earlier fades.
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, delay);
    }

    //상태 메시지 숨김
    private void hideInfo() {
        hideInfo(0);
    }

    //상태 메시지 페이드 아웃 처리
    private void fadeOutInfo() {
        // Animates only a visible message, so repeated fades are no-ops.
        if (this.mInfo.getVisibility() == View.VISIBLE) {
            this.mInfo.startAnimation(mFadeOut);
            this.mInfo.setVisibility(View.INVISIBLE);
        }
    }

    //화면 잠금 처리
    private void lockScreen() {
        // mLocked is already true when this runs, so hideOverlay only hides the background and
        // lock layouts; the header, controller and progress are faded here directly.
        showInfo(R.string.locked, 1000);
        if (Build.VERSION.SDK_INT >= 23) {
            mLock.setImageResource(R.drawable.avd_morph_lock_open_close);
            ((Animatable) mLock.getDrawable()).start();
        } else mLock.setImageResource(R.drawable.vector_lock_close);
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

    //화면 잠금 해제 처리
    private void unlockScreen() {
        showInfo(R.string.unlocked, 1000);
        if (Build.VERSION.SDK_INT >= 23) {
            mLock.setImageResource(R.drawable.avd_morph_lock_close_open);
            ((Animatable) mLock.getDrawable()).start();
        } else mLock.setImageResource(R.drawable.vector_lock_open);
        // Clearing mShowing forces showOverlay to run its full fade-in, now with mLocked false.
        mShowing = false;
        showOverlay();
    }

    //화면 회전 해제/잠금 처리
    private void lockScreenOrientation() {
        // API 18 and later can lock the current orientation directly; older versions pin the
        // current sensor orientation.
        if (Build.VERSION.SDK_INT >= 18) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void unlockScreenOrientation() {
        // Returns to whatever rotation the user's system setting allows.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
    //endregion

    //region [Repeat]

    //콜백 재 호출 방지 및 구간 반복 매니저 상태값 비디오 시작값 강제 변경
    private void monitorRepeatEnd() {
        // Removes any pending check so only one repeat loop runs. Past the end point it jumps back
        // to the start; message 10's handler re-posts the next check one second later.
        mMediaPlayerHandler.removeMessages(10);
        if (this.player == null || !mRepeatMode) return;
        if (this.player.getCurrentPosition() > mRepeatEnd) seekTo((int) mRepeatStart);
    }

    //콜백 재 호출 및 구간 반복 매니저 상태값 변경
    private void setRepeatSection() {
        // Reads the position before asking the seek bar. Code 1002 marks the start, 1003 marks the
        // end, jumps to the start and begins monitoring, 1001 clears the section, and -1 and -2
        // only toast.
        long cur = this.player.getCurrentPosition();
        if (mSeekBar != null) {
            int action = mSeekBar.setRepeatSection(cur);
            switch (action) {
                case -2:
                    toast(getResources().getString(R.string.toast_invalid_repeat));
                    break;
                case 1001:
                    mRepeatMode = false;
                    mRepeatEnd = mRepeatStart = -1;
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_0);
                    break;
                case 1002:
                    mRepeatStart = cur;
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_1);
                    break;
                case 1003:
                    mRepeatMode = true;
                    mRepeatEnd = cur;
                    seekTo((int) mRepeatStart);
                    mMediaPlayerHandler.sendEmptyMessage(10);
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_2);
                    break;
                case -1:
                    toast(getResources().getString(R.string.toast_too_short_repeat));
                    break;
                default:
                    break;
            }
        }
    }
    //endregion

    //region [Control Interface]

    //오디오 포커스 변경 처리
    private void changeAudioFocus(boolean acquire) {
        // The listener ignores focus changes, so losing focus does not pause playback here.
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (acquire) am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            else am.abandonAudioFocus(mAudioFocusListener);
        }
    }

    //자막 변경/해제 처리
    private void scheduleSubtitleListener() {
        // Message 13 drives MultiSmiTrack every 500 ms from the player position; removing it first
        // keeps a single tick chain.
        if (mExistSubtitles) {
            mSubtitlesView.setVisibility(View.VISIBLE);
            mMediaPlayerHandler.removeMessages(13);
            mMediaPlayerHandler.sendEmptyMessageDelayed(13, 0);
        }
    }

    private void cancelScheduleSubtitle() {
        // Removed only when subtitles existed, since only then was the tick chain started.
        if (mExistSubtitles) mMediaPlayerHandler.removeMessages(13);
    }

    private void cancelSchedulePlayAlert() {
        if (mUseMaxTime) mMediaPlayerHandler.removeMessages(14);
    }
    //endregion

    //region [Zoom]
    private void showZoomMode() {
        // Slides the zoom view in only when zooming starts, not on every pinch step.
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
    //endregion

    //region [PlayBack]

    /**
     * 스트리밍 준비하면서 재생 위치 체크
     * @param path : 비디오 프로토콜 별 대상 주소 값
     * @param seek : 비디오 시작 위치 지점(초) 값
     */
    private void preparePlayBack(String path, String seek) {
        // The seek argument is in seconds: "90" starts at 90000 ms, while "0", a negative number
        // or a non-number start from the beginning.
        long seekPosition = 0;
        try {
            seekPosition = Long.parseLong(seek);
        } catch (NumberFormatException e) {
            // ignore
        }

        if(seekPosition > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = seekPosition * 1000;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }

        try {
            setPlayReady(path, mPlaySeekPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The seek argument is already in milliseconds, as saved by onPause and the network receiver.
     */
    private void preparePlayBack(String path, long seek) {
        long seekPosition = seek;

        if(seekPosition > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = seekPosition;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }

        try {
            setPlayReady(path, mPlaySeekPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // ---   미디어 시작   ---

    private void startPlayBack() {
        // Clearing mPaused here lets overlay and progress updates run again.
        this.mPlaying = true;
        this.mPaused = false;

        if(this.player != null){
            this.player.setPlayWhenReady(true);
        }
    }

    /**
     * 재생 위치 이동 (팝업에서 돌아온 경우가 아니면 끝 10초 이내 위치는 10초 앞당김)
     */
    private void seekTo(long time) {
        // Near the end the target is pulled back ten seconds: with a 600000 ms duration, 595000
        // becomes 585000. After a popup return the first seek is exact.
        if (ConfigurationManager.getIsSeekLoading(getApplicationContext())) {
            startLoadingAnimation();
        }
        if (this.player != null) {
            if(time > this.player.getDuration() - 10000 && mReturnToPopup == false) {
                time -= 10000;
            }
            // Marking buffering keeps the next ready event from posting message 5 again and
            // freezes the seek bar until message 9.
            mBuffering = true;
            mReturnToPopup = false;
            this.player.seekTo((int) time);
        }
    }

    //endregion

    //region [Gestures]

    /**
     * 화면 줌 조절 터치 처리
     * @param ev : 터치 이벤트
     */
    private void doResizeScale(MotionEvent ev) {
        // Each move changes the scale by 0.08 divided by density, so on a density-2 screen one
        // step is 4%. Once a step passes 2.0 or drops below 0.5 the surface is not rescaled and
        // the limit label is shown, and the outer checks stop further steps.
        int action = ev.getPointerCount();
        if (action == 2) {
            float x = ev.getX(0) - ev.getX(1);
            float y = ev.getY(0) - ev.getY(1);
            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

            if (newDist > 0.0f && oldDist > 0.0f) {
                if (newDist > oldDist) {
                    if (resizeScale < 2f) {
                        resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
                        if (resizeScale > 2) {
                            showInfo("200%", 1000);
                            mZoomText.setText("200%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100f) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100f) + "%");
                        }
                        isViewScale = true;
                    }
                } else {
                    if (resizeScale > 0.5f) {
                        resizeScale = Lib.formatFloat(resizeScale - (0.08f / mScreen.density));
                        if (resizeScale < 0.5f) {
                            showInfo("50%", 1000);
                            mZoomText.setText("50%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100f) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100f) + "%");
                        }
                        isViewScale = true;
                    }
                }
            }
            // Stored after every two-finger move so the next move compares against the latest
            // distance.
            oldDist = newDist;
        }
    }

    /**
     * 터치 이벤트 기반 Seek 바 이동 및 콜백 처리
     * @param vy   : 이동함수
     * @param touchControl : 터치 상태값
     */
    private void doSeekTouch(float coef, float vy, boolean touchControl) {
        // coef is the gesture slope and vy the horizontal travel in centimetres. Steep or under-1
        // cm gestures are ignored, and another claimed gesture blocks seeking.
        if (coef > 0.5 || Math.abs(vy) < 1) return;
        if (mTouchAction != 0 && mTouchAction != 3) return;
        mTouchAction = 3;

        if (!mShowing) showOverlay(mOverlayTimeout);

        long duration = player.getDuration();
        long currentPosition = player.getCurrentPosition();

        // 이동량이 클수록 급격히 커지는 탐색 간격 (최소 3초)
        double sign = Math.signum(vy);
        // The jump grows with the fourth power of travel plus a 3 s minimum: 4 cm gives
        // 0.5^4×600000+3000 = 40500 ms forward, 1 cm about 3146 ms.
        double position = Math.pow(vy / 8.0f, 4) * 600000 + 3000;
        int delta = (int) (sign * position);

        // Clamped to the stream: the jump never goes past the end or before 0.
        if (delta > 0 && delta + currentPosition > duration) delta = (int) (duration - currentPosition);
        if (delta < 0 && delta + currentPosition < 0) delta = (int) -currentPosition;
        // The seek runs only on lift and only for streams with a known duration; a max-time limit
        // clamps it with a toast.
        if (touchControl && duration > 0) {
            if (mUseMaxTime && delta + currentPosition > mMaxTime) {
                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else seekTo((int) (delta + currentPosition));
        }

        // Shows the signed jump and the target, such as "+" with 40500 ms and the resulting
        // position, or the not-seekable message when the duration is unknown.
        if (duration > 0) showInfo(String.format("%s%s (%s)", (delta >= 0) ? "+" : "", Lib.millisToString(delta), Lib.millisToString(currentPosition + delta)), 1000);
        else showInfo(R.string.un_seek_able_stream, 1000);
    }

    /**
     * 터치 이벤트 기반 음량 조절 및 콜백 처리
     * @param vy   : 이동함수
     */
    private void doVolumeTouch(float vy) {
        // Upward swipes (negative vy) raise volume. With vy -200, offset 1, range 1080 and max 15,
        // the delta is 2. The result is clamped to 0..mAudioMax and added to the start volume.
        if (mTouchAction != 0 && mTouchAction != 1) return;

        int delta = -(int) ((vy * mTouchOffset) / mSurfaceYDisplayRange * mAudioMax);
        int volume = (int) Math.min(Math.max(mVol + delta, 0), mAudioMax);

        // A zero delta does not claim the gesture, so a small wobble can still become another
        // action.
        if (delta != 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            mTouchAction = 1;
            showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(volume), 1000);
        }
    }

    /**
     * 터치 이벤트 기반 화면 밝기 조정 및 콜백 처리
     * @param vy   : 이동함수
     */
    private void doBrightnessTouch(float vy) {
        // Seeds the window brightness on the first brightness swipe of the session.
        if (mTouchAction != 0 && mTouchAction != 2) return;
        if (mIsFirstBrightnessGesture) initBrightnessTouch();
        mTouchAction = 2;

        // Upward swipes brighten: vy -540 over a range of 1080 with offset 1 adds 0.035 to the
        // window brightness.
        float delta = -vy * mTouchOffset / mSurfaceYDisplayRange * 0.07f;

        // Set  Brightness
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1f);
        mCurrentBrightness = lp.screenBrightness;
        getWindow().setAttributes(lp);
        // Clamped to 0.01..1 and shown on a 0–15 scale.
        showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15), 1000);
    }
    //endregion

    private class DetectCaptureTask extends TimerTask {
        /**
         * Package names checked every tick; any of them running pauses playback and opens the
         * capture dialog.
         */
        private final String[] detectProcess = {
                "com.rsupport", // 원격조종
                "com.ahranta.android.scrd.m", // 리모트뷰
                "com.samsung.smartviewad", // Smart View AD
                "com.samsung.smartview" // Smart View 
        };

        @Override
        public void run() {
            // 캡쳐에 의해 팝업이 떴을 경우에는 프로세스를 실행중이라도 타이머 종료하고 끝낸다.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            // Runs on the timer thread, so the pause and dialog are posted to the main handler.
            // dialogCaptureDetect shows once, and the next tick then cancels this timer.
            for (final String detectProcess : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), detectProcess)) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pausePlay();
                            dialogCaptureDetect();
                        }
                    });
                }
            }
        }
    }

    /**
     * Moves the surface so the point grabbed at touch-down stays under the finger.
     */
    private void doPanTouch(MotionEvent event) {
        float offsetX = event.getRawX() - mTouchX;
        float offsetY = event.getRawY() - mTouchY;

        // obtain the surface view
        SurfaceView surface = (SurfaceView)mSurfaceView;
        SurfaceHolder holder = surface.getHolder();

        // Keeps the buffer at video size so panning does not change the decoded resolution.
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        surface.setX(offsetX);
        surface.setY(offsetY);
        surface.invalidate();
    }

    /**
     * Converts the system brightness from 0–255 to 0–1, so 128 gives about 0.50. If the setting is
     * missing the value stays 0.01.
     */
    private void initBrightnessTouch() {
        float brightnessTemp = 0.01f;

        try {
             brightnessTemp = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
        } catch (Settings.SettingNotFoundException e) {
             e.printStackTrace();
        }

        // 초기셋팅이 되어있어야 Touch 이동 시 값의 차이를 정확히 구할 수 있다.
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        lpa.screenBrightness = brightnessTemp;
        getWindow().setAttributes(lpa);

        mIsFirstBrightnessGesture = false;
    }

    /**
     * Call this to make sure the video is displayed at its correct aspect ratio.
     */
    private void changeSurfaceSize() {
        // get screen size
        int dw = getWindow().getDecorView().getWidth();
        int dh = getWindow().getDecorView().getHeight();
        // The decor-view dimensions can still reflect the old orientation during a rotation; that
        // mismatch is corrected below by swapping them.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        double width = (double)dw;
        double height = (double)dh;

        // Swaps width and height when they disagree with the reported orientation.
        if (((dw > dh) && isPortrait) || dw < dh && !isPortrait) {
            width = dh;
            height = dw;
        }

        // sanity check
        if (width * height == 0 || mVideoWidth * mVideoHeight == 0) {
            // A zero window or video dimension would make the ratios divide by zero, so nothing is
            // resized.
            Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar, vr;
        // ar is the video aspect and vr the window aspect. For best fit, a 1280×720 video (ar
        // 1.78) in a 2340×1080 window (vr 2.17) keeps height 1080 and gets width 1920.
        ar = (double)mVideoWidth / (double)mVideoHeight;
        vr = (double)width / (double)height;

        // Modes 0, 1 and 2 fit both, width or height. Modes 4 and 5 force 16:9 or 4:3, mode 6 uses
        // the video's pixel size, and mode 3 leaves the full window size.
        switch (mCurrentSize) {
            case 0:
                // best fit
                if (vr < ar) height = width / ar;
                else width = height * ar;
                break;

            case 1:
                // fit horizontally
                height = width / ar;
                break;

            case 2:
                // fit vertically
                width = height * ar;
                break;

            case 4:
                // 16:9 size
                ar = 16.0 / 9.0;
                if (vr < ar)
                    height = width / ar;
                else
                    width = height * ar;
                break;

            case 5:
                // 4:3 size
                ar = 4.0 / 3.0;
                if (vr < ar) height = width / ar;
                else width = height * ar;
                break;

            case 6:
                // original size
                height = mVideoHeight;
                width = mVideoWidth;
                break;

            default:
                // fill the screen
                break;
        }

        SurfaceView surface = mSurfaceView;
        SurfaceHolder holder = mSurfaceHolder;

        FrameLayout layout = mSurfaceFrame;

        // Stored so changeSurfaceScale can zoom from this fitted size.
        resizeWidth = width;
        resizeHeight = height ;

        // The buffer stays at the video's resolution while the layout size controls how large it
        // is drawn.
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // force surface buffer size
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = (int)Math.ceil(width);
        lp.height = (int)Math.ceil(height);
        surface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = layout.getLayoutParams();
        // The frame wraps the surface so a fitted surface is centred rather than stretched.
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(lp);

        surface.invalidate();
        layout.invalidate();
    }

    /**
     * Applies the current scale to the resized surface.
     */
    private void changeSurfaceScale() {
        // Scales the last fitted size: 1920×1080 at 1.5 becomes 2880×1620. The frame fills its
        // parent, so a larger surface is cropped by it.
        double width = resizeWidth;
        double height = resizeHeight;

        double scale = resizeScale;
        double panoNavWidth = (double) width * scale;
        double panoNavHeight = (double) height * scale;

        SurfaceView surface = mSurfaceView;
        SurfaceHolder holder = surface.getHolder();
        FrameLayout layout = mSurfaceFrame;

        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // force surface buffer size
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = (int) Math.ceil(panoNavWidth);
        lp.height = (int) Math.ceil(panoNavHeight);
        surface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = layout.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.FILL_PARENT;
        lp.height = ViewGroup.LayoutParams.FILL_PARENT;
        layout.setLayoutParams(lp);

        surface.invalidate();
        layout.invalidate();
    }

    /**
     * Both loading helpers tolerate a missing spinner view.
     */
    private void startLoadingAnimation() {
        if (null != mLoading) mLoading.setVisibility(View.VISIBLE);
    }

    private void stopLoadingAnimation() {
        if (null != mLoading) mLoading.setVisibility(View.INVISIBLE);
    }

    private void setRateDelta(boolean inc) {
        // Steps by 0.1, then rounds to one decimal through formatRateString so float drift does
        // not build up.
        if (inc) mCurrentPlayRate += 0.1f;
        else    mCurrentPlayRate -= 0.1f;

        // 소숫점 첫째자리까지로 제한
        float newRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));
        // Out of range the step is undone: at 3.0 with a 3.0 ceiling, +0.1 gives 3.1, which is
        // rejected and the rate stays 3.0.
        if (0.5f <= newRate && mCurrentRateMax >= newRate){
            try{
                setPlaybackParams(newRate);
                mRate.setText(String.format("%s", newRate));
            }catch(Exception e){
                e.printStackTrace();
                toast(getString(R.string.toast_speed_fail));
            }
        } else {
            if (inc) mCurrentPlayRate -= 0.1f;
            else    mCurrentPlayRate += 0.1f;
        }
    }

    private void resetRate() {
        try{
            // The field is reset before the call so the stored rate is 1.0 even if applying it
            // fails.
            mCurrentPlayRate = 1.0f;
            setPlaybackParams(1.0f);
            mRate.setText("1.0");
        }catch(Exception e){
            e.printStackTrace();
            toast(getString(R.string.toast_speed_fail));
        }
    }

    private void mediaRouterAddCallback(boolean isAdd) {
        // MediaRouter live-video callbacks are used only from API 17.
        if (Build.VERSION.SDK_INT >= 17) {
            if (null != mMediaRouter) {
                if (isAdd) {
                    mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
                } else {
                    mMediaRouter.removeCallback(mMediaRouterCallback);
                }
            }
        }
    }

    private void startNetworkStateReceiver() {
        // Registers at most once and only with Wi-Fi-only on, listening for connectivity, Wi-Fi
        // state and signal changes.
        if (null != netStateReceiver) return;

        if (!ConfigurationManager.getWiFiOnly(getApplicationContext())) return;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        netStateReceiver = new NetworkStateReceiver();
        registerReceiver(netStateReceiver, filter);
    }

    private void stopNetworkStateReceiver() {
        // Mirrors the start condition; the field is cleared after unregistering.
        if (!ConfigurationManager.getWiFiOnly(getApplicationContext())) return;

        if (null != netStateReceiver) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    private void startHDMIReceiver() {
        // Registers once, and only when miracast is not allowed; the two actions cover different
        // HDMI broadcasts.
        if (null != hdmiReceiver) return;

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HDMI_PLUGGED");
            filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");

            hdmiReceiver = new HDMIPluggedReceiver();
            registerReceiver(hdmiReceiver, filter);
        }
    }

    /**
     * Unregisters under the same miracast condition used to register.
     */
    private void stopHDMIReceiver() {
        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            if (null != hdmiReceiver) {
                unregisterReceiver(hdmiReceiver);
                hdmiReceiver = null;
            }
        }
    }

    /**
     * Any component sending this broadcast closes the player with a toast.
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

    private void stopRequestPlayer() {
        // Unregisters the receiver created by the last startRequestPlayer call.
        if (null != mRequestPlayerReceiver)
            unregisterReceiver(mRequestPlayerReceiver);
    }

    /**
     * When miracast is not allowed, a presentation display that already exists stops playback at
     * once, and the callback below catches displays that appear later.
     */
    private void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < 17) {
            return;
        }

        if (null != mMediaRouter && null != mMediaRouterCallback) return;

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {

            mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
            MediaRouter.RouteInfo ri = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            Display d = ri.getPresentationDisplay();
            if (d != null) {
                if ((player != null) && (player.getPlayWhenReady()))
                    player.stop(true);

                dialogMiracastDetect();
            }

            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    Display d = info.getPresentationDisplay();
                    if(d != null) {
                        if ((player != null) && (player.getPlayWhenReady()))
                            player.stop(true);

                        dialogMiracastDetect();
                    }
                }
            };
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

    private void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < 17)
            return;
        if (null != mMediaRouter && null != mMediaRouterCallback) return;

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            if(mMediaRouter != null) {
                mMediaRouter.removeCallback(null);
            }
        }
    }

    /**
     * Saves the current volume so completeDestroy can put it back when the restore setting is on.
     */
    private void getHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings() {
        // Writes back the saved volume unless the audio manager has already been released.
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            if (null != mAudioManager) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
            }
        }
    }

    /**
     * Joins bookmark start times in seconds with commas, for example "12,95,300". Null items and
     * blank times are skipped, and without data the result is empty.
     */
    private String makeBookmarkList() {
        StringBuilder sb = new StringBuilder();
        ZonePlayerData zd = data;
        if (zd == null) return sb.toString();
        for (BookmarkData item : zd.arrayListBookmark) {
            if (item == null) continue;
            if (StringUtil.isNotBlank(item.startTime)) {
                if (0 < sb.length()) sb.append(",");
                try {
                    sb.append(item.startTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    private String makeDRMURL(ZonePlayerData zd) {
        // Returns null without a user id or an auth URL; DRMTimerTask then requests with that
        // null.
        if (null == zd || !StringUtil.isNotBlank(zd.userId) || !StringUtil.isNotBlank(zd.drmAuthUrl))
            return null;

        String url = zd.drmAuthUrl;
        // A URL that already contains '?' gets '&' before the extra parameters.
        String delim = url.contains("?") ? "&" : "?";

        String param_drmAuthId = StringUtil.isNotBlank(zd.drmAuthId) ? zd.drmAuthId : "";
        String param_extinfo = "";

        try {
            // The id is URL-encoded as UTF-8; if encoding failed, the plain id from above would be
            // used.
            param_drmAuthId = StringUtil.isNotBlank(zd.drmAuthId) ? URLEncoder.encode(zd.drmAuthId, "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            // fall-through
        }

        if (StringUtil.isNotBlank(zd.extInfo)) {
            try {
                param_extinfo = URLEncoder.encode(zd.extInfo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                param_extinfo = zd.extInfo;
            }
        }

        // MODE is DRM for local playback and STREAMING otherwise; the device id goes in as the
        // device info.
        return zd.drmAuthUrl + delim +
                "userid" + "=" + Uri.encode(zd.userId) + "&" +
                "drmauthid" + "=" + param_drmAuthId + "&" +
                "extinfo" + "=" + param_extinfo + "&" +
                "deviceinfo" + "=" + Lib.getAndroidID(getApplicationContext()) + "&" +
                "status" + "=1&" +
                "MODE" + "=" + (StringUtil.equals(zd.isLocalPlay, "1") ? "DRM" : "STREAMING");
    }

    private void parseAuthPlainResponse(String buffer) {
        // A plain reply of exactly "0", after trimming, means authorization failed; the toast is
        // posted and the player closes.
        if ((buffer != null) && (buffer.trim().equals("0"))) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    toast(getResources().getString(R.string.toast_fail_auth_user));
                }
            });
            finishActivity();
        }
    }

    private void parseAuthResponse(JSONObject jobj) {
        if (jobj != null) {
            try {
                // A missing code defaults to "1", so only an explicit "0" ends playback, with the
                // server message or a default text.
                String code = jobj.has("code") ? jobj.getString("code") : "1";
                final String message = jobj.has("message") ? jobj.getString("message") : getResources().getString(R.string.toast_fail_auth_user);
                if (StringUtil.equals(code, "0")) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast(message);
                        }
                    });
                    finishActivity();
                }
            } catch (JSONException e) {
                Lib.log("auth response json fail: " + jobj.toString());
            }
        }
    }

    private void parseDRMPlainResponse(String buffer) {
        // Only a plain "0" counts as failure; the dialog is posted because this runs on the timer
        // thread.
        if ((buffer != null) && (buffer.trim().equals("0"))) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    private void parseDRMResponse(JSONObject jobj) {
        if (jobj != null) {
            try {
                String code = jobj.has("code") ? jobj.getString("code") : null;
                String message = jobj.has("message") ? jobj.getString("message") : null;
                // Any code other than "1", including a missing one, stops the player and shows the
                // DRM error.
                if (!StringUtil.equals(code, "1")) {
                    if ((player != null) && player.getPlayWhenReady())
                        player.stop(true);

                    dialogDRMError(message);
                }
            } catch (JSONException e) {
                dialogDRMError(null);
            }
        }
    }

    private boolean parseLMSResponse(String result) {
        boolean isOk = false;
        // Blank or unparsable replies count as failure; success needs code "1".
        if (!StringUtil.isNotBlank(result)) {
            return isOk;
        }
        try {
            JSONObject json = new JSONObject(result);
            String code = json.has("code") ? json.getString("code") : null;
            isOk = StringUtil.equals(code, "1");
        } catch (JSONException e) {
            return false;
        }

        return isOk;
    }

    private void saveLMSInfoToLocalDB(long ctime, long etime, long remaintime) {
        // Only local files with a file id are saved. The remaining-time column is filled only when
        // max-time tracking is on.
        if ((data != null) && (data.isLocalPlay != null)
                && (StringUtil.equals(data.isLocalPlay, "1"))
                && StringUtil.isNotBlank(data.fileId)) {

            if (mUseMaxTime)
                cb.saveStudyProgress(data.fileId, Long.toString(ctime),
                        Long.toString(etime), Long.toString(remaintime));
            else
                cb.saveStudyProgress(data.fileId, Long.toString(ctime),
                        Long.toString(etime), null);
        }
    }

    private void startDetectCaptureTimer() {
        // Skipped when capture is allowed. The first check runs three seconds after start, then
        // every three seconds.
        if (ConfigurationManager.getAllowCapture(getApplicationContext())) return;

        if (null == timerDetectCapture) {
            timerDetectCapture = new Timer();
            // 3초 간격으로 실행
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000L, 3000L);
        }
    }

    private void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    private void startStudyTimer() {
        // Counts once a second; the null check keeps a single timer even if message 5 arrives
        // repeatedly.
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
        // Runs only when the study period is above 9 seconds, and replaces any running timer.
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
                // Each 200 ms tick adds 0.2 seconds of playing time, so mBaseTime is in seconds.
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
        // The period is in seconds: 30 sends a study record every 30 s, first after 30 s.
        if (mStudyTimePeriod > 9) {
            if (mTimerRateStudyTime == null) {
                mTimerRateStudyTime = new Timer();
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
        // Times are in seconds; a period of 0 disables sending and short periods rise to 10, so
        // (5, 5) sends after 5 s and then every 10 s.
        if (period == 0) return;
        stopLMSSend();
        timerLMS = new Timer();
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
        // A period of 0 gives a single check after the delay; otherwise the period is at least 10
        // seconds.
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
            // Skips while there is no data, the end dialog is up or the player is finishing.
            if (data == null) return;
            if (mPlayCompleteDialog) return;
            if (mFinished) return;
            String url = makeDRMURL(data);
            NetworkManager nm = new NetworkManager(getApplicationContext());
            // The request runs on the timer thread; a blank reply is ignored, non-JSON goes to the
            // plain-text check.
            String resultString = nm.httpGet(url);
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
        mLastLMSSend = true;
        // The database write and broadcast run on a new thread. The broadcast carries course and
        // lecture ids, base and rate time in minutes, position in seconds, furthest position,
        // bookmarks and the playing flag.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Store Info in local
                saveLMSInfoToLocalDB(current/1000,
                        mStudyTime, mMaxTime/1000);
                // data is static and may be cleared meanwhile, so a local copy is checked and used here.
                final ZonePlayerData zd = data;
                // The local copy keeps data from turning null between the check and the reads
                // below.
                if (zd == null) return;
                String proMaxTime = "";
                // progress-time is empty when nothing has been reached yet; otherwise it holds
                // mMaxTime in milliseconds.
                if (mMaxTime > 0) proMaxTime = Long.toString(mMaxTime);
                JSONObject json = new JSONObject();
                try {
                    json.put("course-id", zd.courseID);
                    json.put("lecture-id", zd.lectureID);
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
                // Counters reset after sending so a later record does not count the same time
                // twice.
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
        // Any earlier session is stopped first so only one authorization loop runs.
        if (authMgr != null) authMgr.stopAuth();
        authMgr = new NetworkManager(getApplicationContext());
        authMgr.startAuth(authUrl, adminId, userId, lectureId, deviceId, requestToken, this, maxIdle, deviceRegisterItn);
    }

    // AuthUrl NetworkManager stop
    private void stopAuth() {
        if (authMgr != null) {
            // After stopping, an end notice is sent with fields from data, so data must be set
            // while authMgr exists.
            authMgr.stopAuth();
            authMgr.sendAuthEnd(data.authUrl, data.siteId, data.userId, data.playId, Lib.getAndroidID(getApplicationContext()), data.mrl);
            authMgr = null;
        }
    }

    /**
     * Show finish dialog asks to user.
     */
    private void dialogFinishDialog() {
        // Each dialog helper returns once the activity is finishing, since showing a fragment then
        // is not possible.
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(DIALOG_FINISH_YES_NO, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Show continue dialog asks to user.
     */
    private void dialogPlayContinue(String url) {
        if (isFinishing()) return;
        // The continue message embeds the formatted resume time.
        dialog = PlayerDialog.getInstance(DIALOG_CONTINUE_YES_NO, 0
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
        dialog = PlayerDialog.getInstance(DIALOG_ERROR_FINISH, errorNumber, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Show an error dialog according to the error number.
     *
     * @param errorNumber error number
     */
    private void dialogError(int errorNumber, String errorMsg) {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(DIALOG_ERROR_FINISH, errorNumber, errorMsg, this);
        // A failed show is caught so an error during shutdown does not crash the player.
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
        dialog = PlayerDialog.getInstance(DIALOG_NETWORK_WARNING, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Show a network change alert dialog asks to user.
     */
    private void dialogNetworkChangeAlert() {
        if (isFinishing()) return;
        // Shown once until the user answers; onDialog clears the flag.
        if (!mNetworkChangeAlert) {
            dialog = PlayerDialog.getInstance(DIALOG_NETWORK_CHANGE, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    /**
     * Show a media error dialog when can't play media.
     */
    private void dialogMediaError() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(DIALOG_MEDIA_ERROR, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogMiracastDetect() {
        // Shown at most once per instance; the flag is set even if showing failed.
        if (isViewMiracastAlert) return;
        if (isFinishing()) return;
        pausePlay();
        try {
            dialog = PlayerDialog.getInstance(DIALOG_MIRACAST_DETECT, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        } catch (Exception e) {
            e.printStackTrace();
        }
        isViewMiracastAlert = true;
    }

    private void dialogCaptureDetect() {
        // Shown once; the flag also tells DetectCaptureTask to cancel its timer.
        if (isViewCaptureAlert) return;
        if (isFinishing()) return;
        pausePlay();
        dialog = PlayerDialog.getInstance(DIALOG_DETECT_CAPTURE, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        isViewCaptureAlert = true;
    }

    private void dialogDRMError(String message) {
        if (isFinishing()) return;
        // Pauses, shows the server message or a default, and stops the DRM timer so the error does
        // not repeat.
        pausePlay();

        if (StringUtil.isNotBlank(message)) {
            dialog = PlayerDialog.getInstance(DIALOG_ROOTING_DETECT, 0, message, this);
        } else {
            dialog = PlayerDialog.getInstance(DIALOG_ROOTING_DETECT, 0, getResources().getString(R.string.dialog_message_drm_error), this);
        }
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        stopDRMSend();
    }

    /**
     * Show a completion alert dialog.
     */
    private void dialogEndReached() {
        if (isFinishing()) return;
        try {
            // The end dialog opens once. The work below stops reporting and sends one final study
            // record with the end position.
            if (!mPlayCompleteDialog) {
                dialog = PlayerDialog.getInstance(DIALOG_END_REACHED, this);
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
        if (player != null) {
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
        dialog = PlayerDialog.getInstance(DIALOG_UPDATE_YES_NO, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogOverlayPermission() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(DIALOG_OVERLAY_PERMISSION, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * To set decoder option dialog.
     */
    private void dialogDecoderSetting() {
        // The settings dialogs open only while not paused.
        if (!mPaused) {
            if (!isFinishing()) {
                SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener);
                dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
            }
        }
    }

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

    private void setRotation(int rotation) {
        // 0 follows the sensor, 1 fixes landscape and 2 portrait, all sensor-based; other values
        // leave the orientation unchanged.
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
        // Rebuilds from scratch. An item whose start time is not a number stays in the list but
        // gets no mark on the bar.
        mBookmarkSimpleList.clear();
        if (bookmarkData.size() > 0) {
            for (BookmarkData item : bookmarkData) {
                try {
                    if (mBookmarkSimpleList.add(item)) {
                        mSeekBar.addDrawBookmark(getApplicationContext(), Integer.parseInt(item.startTime) * 1000);
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }

        // Draws the furthest-reached mark when max-time tracking is on.
        if (mUseMaxTime) {
            mSeekBar.setMaxTimeCur(mMaxTime);
        }
    }

    /**
     * To add a bookmark at the current position
     */
    private void addBookmark() {
        // At most 20 bookmarks; the 21st is refused with a toast.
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

        // Added to data only when the simple list accepts it.
        if (mBookmarkSimpleList.add(item)) {
            if (data != null) data.arrayListBookmark.add(item);
            // The bar mark uses the exact millisecond position while the bookmark stores whole
            // seconds.
            mSeekBar.addDrawBookmark(getApplicationContext(), (int)currentTime);

            toast(getResources().getString(R.string.toast_message_add_bookmark));

            // Local playback keeps bookmarks in the contents database
            if (data != null && data.isLocalPlay != null && StringUtil.equals(data.isLocalPlay, "1")) {
                // Local playback also writes the bookmark, in seconds, to the contents database.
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
        // The position indexes the bar marks, which assumes they follow list order. Local playback
        // also removes the database entry by its start time.
        if (data != null) data.arrayListBookmark.remove(bookmark);
        mBookmarkSimpleList.remove(bookmark);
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
        // Shown centred on the screen, anchored to the bookmark-list button.
        if (mPwBookmark != null) {
            if (mPwBookmark.isShowing()) {
                mPwBookmark.dismiss();

            } else {
                mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
            }
        }
    }

    private void toggleShowMoreMenu() {
        // Drops down from the menu button.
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
        // Does nothing while already playing, so callers can use it as a plain resume.
        if (player != null) {
            if (!player.getPlayWhenReady()) {
                // Playing
                mPlaying = true;
                player.setPlayWhenReady(true);
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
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
        // Does nothing while already paused.
        if (player != null) {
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
        // Clamped at 0: at 7000 ms with a 10 s step the target becomes 0, not -3000.
        long seekTo = (int) (player.getCurrentPosition() - mSeekTime*1000);
        if (seekTo < 0) seekTo = 0;
        seekTo(seekTo);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(seekTo));
    }

    private void fastForward() {
        // No end clamp here: with a 600000 ms video at 595000 ms, +10 s gives 605000, which seekTo
        // pulls back to 595000. With max-time tracking, targets past mMaxTime are refused.
        int position = (int) (player.getCurrentPosition() + mSeekTime * 1000);
        if(mUseMaxTime) {
            if(position > mMaxTime)  {
                seekTo((int)mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            }
            else{
                seekTo(position);
                setOverlayProgress();
                mTime.setText(Lib.millisToString((long) position));
            }
        }
        else {
            seekTo(position);
            setOverlayProgress();
            mTime.setText( Lib.millisToString( (long) position ) );
        }

    }

    private void updateStore() {
        // Closes the player, then opens the store page for this package.
        finishActivity();
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Turns on max-time tracking; the seconds become milliseconds, so "120" gives 120000 and a
     * non-number gives 0.
     */
    private void setMaxTime(String progressTime) {
        mUseMaxTime = true;
        try {
            mMaxTime = Long.parseLong(progressTime) * 1000;
        } catch(NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    private void toast(String msg) {
        // Cancels the previous toast so rapid messages replace each other instead of queueing.
        if(mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }


    /**
     * Prepares and plays from the start with no seek.
     */
    private void setPlayReady(String tmp) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "zoneplayer"), bandwidthMeter);
        mediaSource =
                new ExtractorMediaSource.Factory(dataSourceFactory).
                        createMediaSource(Uri.parse(tmp));
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    /**
     * Prepares the URL, restores the stored rate and seeks to pauseProgress in milliseconds. After
     * an onPause it stays paused with the play icon; otherwise it plays.
     */
    private void setPlayReady(String tmp, long pauseProgress) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "zoneplayer"), bandwidthMeter);
        mediaSource =
                new ExtractorMediaSource.Factory(dataSourceFactory).
                        createMediaSource(Uri.parse(tmp));
        if (player == null) {
            return;
        }
        player.prepare(mediaSource);
        //ui set
        mRate.setText(Lib.formatRateString(mCurrentPlayRate));

        // Rates other than 1.0 are applied after prepare; a failure is only logged.
        if (mCurrentPlayRate != 1.0f) {
            try {
                setPlaybackParams(mCurrentPlayRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (pauseProgress > 0) {
            player.seekTo(pauseProgress);
            if (!mPaused) {
                player.setPlayWhenReady(true);
            } else {
                stopLoadingAnimation();
                if (Build.VERSION.SDK_INT >= 23) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    Drawable drawable = mPlayPause.getDrawable();
                    ((Animatable)drawable).start();
                } else {
                    mPlayPause.setImageResource(R.drawable.vector_play);
                }
            }
        } else {
            player.setPlayWhenReady(true);
        }
        // Cleared after use so later state callbacks treat playback as active.
        mPaused = false;
    }


    public String parseEncodedURL(String url) {
        // Encodes everything except the listed characters, keeping '%' so already escaped
        // sequences survive: a space becomes %20 while '/', '?' and '&' stay.
        String parsedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~\'%");
        return parsedUrl;
    }

    /**
     * Opens the system overlay-permission screen for this package.
     */
    public void showOverlayPermissionWindow() {
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 9999);
    }

    /**
     * Loads play data off the main thread, waits for a possible preroll image, then prepares
     * playback on the main thread.
     */
    private class InitializeAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner shows only on a resume after pause.
            if (mPaused) {
                startLoadingAnimation();
            }

            // The stored rate is rounded to one decimal before use.
            mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext());
            String rateTime = Lib.formatRateString(mCurrentPlayRate);
            mCurrentPlayRate = Float.parseFloat(rateTime);

            // Cleared so a stale URL is never played; it is filled in doInBackground.
            mCurrentSourceURL = null;
            mStudyTimePeriod = ConfigurationManager.getStudyTimePeriod(getApplicationContext());
        }

        @Override
        protected String doInBackground(String...params) {

            try {
                // A fixed one-second wait before reading the intent.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            /* Intent Action Check */
            if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.VIEW")) {
                if (mPaused) {
                    ;
                } else {
                    data = initData();
                    if (data == null) {
                    } else {
                        // Title and preroll changes are posted to the main thread. Picasso loads
                        // the image into ivImage.
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if(StringUtil.isNotBlank(data.playTitle)){
                                    mTitle.setText(data.playTitle);
                                }
                                    if (StringUtil.isNotBlank(data.prerollUrl)) {
                                        ivImage.setVisibility(View.VISIBLE);
                                        isIntroImage = true;
                                        Picasso.with(getApplicationContext())
                                                .load(data.prerollUrl)
                                                .into(ivImage);
                                    }

                            }
                        });


                        // Encoded here; the popup handoff stores this encoded URL back into
                        // data.mrl.
                        mCurrentSourceURL = parseEncodedURL(data.mrl);
                        if(data.studyTime != null && StringUtil.isNotBlank(data.studyTime)) {
                            try {
                                mStudyTime = Long.parseLong(data.studyTime);
                            } catch(NumberFormatException e) {
                                mStudyTime = 0;
                            }
                        }
                        else {
                            mStudyTime = 0;
                        }

                        if(data.progressTime != null && StringUtil.isNotBlank(data.progressTime)) {
                            setMaxTime(data.progressTime);
                        }
                        else {
                            notUseMaxTime();
                        }

                        setSubtitlesBundles();
                    }
                }


            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup") && data != null) {
                // Returning from the popup takes its state from the shared data: exact seek,
                // position, study time and max time.
                mReturnToPopup = true;
                if(StringUtil.isNotBlank(data.playTitle)) {
                    mAsyncTaskHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            mTitle.setText(data.playTitle);
                        }
                    });
                }

                // Not encoded again because the popup handoff stored the already encoded URL.
                mCurrentSourceURL = data.mrl;

                if(StringUtil.isNotBlank(data.studyTime)) {
                    try {
                        mStudyTime = Long.parseLong(data.studyTime);
                    } catch(NumberFormatException e) {
                        mStudyTime = 0;
                    }
                }
                else {
                    mStudyTime = 0;
                }

                if(StringUtil.isNotBlank(data.progressTime)) {
                    setMaxTime(data.progressTime);
                }
                else {
                    notUseMaxTime();
                }

                setSubtitlesBundles();
            }


            if (data != null) {
                // The preroll time is in seconds: "5" holds the image for 5000 ms. Without one the
                // wait is 400 ms.
                if (StringUtil.isNotBlank(data.prerollTime)) {
                    try {
                        long time = Integer.parseInt(data.prerollTime) * 1000;
                        try {
                            Thread.sleep(time);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.VIEW")) {
                // After a pause, playback restarts from the saved pause progress in milliseconds.
                if (mPaused) {
                    if (data != null) {
                        mCurrentSourceURL = parseEncodedURL(data.mrl);
                        preparePlayBack(mCurrentSourceURL, ConfigurationManager.getPauseProgress(IMGApplication.context));
                    }
                } else {
                    // A nonzero saved position asks whether to continue: "754" seconds shows the
                    // formatted 754000 ms.
                    if (data != null && StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
                        long curPlayTime = 0;
                        try {

                            curPlayTime = Long.parseLong(data.playCurTime);
                        } catch (NumberFormatException e) {
                            curPlayTime = 0;
                        }
                        String temp = Lib.millisToString(curPlayTime * 1000);
                        dialogPlayContinue(temp);
                    } else {
                        preparePlayBack(mCurrentSourceURL, 0);
                    }

                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup") && data != null) {
                // The popup position is in seconds, so the string overload is used.
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            }
        }
    }

    private String getFormatDouble(double value) {
        // Rounds up to one decimal: 1.23 becomes "1.3".
        value = Math.ceil(value * 10) / 10;
        String tmp = String.format(Locale.US, "%.1f", value);
        return tmp;
    }

    private String getBaseTime() {
        // mBaseTime is in seconds: 95 s gives 1.583 minutes, reported as "1.6".
        return getFormatDouble(mBaseTime / 60);
    }

    private String getRateTime() {
        // Weighted by the current rate: 95 s at 1.5x gives 2.375, reported as "2.4".
        return getFormatDouble(((mCurrentPlayRate * mBaseTime) / 60));
    }

    public void setSubtitlesBundles() {
        if(data == null) {
            return;
        }
        File subFile = null;
        // Local playback uses a subtitle file on disk when it exists and is not empty. Streaming
        // downloads to a cache file and records its path only when getSubtitlesFile returns 0.
        if(StringUtil.equals(data.isLocalPlay, "1")) {
            if(StringUtil.isNotBlank(data.subtitlesPath)) {
                subFile = new File(data.subtitlesPath);
                if(subFile.exists() && subFile.length() > 0) {
                    ConfigurationManager.setSubTitlesFile(getApplicationContext(), subFile.getAbsolutePath());
                }
            }
        }
        else {
            if(StringUtil.isNotBlank(data.subtitlesUrl)) {
                subFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), data.subtitlesUrl);
                if(mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesUrl, subFile) == 0) {
                    ConfigurationManager.setSubTitlesFile(getApplicationContext(), subFile.getAbsolutePath());
                }
            }
        }



        // The track is set up whenever a file object exists, even if the download did not return
        // 0.
        if(mSmiTrack != null && subFile != null) {
            mSmiTrack.setTimeProvider(mMediaTimeProvider, mCurrentSourceURL, subFile.getAbsolutePath(), data.subtitlesCharset);
        }
    }

    /**
     * Connects MultiSmiTrack to this player. Time is not read through getCurrentTimeUs, which
     * returns 0; message 13 pushes the position instead.
     */
    private class PlayerMediaTimeProvider implements MediaTimeProvider {
        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic)
                throws IllegalStateException {
            return 0;
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String path, String charset, String subtitlesUri) {
            // A blank charset uses the initializer without a charset.
            if (StringUtil.isNotBlank(charset))
                listener.initialize(path, charset, subtitlesUri);
            else
                listener.initialize(path, subtitlesUri);
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> data) {
            if (listener != null) {
                listener.initialize(data);
            }
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public void onPrepared(int id) {
            // Only track id 0 counts as subtitles being present.
            if(id == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int id, final ArrayList<SubtitlesData> parsedData) {
            if(id == 0) {
                mExistSubtitles = true;
                // Titles go to the adapter on the main thread, then the 500 ms subtitle tick
                // starts.
                mAsyncTaskHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        ArrayList<String> titleList = new ArrayList<>();
                        for(int i = 0;i<parsedData.size();i++) {
                            titleList.add(parsedData.get(i).subtitlesTitle);
                        }
                        mSubtitlesAdapter.setSubtitlesList(titleList);
                    }
                });
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData data) {
            // Cue text is rendered as HTML.
            mSubtitlesView.setText(Html.fromHtml(data.getText()));
        }
    }


    public void onRotate(View view) {
        // Toggles between landscape (1) and portrait (2); from sensor mode (0) it goes to
        // landscape.
        int rotation = ConfigurationManager.getRotation(getApplicationContext());
        int tmp;
        if(rotation == 0 || rotation == 2) {
            tmp = 1;
        } else {
            tmp = 2;
        }
        ConfigurationManager.setRotation(getApplicationContext(), tmp);
        setRotation(tmp);
    }

    private void setPlaybackParams(float rate) {

        try {
            // Only speed is set; pitch keeps its default.
            PlaybackParameters params = new PlaybackParameters(rate);
            player.setPlaybackParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String getMediaInfo() {
        // Needs a prepared video format.
        return String.valueOf(player.getVideoFormat().width) + " x " + player.getVideoFormat().height;
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext())
                + " "
                + Lib.getAppVersionName(getApplicationContext())
                + " ";
    }

    /**
     * Broadcasts camel-case study fields under the data extra.
     */
    private void sendStudyTime(String courseId, String lectureId, String baseTime, String rateTime, String seekToTime, String studyTime, String bookmarkListString, boolean bookmarkSave) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("courseID", courseId);
            jsonObj.put("lectureID", lectureId);
            jsonObj.put("baseTime", baseTime);
            jsonObj.put("rateTime", rateTime);
            jsonObj.put("playCurTime", seekToTime);
            jsonObj.put("progressTime", studyTime);
            jsonObj.put("bookmarkListString", bookmarkListString);
            jsonObj.put("isPlaying", bookmarkSave);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent seek = new Intent("com.galleza.StudyProgressReceiver");
        seek.putExtra("data", jsonObj.toString());
        sendBroadcast(seek);
    }

    /**
     * Holds the activity through WeakHandler; getOwner can return null, and the message is then
     * dropped.
     */
    private static class MediaPlayerHandler extends WeakHandler<ExoPlayer2Activity> {
        MediaPlayerHandler(ExoPlayer2Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ExoPlayer2Activity mActivity = getOwner();

            if (mActivity == null)
                return;


            switch (msg.what) {
                case 13: {
                    // Feeds the subtitle track the current position and re-posts every 500 ms,
                    // even when no player exists.
                    if(mActivity.player != null) {

                        mActivity.mSmiTrack.onTimedEvent(0, mActivity.player.getCurrentPosition());
                    }
                    mActivity.mMediaPlayerHandler.sendEmptyMessageDelayed(13, 500);
                    break;
                }
                case 1:
                    mActivity.hideOverlay();
                    break;
                case 2:
                    // Schedules the next update at the next whole second of the position: at 12345
                    // ms it waits 655 ms.
                    int pos = mActivity.setOverlayProgress();
                    if(mActivity.canShowProgress()) {
                        msg = obtainMessage(2);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case 3:
                    mActivity.changeSurfaceSize();

                    break;
                case 4:
                    mActivity.fadeOutInfo();
                    break;
                case 5:
                    // Nothing starts while the miracast alert is up.
                    if(mActivity.isViewMiracastAlert)
                        return;
                    // Hides the preroll image once real playback starts.
                    if(null != mActivity.ivImage && mActivity.isIntroImage){
                        mActivity.isIntroImage = false;
                        mActivity.ivImage.startAnimation(mActivity.mFadeOut);

                        mActivity.ivImage.setVisibility(View.GONE);
                    }

                    // Takes audio focus, starts playback, hides the spinner and shows the overlay,
                    // then listens for headset buttons.
                    mActivity.changeAudioFocus(true);
                    mActivity.startPlayBack();
                    mActivity.stopLoadingAnimation();

                    mActivity.showOverlay(mActivity.mOverlayTimeout);

                    MediaButtonIntentReceiver.setHeadsetEventListener(mActivity);
                    // Bookmarks load after a one-second delay through message 11.
                    if (data != null) {
                        if (null != data.arrayListBookmark)
                            mActivity.mMediaPlayerHandler.sendMessageDelayed(mActivity.mMediaPlayerHandler.obtainMessage(11), 1000);
                        mActivity.startStudyTimer();
                        mActivity.startRateTimeTimer();
                        mActivity.startRateStudyTimeTimer();
                    }

                    mActivity.scheduleSubtitleListener();
                    mActivity.startDetectCaptureTimer();

                    if (data != null) {
                        // lmsReqTime is in seconds and is both the first delay and the interval;
                        // blank or "0" disables sending.
                        if(StringUtil.isNotBlank(data.lmsReqTime) && !StringUtil.equals(data.lmsReqTime, "0")){

                            int reqTimeMillis = 0;
                            try {
                                reqTimeMillis = Integer.parseInt(data.lmsReqTime.trim());
                            } catch (NumberFormatException e) {
                                reqTimeMillis = 0;
                            }

                            long reqTime = reqTimeMillis;
                            mActivity.startLMSSend(reqTime, reqTime);
                        }

                        // Authorization runs only with a nonzero authReqTime, passed as the last
                        // argument; maxIdle is fixed at 0.
                        if (data != null && StringUtil.isNotBlank(data.authReqTime)  && !StringUtil.equals(data.authReqTime, "0")) {
                            int sValue = 0;
                            try {
                                sValue = Integer.parseInt(data.authReqTime.trim());
                            } catch (NumberFormatException e) {
                                sValue = 0;
                            }
                            mActivity.startAuth(data.authUrl,
                                    data.siteId, data.userId, data.playId,
                                    Lib.getAndroidID(mActivity.getApplicationContext()),
                                    data.mrl,
                                    0,
                                    sValue);
                        }

                        // The first DRM check comes after 10 s; the interval is drmAuthTime
                        // seconds, or a single check when 0 or not a number.
                        if(StringUtil.isNotBlank(data.drmAuthTime)) {
                            int sValue = 0;
                            try {
                                sValue = Integer.parseInt(data.drmAuthTime.trim());
                            } catch (NumberFormatException e) {
                                sValue = 0;
                            }
                            mActivity.startDRMSend(10, (long) sValue);
                        }
                    }

                    break;
                case 7: {
                    // Hides the preroll image, releases the player and shows a fixed
                    // network-failure error.
                    if(null != mActivity.ivImage && mActivity.isIntroImage){
                        mActivity.isIntroImage = false;
                        mActivity.ivImage.startAnimation(mActivity.mFadeOut);
                        mActivity.ivImage.setVisibility(View.GONE);
                    }
                    if (mActivity.player != null) {

                        mActivity.player.setPlayWhenReady(false);
                        mActivity.player.release();
                        mActivity.player = null;
                    }

                    // 영상이 재생중에 네트워크 단절 시.
                    // 단절 후 해당 오류메세지 출력
                    mActivity.dialogError(100, "네트워크 환경이 원활하지 않습니다. 네크워크 연결 상태를 확인해주세요.");
                    break;
                }
                case 8: {
                    // 버퍼링 표시또 시작
                    if (ConfigurationManager.getIsSeekLoading(mActivity.getApplicationContext())) {
                        mActivity.startLoadingAnimation();
                    }
                    break;
                }
                case 9: {
                    // 버퍼링 완료 후의 mMediaPlayerHandler
                    mActivity.mBuffering = false;

                    mActivity.stopLoadingAnimation();

                    break;
                }
                case 10:
                    // The loop continues only while repeat mode is on and ends by itself when
                    // cleared.
                    if (mActivity.mRepeatMode) {
                        mActivity.monitorRepeatEnd();
                        sendMessageDelayed(obtainMessage(10), 1000);
                    }
                    break;
                case 11:
                    if (mActivity.player != null) {
                        // The seek bar is given the duration first so bookmarks are drawn at the
                        // right scale.
                        int mediaDuration = (int) mActivity.player.getDuration();
                        mActivity.mSeekBar.setMax(mediaDuration);
                    }

                    if (mActivity != null && data != null) {
                        mActivity.initList(data.arrayListBookmark, data.arrayListIndex);
                    }
                    break;
                case 12:
                    // 비디오 재생이 끝났을 때의 mMediaPlayerHandler
                    mActivity.changeAudioFocus(false);
                    mActivity.mPlaying = false;

                    // On API 23 and later the drawable already on the button is restarted; older
                    // versions switch to the play vector.
                    if (Build.VERSION.SDK_INT >= 23) {
                        ((Animatable) mActivity.mPlayPause.getDrawable()).start();
                    } else {
                        mActivity.mPlayPause.setImageResource(R.drawable.vector_play);
                    }

                    mActivity.dialogEndReached();
                    break;
                case 15:
                    // Re-enables the space bar toggle.
                    PRESSED_SPACE_BAR = false;
                    break;
                default:
                    break;
            }

        }
    }

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            return null;
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while paused, since onResume checks again.
            if (intent == null || mPaused)
                return;
            
            String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo active = null;

                if (cm != null)
                    active = cm.getActiveNetworkInfo();

                RelativeLayout.LayoutParams layoutParams = null;

                // Without an active network the error button is hidden and the title moves next to
                // the popup button.
                if (active == null) {
                    mPlayerError.setVisibility(View.GONE);
                    
                    layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
                    mTitle.setLayoutParams(layoutParams);
                  
                    return;
                }

                boolean isNetworkAvailable = Lib.isNetworkAvailable(getApplicationContext());
                if (isNetworkAvailable) {
                    mPlayerError.setVisibility(View.VISIBLE);
                    
                    layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_error);
                    mTitle.setLayoutParams(layoutParams);
                } else {
                    mPlayerError.setVisibility(View.GONE);
                    
                    layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
                    mTitle.setLayoutParams(layoutParams);
                }

                // wifi인지체크 -> wifi가 아닐때 dialog alert를 보여줌
                if (active.getTypeName() != null && !active.getTypeName().equals("WIFI")) {
                    if (mNetworkChangeAlert) {
                        // 이미 알람창이 떠 있을경우.
                        // 콜이 추가적으로 들어와서 화면에 팝업창이 중복으로 보일 수 있음
                        return;
                    }
           
                    pausePlay();
                    // 망 상태가 변경되었기 때문에 현재 position을 get함
                    long curPos = player.getCurrentPosition();

                    // 현재 position정보를 설정에 저장함
                    ConfigurationManager.setPauseProgress(getApplicationContext(), curPos);
                    startLoadingAnimation();
                    dialogNetworkChangeAlert();
                }
            }
        }
    }

    /**
     * Runs every second. mStudyTime counts seconds played, while mMaxTime tracks the furthest
     * position in milliseconds and updates the bar mark on the main thread.
     */
    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }

            // 최대 재생 위치를 갱신한다.
            if (mUseMaxTime && !mFinished && !mPaused) {
                // Only raises mMaxTime, so seeking backwards never lowers the furthest position.
                final int current = (int)player.getCurrentPosition();
                if (current > mMaxTime) {
                    mMaxTime = current;

                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSeekBar.renewMaxTimeCur(current);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends the same fields as the final record every period, but resets only mBaseTime, not study
     * or max time.
     */
    private class RateStudyTimerTask extends TimerTask {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            if (mStudyTimePeriod <= 9) {
                return;
            }
            String nullTime = "";
            if (mMaxTime > 0) {
                nullTime = Long.toString(mMaxTime);
            }
            JSONObject json = new JSONObject();
            boolean isPlaying = player.getPlayWhenReady();
            try {
                json.put("course-id", data.courseID);
                json.put("lecture-id", data.lectureID);
                json.put("base-time",  getBaseTime());
                json.put("rate-time",  getRateTime());
                json.put("current-position", (player.getCurrentPosition() / 1000));
                json.put("progress-time", nullTime);
                json.put("bookmark-list", makeBookmarkList());
                json.put("is-playing", isPlaying);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent("action_study_history");
            intent.putExtra("key_study_history", json.toString());
            sendBroadcast(intent);
            mBaseTime = 0;
        }
    }

    /**
     * Sends the keep-alive GET with the position and furthest position in seconds, study time,
     * bookmarks and device id; it skips while paused, finishing or at the end dialog.
     */
    class LMSTimerTask2 extends TimerTask {

        @Override
        public void run() {
            if (player == null) {
                return;
            }

            if(mPaused || mFinished){
                return;
            }

            final long duration = player.getDuration();
            long currentPosition = player.getCurrentPosition();
            boolean isPlaying = player.getPlayWhenReady();

            if(null == data || mPlayCompleteDialog) {
                return;
            }

            // Progress is saved locally before the network request, so it is kept even if the
            // request fails.
            saveLMSInfoToLocalDB(currentPosition/1000, mStudyTime, mMaxTime/1000);

            // LMS 킵얼라이브 요청 전송 변수 저장
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("mode", "play");
                params.put("SiteID", data.siteId);
                params.put("UserID", data.userId);
                params.put("PID", data.playId);
                params.put("PlayCurTime", String.valueOf(currentPosition / 1000));
                params.put("ProgressTime", String.valueOf(mMaxTime / 1000));
                params.put("StudyTime", String.valueOf(mStudyTime));
                params.put("BookmarkList", makeBookmarkList());
                if(StringUtil.isNotBlank(data.extInfo)) {
                    String extInfo = URLEncoder.encode(data.extInfo, "UTF-8");
                    params.put("extinfo", extInfo);
                }
                params.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // A non-numeric lmsReqTime leaves 0, which means one attempt with no retry.
            int lmsTime = 0;// data.lmsReqTime
            try{
                lmsTime = Integer.parseInt(data.lmsReqTime);
            } catch (NumberFormatException nfex) {
                nfex.printStackTrace();
            }

            // Intervals above 30 s retry up to five times, one second apart, until the reply
            // contains "1".
            if(lmsTime > 30) {
                for(int i=0; i<5; i++) {
                    // 30초보다 큰 lmsReqTime값 동영상에 대해서는 retry 시키도록 한다.
                    // lms 서버 전송
                    SimpleHttpResponse httpResponse = HttpUtil.getInstance().get(data.lmsUrl, null, params);
                    if(null != httpResponse && null != httpResponse.getHttpResponseBody()) {
                        String body = new String(httpResponse.getHttpResponseBody());
                        // Any reply containing the character "1" counts as success.
                        if(StringUtil.contains(body, "1")) {
                            break;
                        } else {
                            try {
                                Thread.sleep(1*1000);//post fail, sleep 1 second
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            continue;
                        }
                    }
                }
            } else {
                // lms 서버 전송
                HttpUtil.getInstance().get(data.lmsUrl, null, params);
            }
        }
    }
}
