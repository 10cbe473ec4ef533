package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.video.VideoListener;
import java.util.Timer;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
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
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BaseSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

/**
 * Video player activity built on ExoPlayer.
 */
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
	 * The size modes run 0 to 5 without gaps. mCurrentSize starts at 0, so a new player begins in
	 * SURFACE_BEST_FIT.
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
	private static int mStudyTimePeriod;

	/**
	 * Static, so it outlives a single activity instance and is shared by all of them. A new launch
	 * sees whatever an earlier instance left here.
	 */
	private static ZonePlayerData data;

	// =================================================================================================
	// ## UI Variable ##
	// =================================================================================================

	private FrameLayout mSurfaceFrame;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private SimpleExoPlayer player;
	private MediaSource mediaSource;
	private TextView tvPlayerOrientation;
	private DisplayMetrics mScreen;
	/**
	 * Measured screen size in pixels, used with mVideoWidth and mVideoHeight when fitting the
	 * surface for the current size mode.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private boolean mShowing;
	private PlayerDialog dialog;
	private float mTouchX;
	private float mTouchY;
	private int mTouchAction;
	private TextView mRate;
	private View mRateMinus;
	private View mRatePlus;

	private double resizeWidth;
	private double resizeHeight;

	private TextView mTvSkipTime;

	ImageView ivImage;
	private View mBackgroundLayout;
	private View mOverlayHeader;
	private View mOverlayController;
	private View mOverlayProgress;
	private StrokeTextView mTitle;
	private StrokeTextView mLength;
	private StrokeTextView mSubtitlesView;
	/**
	 * Seek bar listener callbacks arrive through mSeekListener.
	 */
	private BaseSeekBar mSeekBar;
	private ImageView mPlayPause;
	private ImageView mFinish;
	private ImageView mLock;
	private View mLayoutLock;
	private View m10before;
	private View m10next;
	private View mMore;
	private View mRepeat;
	private View mResize;
	private View mZoom;
	private View mPlayerError;
	private View mPopupPlayer;
	private View mBookmarkAdd;
	private View mBookmarkClose;
	private View mBookmarkList;
	private ProgressBar mLoading;
	private TextView mBattery;
	private Toast mToast;
	private PopupWindow mPwBookmark;
	private PopupWindow mPwMoreMenu;
	private PopupWindow mPwSubtitles;
	private BookmarkAdapter mBookmarkAdapter;
	private BookmarkSimpleList mBookmarkSimpleList;
	private SubtitlesLangAdapter mSubtitlesAdapter;
	private Animation mFadeIn;
	private Animation mFadeOut;


	DefaultTrackSelector trackSelector;
	AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
	// =================================================================================================
	// ## Hardware Variable ##
	// =================================================================================================
	private NetworkManager authMgr;
	private ContentsDatabase2 cb;
	/**
	 * The receivers are kept as fields because a receiver can only be unregistered with the same
	 * instance that was registered.
	 */
	private NetworkStateReceiver netStateReceiver;
	private HDMIPluggedReceiver hdmiReceiver;
	private HeadsetStateReceiver headsetReceiver;
	private BroadcastReceiver mRequestPlayerReceiver;
	private ComponentName mMediaButtonReceiverComponent;
	private MediaRouter mMediaRouter;
	/**
	 * Kept as a field because a MediaRouter callback is removed by passing back the same instance.
	 */
	private MediaRouter.SimpleCallback mMediaRouterCallback;
	/**
	 * Kept as a field so the same listener instance can be passed when audio focus is abandoned.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

	/** Pauses playback and shows the miracast alert when an HDMI display is plugged in. */
	private class HDMIPluggedReceiver extends BroadcastReceiver {
		/**
		 * Runs on the main thread, so calling the player and showing the dialog directly from here
		 * is allowed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// Two broadcast actions are accepted for the same event, the platform HDMI_PLUGGED
				// action and a vendor-specific one. Both are expected to carry a boolean "state"
				// extra.
				if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
						|| StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
					// A missing extra defaults to false and is handled like an unplug, so nothing
					// happens.
					boolean state = intent.getBooleanExtra("state", false);
					// Only the connect event is handled. Unplugging the display does not resume
					// playback, which stays paused until the user acts.
					if (state) {
						// The player may not exist yet when the broadcast arrives.
						// getPlayWhenReady() is the play intent, so playback that is still
						// buffering is paused too.
						if (player != null && player.getPlayWhenReady()) {
							pausePlay();
						}
						// The alert is shown even when playback was already paused.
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

	/** Indicate the playing status. */
	private boolean mPlaying;

	/** Indicate if the playback has been paused via onPause. */
	private boolean mPaused;

	private boolean mReturnToPopup;

	/** Indicate if the player engine has been initialized. */
	private boolean mPrepared;

	/** Keep finished status. */
	private boolean mFinished;

	private boolean mBuffering;

	private boolean mDragging;

	private boolean mDisplayRemainingTime;

	private boolean mExistSubtitles;

	private boolean mPlayCompleteDialog;

	private boolean mLastLMSSend;

	private boolean mNetworkAllowed;

	private boolean mNetworkChangeAlert;

	private boolean mUseMaxTime;

	private long mMaxTime;

	private long mStudyTime;

	private float mTouchOffset;

	/** Keep user-seekable difference from original timestamp. */
	private int mSeekTime;

	/** Keep repeat status. */
	private boolean mRepeatMode;

	/** Keep repeat start time. */
	private long mRepeatStart;

	/** Keep repeat end time. */
	private long mRepeatEnd;

	/** Keep captured status. */
	private boolean isViewCaptureAlert;

	/** Keep miracast status. */
	private boolean isViewMiracastAlert;

	boolean isIntroImage;

	/** Keep screen scale status. */
	private boolean isViewScale;

	/** Indicate multi-touch events. */
	private boolean isMultiTouch;

	// =================================================================================================
	// ## Variable ##
	// =================================================================================================

	/** ==== AsyncTask를 위한 Handler 선언 ==== */
	private Handler mAsyncTaskHandler;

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

	private boolean mPlaySeek;

	/** Keep playback position for seek play. */
	private long mPlaySeekPosition;

	/** Audio manager to control system volume. */
	private AudioManager mAudioManager;

	/** 최대 볼륨 사이즈. */
	private int mAudioMax;

	/**
	 * Working volume value for gestures. mAudioMax bounds the stream volume it is applied to.
	 */
	private float mVol;

	private int restoreVolume;

	/** Current screen size mode. */
	private int mCurrentSize = 0;

	/** Minimum screen scale. */
	private final float SCALE_MIN;

	/** Maximum screen scale. */
	private final float SCALE_MAX;

	/** Keep last pitch scale. */
	private float resizeScale;

	private float mBaseTime;

	private float oldDist;

	/** Keep current pitch distance.*/
	private float newDist;

	/** 영상 크기 조절시 TextView ( + Anim )*/
	private StrokeTextView mZoomText;

	/** 영상 화면 배율이 초기화되었을 때 필요하다면 사용자가 다시 reset할 수 있도록 한다. */
	private ImageView mZoomReset;

	private StrokeTextView mTime;

	/** System time. */
	private TextView mSysTime;

	/**
	 * Holds the delay before the overlays fade. OVERLAY_TIMEOUT is 4000 ms (4 s), and
	 * OVERLAY_INFINITE is 3,600,000 ms (60 min), which in practice keeps the overlay up.
	 */
	private int mOverlayTimeout;

	// ===== Rate Control ===== //
	/** Minimum play rate. */
	private final float RATE_MIN;

	/** Maximum play rate. */
	private final float RATE_MAX;

	/** 4배속을 지원할 경우 Rate값. */
	private final float RATE_MAX_4X;

	/** Current play rate. */
	private float mCurrentPlayRate;

	/** Max play rate. */
	private float mCurrentRateMax;

	// ===== Screen bright ===== //
	/** 현재 화면 밝기 */
	private float mCurrentBrightness;

	/**
	 * Set while no brightness gesture has happened yet, so the first gesture can start from the
	 * current window brightness.
	 */
	private boolean mIsFirstBrightnessGesture;

	// ===== Screen lock flag ===== //
	/** Screen 잠금 상태. */
	private boolean mLocked;

	private TextView mInfo;

	// =================================================================================================
	// ## Subtitles ##
	// =================================================================================================

	private PlayerMediaTimeProvider mMediaTimeProvider;

	private MultiSmiTrack mSmiTrack;

	private SubtitlesFileManager mSubtitlesFileMgr;

	// =================================================================================================
	// ## Thread Variable ##
	// =================================================================================================

	/** ====  LMS 관련 변수. ==== */
	private Timer timerLMS;

	/** ====  Time을 체크하기 위해서 사용되는 Timer */
	private Timer timerTimes;

	/** ====  Capture 감지를 위해 체크 Timer */
	private Timer timerDetectCapture;

	private Timer timerDRM;

	private Timer mTimerRateTime;

	/**
	 * Each Timer runs its tasks on its own background thread. Work that touches views has to be
	 * posted back to the main thread.
	 */
	private Timer mTimerRateStudyTime;


	private Animation mLeftEnter;

	/**
	 * Last system UI visibility flags seen, kept so changes can be compared against them.
	 */
	private int mUiVisibility;

	// ===== Message Handler ===== //
	/** Turn on/off MediaController through message queue. */
	private static final int FADE_OUT = 1;

	/** Update play time through message queue */
	private static final int SHOW_PROGRESS = 2;

	/** Surface size such as Original, Full Screen .*/
	private static final int SURFACE_SIZE = 3;
	private static final int SURFACE_ORIGINAL = 6;

	/** After FADE_OUT_INFO milliseconds, remove media info popup. */
	private static final int FADE_OUT_INFO = 4;

	/** Message constant when the media starts playing and disappear the loading dialog. */
	private static final int PREPARED = 5;

	/** Message constant when the media is prepared with a seek position. */
	private static final int PREPARED_SEEK = 6;

    /**
     * Handler message codes must stay distinct within the handler that receives them. A reused
     * value would dispatch to the wrong case.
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
	 * Static, so one flag is shared by every instance of this activity and survives recreation of
	 * the activity. It is cleared through the RESET_PRESSED_SPACE_BAR message.
	 */
	private static boolean PRESSED_SPACE_BAR;

	/**
	 * Like SCALE_MIN, RATE_MIN and the listener fields below, this is a blank final. It must be
	 * assigned exactly once in every constructor before it is read.
	 */
	private final Handler mMediaPlayerHandler;

	// =================================================================================================
	// ## Listeners ##
	// =================================================================================================
	private final SingleChoiceDialogListener mDecoderSettingListener;
	private final EditTextDialogListener mSkipSettingListener;
	private final SingleChoiceDialogListener orientationSettingsListener;
	private final SurfaceHolder.Callback mSurfaceCallback;
	private final VideoListener mVideoListener;
	private final Player.EventListener mPlayerEventListener;
	private final MediaPlayer.OnErrorListener mErrorListener;
	private final SeekBar.OnSeekBarChangeListener mSeekListener;
	private final View.OnClickListener mMoreMenuListener;
	private final View.OnClickListener mBookmarkAddListener;
	private final View.OnClickListener mBookmarkListListener;
	private final BookmarkSelectListener mBookMarkSelectListener;
	private final BookmarkDeleteListener mBookMarkDeleteListener;
	private final View.OnClickListener mFastRewindListener;
	private final View.OnClickListener mFastForwardListener;
	private final View.OnClickListener mPlayPauseListener;
	private final View.OnClickListener mLockListener;
	private final View.OnClickListener mZoomResetListener;
	private final View.OnClickListener mPlayerErrorListener;
	private final View.OnClickListener mPopupPlayerStartListener;
	private final View.OnClickListener mMoreListener;
	private final BottomSheetListener mMoreBottomSheetListener;
	private final View.OnClickListener mRatioListener;
	private final View.OnClickListener mFinishListener;
	private final View.OnClickListener mRepeatListener;
	private final View.OnClickListener mRemainingTimeListener;
	private final View.OnClickListener mRateControlListener;
	private final View.OnClickListener mRateListener;
	private final BroadcastReceiver mBatteryReceiver;

	// =================================================================================================
	// ## Handler ##
	// =================================================================================================

	/** Pauses playback when audio becomes noisy and resumes it when a headset is plugged in. */
	private class HeadsetStateReceiver extends BroadcastReceiver {
		/**
		 * Runs on the main thread and touches the player directly. The player is only read through
		 * the null checks below.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent is ignored. The action itself is not checked for null before
			// equalsIgnoreCase.
			if (intent != null) {
				String action = intent.getAction();
				// The extra is read before the action is checked. A noisy broadcast carries no
				// "state", so it falls back to 0, and the value only matters in the headset-plug
				// branch below.
				int state = intent.getIntExtra("state", 0);
                // Becoming noisy fires when audio output is about to switch to the built-in
                // speaker, for example when a headset is pulled out.
                if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                    if(player != null){
                        if(player.getPlayWhenReady()) {
                            // Only the player's play flag is cleared here; pausePlay() is not
                            // called.
                            player.setPlayWhenReady(false);
                        }
                    }
                }else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)){
                    // Any non-zero state counts as plugged in. Playback then resumes whenever the
                    // player is paused, including a pause the user made before unplugging.
                    switch (state) {
                        case 0: // disconnected
                            // Nothing is done on disconnect here. Pausing on unplug comes from the
                            // becoming-noisy branch above, which the system sends before audio
                            // moves to the speaker.
                            break;
                        default:
						// The null check covers broadcasts that arrive before the player is
						// created or after it is gone.
						if (player != null && !player.getPlayWhenReady()){
                            player.setPlayWhenReady(true);
						}
                            break;
                        }
                    }
                }
            }
        }

}
