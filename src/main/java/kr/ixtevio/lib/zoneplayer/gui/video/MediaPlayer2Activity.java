/*
 * Plays a video full screen on an android.media.MediaPlayer, with gesture, key and media-button
 * control, bookmarks, an A-B repeat section, pinch zoom and study-progress reporting. On each
 * onResume, loadInitializer starts InitializeAsyncTask, which parses the intent into the static
 * data or reuses it, then goes through preparePlayBack and setPlayReady to prepareAsync. The
 * player callbacks post numbered messages to MediaPlayerHandler. Message 5 or 6 starts playback
 * and the study, rate, LMS, auth, DRM and capture-detection timers. Those timers run on their own
 * threads, share mStudyTime, mMaxTime and mBaseTime, and report them over HTTP and by broadcast.
 * onPause saves the position and releases the player, and the next resume rebuilds it from the
 * shared data.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.media.PlaybackParams;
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
 * MediaPlayer 기반 동영상 재생 화면
 *
 * Full-screen video player built on android.media.MediaPlayer. The player is created lazily when
 * the first surface appears, and its callbacks are forwarded to mMediaPlayerHandler.
 *
 * Full-screen video player activity with touch gestures for seek, volume, brightness, pan and
 * pinch zoom. mMediaPlayerHandler message codes: 1 hides the overlay, 2 cancels hiding it, 4 fades
 * the info text, 10 checks the repeat end, 13 drives subtitles, 14 is the max-time listener.
 *
 * Video playback screen that halts playback when the picture may leave the device (HDMI, a
 * presentation display route, screen-sharing processes), checks auth and DRM responses, and saves
 * study progress.
 *
 * Full-screen video activity. It reads its playback data from the launching intent, shows an
 * optional preroll image, and reports study progress by broadcast.
 */
@SuppressWarnings("deprecation")
public class MediaPlayer2Activity extends AppCompatActivity
        implements BaseDialogListener, AuthorizationListener,
                   IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine,
                   MediaButtonIntentReceiver.HeadsetEventListener {

    // data
    // player data
    /**
     * 선택 동영상
     *
     * Static, so it outlives a single activity instance and is shared with the popup player path.
     *
     * Static and read later (for example data.playCurTime when resuming), so setContentsData must
     * run before this activity handles those dialogs.
     *
     * Static, so shared across instances. It is cleared in completeDestroy, and isLocalData falls
     * back to the intent while it is null.
     *
     * Static, so the parsed intent data outlives this instance; the paused-resume and
     * return-from-popup paths reuse it instead of parsing the intent again.
     *
     * data is static, so every instance of this activity sees the same ZonePlayerData.
     */
    private static ZonePlayerData data = null;
    // rate study timer period (seconds)
    /**
     * 학습 시간 인터벌
     *
     * Static, so shared across instances. It is cleared in completeDestroy.
     */
    private static int mStudyTimePeriod = 0;
    /**
     * Guards startSingleLMSSend so the final report goes out at most once per run. loadInitializer
     * clears it on every resume, and onPause and dialogEndReached are the callers that consume it.
     */
    private boolean mLastLMSSend; // final LMS data already sent
    /**
     * The handler switches on plain numbers, not on these names. Value 1 is the case that hides
     * the overlay, and showOverlay re-posts it with the current timeout on each interaction.
     */
    private static final int  FADE_OUT = 1;
    /**
     * Value 2 is the progress tick. Its case refreshes the seek bar and time labels and
     * reschedules itself while canShowProgress holds.
     */
    private static final int  SHOW_PROGRESS = 2;
    /**
     * Value 4 fades mInfo. Every showInfo variant removes a pending 4 before posting its own, so
     * only the latest timeout applies.
     */
    private static final int  FADE_OUT_INFO = 4;
    /**
     * 미디어 플레이어 초기화 완료
     */
    private static final int  PREPARED = 5;
    /**
     * 미디어 플레이어의 재생 위치 이동 완료
     */
    private static final int  PREPARED_SEEK = 6;
    /**
     * 미디어 플레이어 초기화 실패
     */
    private static final int  PREPARED_ERROR = 7;
    /**
     * 미디어 플레이어 Buffering 시작
     */
    private static final int  BUFFERING_START = 8;
    /**
     * 미디어 플레이어 Buffering 종료
     */
    private static final int  BUFFERING_END = 9;
    /**
     * Value 10 drives the repeat loop. setRepeatSection sends it once, and the handler reposts it
     * every second while mRepeatMode is true.
     */
    private static final int  REPEAT_MODE = 10;
    /**
     * Value 11 sets the seek bar maximum and redraws bookmarks. It is sent one second after
     * playback starts, when the duration can be read.
     */
    private static final int  INIT_LIST = 11;
    /**
     * Value 12 is posted 500 ms after the player reports completion and opens the end-of-playback
     * dialog.
     */
    private static final int  END_REACHED = 12;
    /**
     * Value 13 hands the current position to the subtitle track every 500 ms once subtitles have
     * been prepared.
     */
    private static final int  SCHEDULE_SUBTITLE = 13;
    /**
     * Value 14 is removed in cancelSchedulePlayAlert when max-time tracking is on.
     */
    private static final int  SCHEDULE_CHECK_PLAY_ALERT = 14;
    /**
     * Value 15 is posted four seconds after a space press and clears PRESSED_SPACE_BAR, so at most
     * one space press per four seconds toggles playback.
     */
    private static final int  RESET_PRESSED_SPACE_BAR = 15;

    /* Video state & animation */
    /**
     * Handler
     */
    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    /**
     * Four seconds. mOverlayTimeout starts at this value and is replaced from settings, in seconds
     * times 1000, on every resume.
     */
    private static final int  OVERLAY_TIMEOUT = 4000;
    /**
     * One hour in milliseconds, so the overlay stays up for practical purposes. The seek bar and
     * the more menu pass the same literal to showOverlay while the user interacts with them.
     */
    private static final int  OVERLAY_INFINITE = 3600000;
    /**
     * 동영상 보기 비율 : 기본
     */
    private static final int  SURFACE_BEST_FIT = 0;
    /**
     * 동영상 보기 비율 : 가로 채움
     */
    private static final int  SURFACE_FIT_HORIZONTAL = 1;
    /**
     * 동영상 보기 비율 : 세로 채움
     */
    private static final int  SURFACE_FIT_VERTICAL = 2;
    /**
     * 동영상 보기 비율 : 전체 채움
     */
    private static final int  SURFACE_FILL = 3;
    /**
     * 동영상 보기 비율 : 16 : 9
     */
    private static final int  SURFACE_16_9 = 4;
    /**
     * 동영상 보기 비율 : 4 : 3
     */
    private static final int  SURFACE_4_3 = 5;
    /**
     * 동영상 보기 비율 : 원본
     */
    private static final int  SURFACE_ORIGINAL = 6;

    private static final int SURFACE_SIZE = 3;

    /**
     * mTouchAction holds these as literals. A gesture sets it when it takes control, ACTION_DOWN
     * resets it to 0, and onTouchEvent returns true only when it is not 0.
     */
    private static final int  TOUCH_NONE = 0;
    private static final int  TOUCH_VOLUME = 1;
    private static final int  TOUCH_BRIGHTNESS = 2;
    private static final int  TOUCH_SEEK = 3;

    // authorization manager
    /**
     * 플레이어 네트워크 관련 매니저
     */
    private NetworkManager authMgr;

    /**
     * Created once by startDetectCaptureTimer and set back to null by stopDetectCaptureTimer. The
     * null check therefore also tells whether detection is running.
     */
    private Timer timerDetectCapture;
    // 콘텐츠 데이터 베이스 객체
    private ContentsDatabase2 cb;
    private Timer mTimerRateTime;		// accumulates the played time
    private Timer mTimerRateStudyTime;	// runs every mStudyTimePeriod seconds

    /**
     * Ticks every second after playback starts. Each tick adds one second to mStudyTime while
     * playing and may raise mMaxTime to the current position.
     */
    private Timer timerTimes; // study time measurement

    /**
     * startLMSSend cancels any earlier instance before creating a new one, so each prepare has a
     * single LMS report loop.
     */
    private Timer timerLMS; // transmission timer LMS

    //Media Player
    // 미디어 플레이어
    /**
     * 미디어 플레이어 클래스
     */
    private MediaPlayer player; // actual media player

    /**
     * Parses and times subtitles. The current position reaches it through message 13 calling
     * onTimedEvent, not through mMediaTimeProvider, whose getCurrentTimeUs returns 0.
     */
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();

    /**
     * Downloads remote subtitle files into a cache file. completeDestroy deletes that cache for
     * streamed content once subtitles were found.
     */
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    /**
     * Links mSmiTrack back to this activity. Through it the track sets mExistSubtitles, fills the
     * language list and pushes subtitle text into mSubtitlesView.
     */
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();

    /// player 사용을 위한 Variable 시작
    /* ETC */
    private int mVideoHeight;
    /**
     * Video pixel size, reported by the size-changed listener. changeSurfaceSize does nothing
     * while either value is 0, and the surface holder is fixed to this size so scaling happens in
     * the layout.
     */
    private int mVideoWidth;
    /**
     * The view ratio starts at best fit. It must hold one of the SURFACE_ ratio constants above.
     *
     * 0 best fit, 1 fit width, 2 fit height, 4 16:9, 5 4:3, 6 original size; others stretch to the
     * screen.
     */
    private int mCurrentSize = SURFACE_BEST_FIT;

    /// layout 사용을 위한 Variable 시작
    private DisplayMetrics mScreen;
    //Screen
    private int mScreenWidth;
    /**
     * Refreshed from the resource display metrics in onResume and onConfigurationChanged.
     */
    private int mScreenHeight;

    /**
     * Parent of the surface. changeSurfaceSize makes it wrap the surface, while changeSurfaceScale
     * makes it match its parent so a zoomed surface has room to grow and pan.
     */
    private FrameLayout mSurfaceFrame;
    /**
     * The surface callback is attached to this holder in initView. Both resize paths set its fixed
     * size to the video's own pixel size.
     */
    private SurfaceHolder mSurfaceHolder;
    //Surface View
    private SurfaceView mSurfaceView;

    /**
     * These three overlay parts are hidden in lock mode. The lock layer is handled separately
     * because it must stay reachable to unlock.
     */
    private View mOverlayHeader;
    private View mOverlayController;
    private View mOverlayProgress;

    /**
     * Error-report button. It is shown only when a network is available and the error-notice
     * setting is on, and the title is anchored to its left or to the popup button to match.
     */
    private View mPlayerError;
    private View mPopupPlayer;

    private ImageView mFinish;
    //For widget
    /* Player */
    private ImageView mPlayPause; // play/pause button

    /**
     * The zoom strip shows the current scale as a percentage, such as 104%. The reset button
     * returns it to 100%.
     */
    private ImageView mZoomReset;
    private StrokeTextView mZoomText;

    /**
     * Skip buttons that move back or forward by mSeekTime seconds. The left and right D-pad keys
     * focus them before skipping.
     */
    private View m10before;
    private View m10next;

    private ProgressBar mLoading; // 로딩 표시를 위한 프로그레스바
    //Seek Bar
    /* Media controller */
    private BaseSeekBar mSeekBar; // seekbar

    /**
     * Centre text for short feedback such as volume, brightness, seek targets and the view ratio.
     * Message 4 fades it out.
     */
    private TextView mInfo;

    /**
     * Preroll image. InitializeAsyncTask shows it when the data has a preroll URL, and messages 5,
     * 6 and 7 fade it out.
     */
    ImageView ivImage;

    /**
     * Its background shows the repeat state: p_repeat_0 for none, p_repeat_1 once a start is
     * marked, and p_repeat_2 while looping.
     */
    private View mRepeat;
    private ListView mListViewBookmark;
    private View mBookmarkAdd;
    // positional reference for pop-up windows
    private View mBookmarkList;
    private View mBookmarkClose;
    private BookmarkSimpleList mBookmarkSimpleList; // to bookmark List data

    /**
     * Subtitle language popup. completeDestroy dismisses it if it is showing.
     */
    private PopupWindow mPwSubtitles;
    private SubtitlesLangAdapter mSubtitlesAdapter = new SubtitlesLangAdapter();
    //Popup Window
    private PopupWindow mPwMoreMenu; // and windows menu popup
    private PopupWindow mPwBookmark; // bookmark windows popup
    /**
     * Built on mBookmarkSimpleList.getArrayList() in initView and refreshed with
     * notifyDataSetChanged after each add or delete.
     */
    private BookmarkAdapter mBookmarkAdapter;
    private StrokeTextView mTitle;
    private StrokeTextView mTime; // time display text view

    /**
     * Shows the current subtitle line, rendered from HTML in onData. It becomes visible when
     * subtitles are scheduled.
     */
    private StrokeTextView mSubtitlesView;

    /**
     * Shows the total length, or "- " plus the remaining time when mDisplayRemainingTime is on.
     * For example, length 600000 at position 150000 shows the remaining 450000 ms.
     */
    private StrokeTextView mLength;

    private TextView mRate;        // 플레이어 속도
    /**
     * These views are used only below Jelly Bean. Newer versions hide both views and never
     * register the battery receiver.
     */
    private TextView mBattery;
    private TextView mSysTime;
    private View mResize;
    private View mZoom;
    private View mMore;
    /**
     * mRateControlListener compares the clicked view with these two to choose the step direction.
     */
    private View mRateMinus;
    private View mRatePlus;
    /**
     * Part of the overlay. The D-pad volume keys move focus here before changing the volume.
     */
    private View mBackgroundLayout;

    private ImageView mLock;

    /**
     * Holds the last toast so toast() can cancel it before showing the next one, which keeps rapid
     * messages from queuing.
     */
    private Toast mToast;
    private View mLayoutLock;

    /**
     * Label in the more menu that shows the chosen rotation option, indexed into the
     * rotation_option array.
     */
    private TextView tvPlayerOrientation;
    /**
     * Label in the more menu that shows the skip length. mSkipSettingListener rewrites it after a
     * valid entry.
     */
    private TextView mTvSkipTime;

    /**
     * Loaded once in initAnimation and reused for every overlay, info, zoom and preroll
     * transition.
     */
    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;

    /// player 상태 Variable 시작
    private boolean mShowing;
    /**
     * True while the seek bar thumb is held. canShowProgress is then false, so the progress tick
     * stops moving the bar under the finger.
     */
    private boolean mDragging;
    /**
     * Toggled by tapping the time or length labels. setOverlayProgress reads it on the next tick.
     */
    private boolean mDisplayRemainingTime = false;
    // true면 학습 진도 저장 시 마지막 시간 값도 저장
    private boolean mUseMaxTime; // whether the furthest played position is tracked
    /**
     * Set only when the subtitle track reports a prepared result of 0. It gates message 13 and the
     * deletion of the subtitle cache.
     */
    private boolean mExistSubtitles;
    /**
     * While true, touches only toggle the bare overlay, and back or escape-free back keys are
     * ignored by onBackPressed and onKeyDown.
     */
    private boolean mLocked;
    /**
     * On the first brightness drag, the system brightness is copied into the window once, so that
     * drag starts from the real level instead of the window default.
     */
    private boolean mIsFirstBrightnessGesture = true;
    /**
     * Loop flag for the A-B section. Message 10 keeps checking the position only while it is true.
     */
    private boolean mRepeatMode;
    /**
     * True once a pinch has changed the scale. Single-finger drags then pan the surface instead of
     * seeking or changing volume and brightness.
     */
    private boolean isViewScale;

    // state values
    private boolean mPlaying;
    /**
     * Set by onPause to mark the next onResume as a resume. It blocks showOverlay and the settings
     * dialogs, and the paused branch of InitializeAsyncTask clears it.
     */
    private boolean mPaused;
    /**
     * Set by seekTo and cleared by message 9 when the seek completes. Until then
     * setOverlayProgress returns 0 and leaves the bar alone.
     */
    private boolean mBuffering;
    /**
     * True while the end-of-playback dialog is up. It prevents a second dialog, and the DRM and
     * LMS timer tasks skip their work while it is set.
     */
    private boolean mPlayCompleteDialog;
    /* Pop Up */
    private boolean mReturnToPopup;
    //Timeout
    /**
     * Current overlay hide delay, normally OVERLAY_TIMEOUT or OVERLAY_INFINITE.
     *
     * The overlay timeout is in milliseconds. mSeekTime is in seconds and comes from the 10 to 60
     * skip setting.
     *
     * Time in milliseconds before the overlay hides, taken from the seconds setting.
     */
    private int mOverlayTimeout = 4000;
    private int mUiVisibility = -1;

    /* Touch */
    private float mTouchY;
    //Touch event
    private float mTouchX;
    /**
     * Sensitivity multiplier from settings for volume and brightness drags. A value of 0 makes
     * both deltas 0, so neither changes.
     */
    private float mTouchOffset;
    //Volume control
    private float mVol;
    /**
     * restore hardware settings
     */
    private int restoreVolume;
    /**
     * Holds 0 for none, 1 for volume, 2 for brightness or 3 for seek. Each gesture gives up when
     * another action already owns the drag, so one drag controls one thing.
     */
    private int mTouchAction;
    /**
     * Scale for vertical drags, set lazily on the first touch to the shorter screen side. For
     * example, it becomes 1080 on a 1920x1080 screen.
     */
    private int mSurfaceYDisplayRange;

    // Std volume
    private int mAudioMax;

    private int mSeekTime; // seek time length (seconds)
    /**
     * Last position shown by setOverlayProgress, in milliseconds. The popup hand-off divides it by
     * 1000.
     */
    private int mCurrentPosition;
    /**
     * Seek target kept as a long, while mSeekTime and mCurrentPosition are ints.
     *
     * Start offset in milliseconds. It is used only when mPlaySeek is true.
     */
    private long mPlaySeekPosition;
    /**
     * In onPrepared, chooses message 6, which starts and seeks to mPlaySeekPosition, over message
     * 5, which starts from the beginning.
     */
    private boolean mPlaySeek;
    private boolean mPrepared;
    /**
     * Set by finishActivity. The timer tasks stop counting and reporting once it is true.
     */
    private boolean mFinished;
    //Brightness
    /* Brightness */
    private float mCurrentBrightness;
    //play speed
    // 현재 재생속도
    private float mCurrentPlayRate = 1.0f;
    /**
     * These bound the playback rate and the zoom scale.
     *
     * Playback rate bounds; the upper bound is RATE_MAX by default, with RATE_MAX_4X as the wider
     * limit.
     */
    private final float RATE_MIN = 0.5f, RATE_MAX = 3f, RATE_MAX_4X = 4f;
    // 재생 속도 최대값.
    private float mCurrentRateMax = RATE_MAX;
    /**
     * Pinch zoom stays around 0.5 to 2.0. doResizeScale compares against the same values written
     * as literals.
     */
    private final float SCALE_MIN = 0.5f, SCALE_MAX = 2f;

    /* Media part */
    private String mCurrentSourceURL;
    private long mMaxTime; // furthest played position (ms)

    // 재생시간 체크하는 Timer Variable 시작
    // time
    private long mStudyTime; // elapsed study time (seconds)

    // 기본 재생 시간 표시
    private float mBaseTime; // played time (seconds), counted in 0.2 second steps

    /**
     * Repeat range bounds, used together with mRepeatMode.
     *
     * Set to -1 along with mRepeatEnd when the repeat section is cleared.
     */
    private long mRepeatStart;
    private long mRepeatEnd;

    /// Dialog
    private PlayerDialog dialog;

    //Handler
    /* System */
    // 백그라운드 작업 결과를 UI 스레드로 전달
    // posts UI updates to the main thread
    private Handler mAsyncTaskHandler = new Handler();

    /**
     * Registered in startRequestPlayer. Any broadcast with its action makes this player show a
     * toast and finish.
     */
    private BroadcastReceiver mRequestPlayerReceiver;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    /**
     * Created only when the Wi-Fi-only setting is on. Its null check keeps the receiver registered
     * at most once.
     */
    private NetworkStateReceiver netStateReceiver;

    /* Zoom & Resize */
    private float oldDist;
    private float newDist;
    //Multi touch
    private boolean isMultiTouch;
    // Player zoom.
    private float resizeScale;
    /**
     * Surface size from the last changeSurfaceSize. changeSurfaceScale multiplies these by
     * resizeScale, so zoom is always relative to the fitted size.
     */
    private double resizeWidth;
    private double resizeHeight;

    // 오디오 매니저
    private AudioManager mAudioManager;
    /**
     * Created on first use and then kept, so abandoning focus passes the same listener object that
     * requested it.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    /**
     * Registered with the audio manager in onCreate and unregistered in completeDestroy.
     */
    private ComponentName mMediaButtonReceiverComponent;

    /**
     * Set once the capture dialog opens. The detection task then cancels its own timer on its next
     * run.
     */
    private boolean isViewCaptureAlert;
    /**
     * Set once the external-display dialog opens. Messages 5 and 6 then return before starting
     * playback.
     */
    private boolean isViewMiracastAlert;
    /**
     * Computed in loadInitializer, read once to decide between starting and warning, then cleared.
     */
    private boolean mNetworkAllowed ;
    /**
     * True while the network-change dialog is up, so repeated connectivity broadcasts do not stack
     * dialogs. onDialog clears it.
     */
    private boolean mNetworkChangeAlert;

    /**
     * Static, so one flag is shared by every instance of this activity, not kept per screen.
     *
     * Static, so this flag is shared by every instance and survives recreation of the activity;
     * once set, further space presses are ignored until it is cleared.
     */
    private static boolean PRESSED_SPACE_BAR = false;
    private Timer timerDRM; // transmission timer DRM

    /**
     * The listeners are final and created with the activity, so they are never null once the
     * activity exists.
     */
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int which, int selectedIndex) {
            // Saves the chosen decoder index in settings and confirms with a toast. The more-menu
            // label is not refreshed here.
            ConfigurationManager.setDecoderMode(getApplicationContext(), selectedIndex);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };
    // 건너뛰기 시간 설정화면에서 설정된 값을 전달 받음
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        @Override
        public void onDialog(int which, String value) {
            // 입력된 값이 기준 범위를 넘었는지 확인
            int number;
            try {
                // Input that is not an integer, such as "1a", stops here with a toast and saves
                // nothing.
                number = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }
            // Accepted values run from 10 to 60 seconds inclusive. For example, 5 and 61 are both
            // rejected before anything is stored.
            if (number < 10) {
                Lib.toaster(getApplicationContext(), R.string.value_30sec_over);
                return;
            } else if (number > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }

            // Saved for later sessions and applied to mSeekTime at once, so the next skip already
            // uses the new length.
            ConfigurationManager.setFastSeekTime(getApplicationContext(), number);
            mSeekTime = number;
            if (mTvSkipTime != null) {
                mTvSkipTime.setText(value + getResources().getString(R.string.seconds));
            }
        }
    };
    // 동영상 회전 설정화면에서 설정된 값을 전달 받음
    private final SingleChoiceDialogListener orientationSettingsListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int which, int selectedIndex) {
            // Saves the index, then reads it back so the applied rotation matches what is stored.
            // The label and toast use the same rotation_option index.
            ConfigurationManager.setRotation(getApplicationContext(), selectedIndex);
            setRotation(ConfigurationManager.getRotation(getApplicationContext()));
            tvPlayerOrientation.setText(getResources().getStringArray(R.array.rotation_option)[selectedIndex]);
            Lib.toaster(getApplicationContext(), getResources().getStringArray(R.array.rotation_option)[selectedIndex] + "으로 설정되었습니다.");
        }
    };
    /**
     * Builds the player if loadInitializer has not yet done so, then binds it to the new surface.
     * onPause hides the surface, so every resume produces a fresh surfaceCreated.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {

            // Registers the same listeners as loadInitializer, so whichever runs first builds an
            // equivalent player.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(mPreparedListener);
                player.setOnErrorListener(mErrorListener);
                player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
                player.setOnSeekCompleteListener(mSeekCompleteListener);
                player.setOnCompletionListener(mCompletionListener);
            }
            // Runs on every surface creation, because each player rebuilt after onPause starts
            // without a display.
            player.setDisplay(surfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    };
    /**
     * Stores the real video size and posts message 3, so changeSurfaceSize runs on the handler
     * with the new aspect ratio.
     */
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(3);
        }
    };
    /**
     * Called after prepareAsync in setPlayReady succeeds. The delayed messages do the actual start
     * on the handler.
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mPrepared = true;
            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
            // A resume position waits 1000 ms for message 6, which starts and then seeks. A fresh
            // start waits 500 ms for message 5.
            if (mPlaySeek) {
                // 시청 이어보기가 필요한 경우에는 Handler를 사용해 지연 시간을 부여함
                mMediaPlayerHandler.sendEmptyMessageDelayed(6, 1000);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(5, 500);
            }
        }
    };
    /**
     * Returning true tells MediaPlayer that every error has been handled, so it does not also call
     * the completion listener.
     */
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

            switch (what) {
                case -38:   // Error (-38,0) 무시해도 되는 에러 입니다.
                    break;

                default:
                    // Any other code goes to message 7, which releases the player and shows a
                    // network error dialog that closes the screen.
                    mMediaPlayerHandler.sendEmptyMessage(7);
                    break;
            }
            return true;
        }
    };
    /**
     * Seek completion becomes message 9, which clears mBuffering and hides the loading spinner.
     */
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            mMediaPlayerHandler.sendEmptyMessage(9);
        }
    };
    /**
     * Message 12, sent 500 ms later, releases audio focus, opens the end dialog and sends the
     * final report.
     */
    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mMediaPlayerHandler.sendEmptyMessageDelayed(12, 500);
        }
    };
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { // 사용자가 터치를 시작했을 때
            mDragging = true;
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {  // 사용자가 터치를 끝냈을 때
            mDragging = false;
            showOverlay(mOverlayTimeout);
            hideInfo();
            // Progress is in milliseconds, because setOverlayProgress sets the bar maximum to the
            // duration.
            long selectedProgress = seekBar.getProgress();

            // With max-time tracking on, the thumb may not pass the furthest point reached. For
            // example, with mMaxTime 120000, a drop at 300000 seeks to 120000 and shows a toast.
            if (mUseMaxTime) {
                if (selectedProgress > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(selectedProgress);
                    setOverlayProgress();

                    // 사용자 터치 후 TextView에 지정된 위치 세팅
                    mTime.setText(Lib.millisToString(selectedProgress));
                }
            } else {
                seekTo(selectedProgress);
                setOverlayProgress();

                // 사용자 터치 후 TextView에 지정된 위치 세팅
                mTime.setText(Lib.millisToString(selectedProgress));
            }

            // Message 8 shows the spinner when seek loading is on. Message 9 hides it once the
            // seek completes.
            mMediaPlayerHandler.sendEmptyMessage(8);
        }

        @Override   // 사용자가 진행바를 움직일 때
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags show the target time. Updates from the progress tick do not.
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }
    };
    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Keeps the overlay up for an hour while the menu is open. hideOverlay dismisses the
            // menu whenever the overlay does hide.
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
            // An empty bookmark list shows a toast instead of an empty popup.
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }
    };
    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int position, BookmarkData data) {
            showOverlay(mOverlayTimeout);
            int timeSecond = position;
            try {
                // startTime is kept in whole seconds, so the target is that number times 1000. For
                // example, "75" seeks to 75000 ms.
                timeSecond = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            seekTo(timeSecond);
        }
    };
    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int position, BookmarkData data, int size) {
            showOverlay(mOverlayTimeout);
            deleteBookmark(size, data);
            // size가 0 일때 popup 닫음..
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
            // The branch follows the player's real state rather than mPlaying. From M on, the
            // morph drawable is set and then animated, and earlier versions swap in a static icon.
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                // The icon change is posted through mAsyncTaskHandler to run on the main thread.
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
            } else {
                mPlaying = true;
                player.start();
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
            showOverlay(mOverlayTimeout);
        }
    };
    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mLocked is flipped before lockScreen runs, so the hideOverlay call inside it already
            // sees the locked state.
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };
    // 초기 배율로 변경
    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // Acts only when the view is zoomed. Otherwise the scale is already 100% and nothing
            // changes.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };
    private final View.OnClickListener mPlayerErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without content data there are no identifiers for the report query, so the click
            // does nothing.
            if (data == null) {
                return;
            }
            // The report URL is the configured notice address plus the content, course, lecture
            // and user identifiers taken from data.
            String errorReportUrl = ConfigurationManager.getErrorNoticeUrl(getApplicationContext()) + "?opencrscode=" + data.playId + "&CrsCode=" + data.courseId + "&CrsSecNo=" + data.lectureId + "&userid=" + data.userId + "&page=ixteVio&plyType=모바일앱";
            try {
                // A URI parsed with URI_INTENT_SCHEME can name a component or selector. Both are
                // cleared below and BROWSABLE is added, so the intent is resolved the way a link
                // opened from a browser is.
                Intent myIntent = Intent.parseUri(errorReportUrl, Intent.URI_INTENT_SCHEME);
                myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                myIntent.setComponent(null);
                myIntent.setSelector(null);
                startActivity(myIntent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    };
    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // From M on, drawing over other apps needs the overlay permission. Without it, a
            // dialog explains this and can open the settings page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    dialogOverlayPermission();
                } else {
                    // finish is asynchronous, so the fields read below still hold this session's
                    // values.
                    finishActivity();
                    if (data == null) {
                        data = new ZonePlayerData();
                    }

                    // Positions are handed over in seconds. For example, mCurrentPosition 65400
                    // becomes "65", and the return-from-popup path multiplies it back by 1000
                    // through preparePlayBack(String).
                    data.mrl = mCurrentSourceURL;
                    data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                    data.studyTime = Long.toString(mStudyTime);
                    data.progressTime = Long.toString(mMaxTime / 1000);
                    data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
                    if (player != null) {
                        data.videoWidth = player.getVideoWidth();
                        data.videoHeight = player.getVideoHeight();
                    }
                    new PopupPlayerService().startService(getApplicationContext(), data);
                }
            } else {
                // Before M no permission is needed, and the same hand-off runs directly.
                finishActivity();
                if (data == null) {
                    data = new ZonePlayerData();
                }

                data.mrl = mCurrentSourceURL;
                data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                data.studyTime = Long.toString(mStudyTime);
                data.progressTime = Long.toString(mMaxTime / 1000);
                data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
                if (player != null) {
                    data.videoWidth = player.getVideoWidth();
                    data.videoHeight = player.getVideoHeight();
                }
                new PopupPlayerService().startService(getApplicationContext(), data);
            }
        }
    };
    private final View.OnClickListener mMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The sheet receives the video size text and the app name and version. Its listener
            // ignores selections.
            MoreBottomSheet.getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener).show(getSupportFragmentManager(), "MoreBottomSheet");
        }
    };
    private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {
        @Override
        public void onBottomSheetListen(int group, int selectedIndex) {
            /* not used listener */
        }
    };
    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            initSurfaceScale();
            // Each press resets zoom and advances the ratio from 0 through 6, wrapping to 0. For
            // example, pressing at 6 returns to best fit.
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
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };
    private final View.OnClickListener mRateControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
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
            resetRate();
        }
    };
    // 배터리정보 수신한 내용 화면 표시, 취침 타이머 종료 시 화면 종료
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This receiver is only registered below Jelly Bean. Levels of 50 and up show green,
            // 30 to 49 yellow and lower red; for example, 42 shows yellow.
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
                // The sleep broadcast closes the player without the confirmation dialog.
                finish();
            }
        }
    };

    /**
     * Handles HDMI plug broadcasts. A true state pauses playback if it is running and shows the
     * external-display dialog, and any answer to that dialog finishes the activity.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") ||
                    StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                // A missing "state" extra counts as unplugged, so nothing happens.
                boolean state = intent.getBooleanExtra("state", false);
                // 외부 화면 연결 시 재생 중지 후 알림창 표시
                if (state) {
                    if(player != null && player.isPlaying()) {
                        pausePlay();
                    }
                    dialogMiracastDetect();
                }
            }
        }
    }

    /**
     * HDMI플러그 입출력 BroadcastReceiver
     */
    private HDMIPluggedReceiver hdmiReceiver;

    /**
     * Plugging a headset in restarts a stopped player. AUDIO_BECOMING_NOISY, sent when output
     * leaves the headset, pauses a running player.
     */
    private class HeadsetStateReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(null == intent) {
                return;
            }

            String action = intent.getAction();
            int state = intent.getIntExtra("state", 0);

            if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                if (state != 0) {
                    // 헤드폰이 연결됨
                    if (player != null && !player.isPlaying())
                        player.start();
                }
            } else if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // 헤드폰이 꽂혀 있다가 빠짐.
                if (player != null && player.isPlaying())
                    player.pause();
            }
        }
    };

    /**
     * 이어폰 연결을 해제 했을 때 재생을 멈추는 BroadCastReceiver
     */
    private HeadsetStateReceiver headsetReceiver;

    /**
     * Stores d in the shared static field, which InitializeAsyncTask and the popup hand-off then
     * read.
     */
    public static void setContentsData(ZonePlayerData d, CustomPlayer.StudyTimeListener studyTimeListener) {
        data = d;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);
        // Views and listeners must exist before onResume, because loadInitializer touches
        // mSurfaceView and the overlay at once.
        initView();
        initAnimation();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Maximum music volume index, used to clamp volume changes from keys and drags.
        this.mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mMediaButtonReceiverComponent = new ComponentName(this.getPackageName(), MediaButtonIntentReceiver.class.getName());
        // Routes hardware media buttons to MediaButtonIntentReceiver, which calls
        // onMediaButtonTabbed once message 5 or 6 sets this activity as its listener.
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        cb = ContentsDatabase2.getInstance(getApplicationContext());

        ConfigurationManager.setDebug(getApplicationContext(), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaRouter != null) {
            // Route callbacks are removed while paused and added back in onResume.
            mediaRouterAddCallback(false);
        }
        long currTime = 0L;
        boolean playing = false;
        if (player != null) {
            player.getDuration();
            // Position in milliseconds, or 0 when there is no player.
            currTime = player.getCurrentPosition();
            playing = player.isPlaying();
        }

        // Saved in milliseconds. The paused branch of InitializeAsyncTask reads it back through
        // preparePlayBack(long).
        ConfigurationManager.setPauseProgress(getApplicationContext(), currTime);
        ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);
        ConfigurationManager.setPlayBrightness(getApplicationContext(), mCurrentBrightness);
        // Runs before the player is released, because it uses the position and play state read
        // above.
        startSingleLMSSend(currTime, playing);

        // mPaused marks the next onResume as a resume, which skips receiver setup and the network
        // check.
        mPaused = true;
        mPlaying = false;
        // Hiding the surface destroys it. The next resume shows it again, which triggers
        // surfaceCreated for the rebuilt player.
        if (mSurfaceView != null) mSurfaceView.setVisibility(View.GONE);
        // The player is released on every pause and rebuilt by loadInitializer.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        // Every network and counting timer stops here. Message 5 or 6 starts them again after the
        // next prepare.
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
        loadInitializer();
        if (mMediaRouter != null) mediaRouterAddCallback(true);
        // Screen metrics are read after loadInitializer. mScreen supplies the density that pinch
        // zoom uses on later touches.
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
        // Back is ignored while locked. Otherwise it asks for confirmation before closing.
        if (!mLocked) dialogFinishDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // An active zoom is kept across rotation. Otherwise scale and pan are reset.
        if(!isViewScale) initSurfaceScale();
        // Message 3 recomputes the surface size from the new window dimensions.
        mMediaPlayerHandler.sendEmptyMessage(3);
        if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
            mPwMoreMenu.dismiss();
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
                // Plain up raises the volume one step on key release, clamped to 0 to mAudioMax.
                // With Shift or Ctrl held, onKeyDown handles brightness or rate instead.
                if (!event.isCtrlPressed() && !event.isShiftPressed()) {
                    mBackgroundLayout.requestFocus();
                    showOverlay(mOverlayTimeout);
                    mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mVol += 1;
                    // Clamps to the valid range. For example, at a maximum of 15, pressing up at
                    // 15 keeps 15.
                    int volume = (int) Math.min(Math.max(mVol, 0), mAudioMax);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    // touch action: volume
                    mTouchAction = 1;
                    showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(volume), 1000);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!event.isCtrlPressed() && !event.isShiftPressed()) {
                    mBackgroundLayout.requestFocus();
                    showOverlay(mOverlayTimeout);
                    mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mVol -= 1;
                    int volume = (int) Math.min(Math.max(mVol, 0), mAudioMax);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    // touch action: volume
                    mTouchAction = 1;
                    showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(volume), 1000);
                }
                return true;
            // Right and left skip by mSeekTime seconds after moving focus to the matching button.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                m10next.requestFocus();
                showOverlay(mOverlayTimeout);
                fastForward();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                m10before.requestFocus();
                showOverlay(mOverlayTimeout);
                fastRewind();
                return true;
            case KeyEvent.KEYCODE_SPACE:
                // 57: scan code of the space bar
                if (!PRESSED_SPACE_BAR && event.getScanCode() == 57) {
                    PRESSED_SPACE_BAR = true;
                    // Removing earlier 15 messages restarts the four-second window from this
                    // press.
                    mMediaPlayerHandler.removeMessages(15);
                    mMediaPlayerHandler.sendEmptyMessageDelayed(15, 4000);
                    mPlayPause.requestFocus();
                    showOverlay(mOverlayTimeout);
                    if (player.isPlaying()) {
                        pausePlay();
                    } else {
                        resumePlay();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
                // Remote ENTER 키 막음
                showOverlay(mOverlayTimeout);
                return true;
            // The "=" key resets the rate to 1.0.
            case KeyEvent.KEYCODE_EQUALS:
                showOverlay(mOverlayTimeout);
                resetRate();
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                dialogFinishDialog();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Shift with down lowers window brightness by 0.06, clamped to 0.01 to 1.0. The
                // shown level is brightness times 15, rounded; for example, 0.5 shows 8.
                if (event.isShiftPressed()) {
                    WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                    lp1.screenBrightness = Math.min(Math.max(lp1.screenBrightness -0.06f, 0.01f), 1.00f);
                    mCurrentBrightness = lp1.screenBrightness;
                    getWindow().setAttributes(lp1);
                    showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp1.screenBrightness * 15), 1000);
                } else if (event.isCtrlPressed()) {
                    // Ctrl with down lowers the rate by 0.1. Ctrl with up raises it in the branch
                    // below.
                    mRateMinus.requestFocus();
                    showOverlay(mOverlayTimeout);
                    setRateDelta(false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.isShiftPressed()) {
                    WindowManager.LayoutParams lp0 = getWindow().getAttributes();
                    lp0.screenBrightness = Math.min(Math.max(lp0.screenBrightness +0.06f, 0.01f), 1.00f);
                    mCurrentBrightness = lp0.screenBrightness;
                    getWindow().setAttributes(lp0);
                    showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp0.screenBrightness * 15), 1000);
                } else if (event.isCtrlPressed()) {
                    mRatePlus.requestFocus();
                    showOverlay(mOverlayTimeout);
                    setRateDelta(true);
                }
                return true;
            // Back is consumed on key down, so it opens the confirmation dialog instead of
            // finishing the activity directly.
            case KeyEvent.KEYCODE_BACK:
                if (!mLocked) dialogFinishDialog();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, every touch is consumed and a release only toggles the overlay.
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
        // Set once, from the shorter screen side, and reused to scale every vertical drag.
        if (mSurfaceYDisplayRange == 0) {
            mSurfaceYDisplayRange = Math.min(screen.widthPixels, screen.heightPixels);
        }

        // Deltas are measured from the ACTION_DOWN point, not from the previous move event.
        float y_changed = event.getRawY() - mTouchY;
        float x_changed = event.getRawX() - mTouchX;
        // Ratio of vertical to horizontal travel. An x_changed of 0 gives infinity in float
        // division, so the drag counts as vertical.
        float coef = Math.abs(y_changed / x_changed);
        // Horizontal travel in centimetres: pixels over dpi give inches, times 2.54. For example,
        // 320 px at 320 dpi is 2.54 cm.
        float xgesturesize = ((x_changed / screen.xdpi) * 2.54f);
        // A second pointer switches the gesture to pinch zoom until the next ACTION_UP clears the
        // flag.
        if (event.getPointerCount() == 2) {
            isMultiTouch = true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mTouchY = event.getRawY();
                //VOLUME
                mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // touch action: none
                mTouchAction = 0;

                mTouchX = event.getRawX();
                // When zoomed, the stored touch point becomes the finger's offset inside the
                // surface, so doPanTouch can keep the surface under the finger.
                if (isViewScale) {
                    this.mTouchX = mTouchX-mSurfaceView.getX();
                    this.mTouchY = mTouchY-mSurfaceView.getY();
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (isMultiTouch) {
                    showZoomMode();
                    doResizeScale(event);
                } else {

                    if (isViewScale) doPanTouch(event);
                    else {
                        // A drag more than twice as tall as wide changes volume on the right half
                        // of the screen and brightness on the left half.
                        if (coef > 2) {
                            /* Vertical */
                            if (mTouchX > screen.widthPixels / 2)
                                doVolumeTouch(y_changed);
                            if (mTouchX < screen.widthPixels / 2)
                                doBrightnessTouch(y_changed);
                            if (Lib.hasNavBar()) {
                                showOverlay(mOverlayTimeout);
                            }
                        }
                        // Called on every move to preview the target. It returns early for drags
                        // that are not mostly horizontal, and it only seeks on release.
                        doSeekTouch(coef, xgesturesize, false);
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP: {

                // Seek
                if (isMultiTouch) {
                    isMultiTouch = false;
                } else {
                    // No volume/brightness action
                    if (mTouchAction == 0) {
                        if (!mShowing) {
                            showOverlay(mOverlayTimeout);
                        } else {
                            hideOverlay();
                        }
                    }
                    // The actual jump happens on release, with seek set to true. Zoomed views skip
                    // it because drags pan instead.
                    if(!isViewScale) doSeekTouch(coef, xgesturesize, true);
                }
            }
            break;
        }
        // The event counts as handled only when some gesture took effect.
        return mTouchAction != 0;
    }

    @Override
    public void onDialog(int type, int code, int which) {
        // Answer 1 to the network warning starts loading anyway. Any other answer closes the
        // player.
        if (type == DIALOG_NETWORK_WARNING) {
            if (which == 1) {
                new InitializeAsyncTask().execute(null, null, null);
            } else {
                finishActivity();
            }

        } else if (type == DIALOG_FINISH_YES_NO) {
            if (which == 1) {
                finishActivity();
            }

        } else if (type == DIALOG_END_REACHED) {
            // For the end-of-playback dialog, -1 replays from 0 and any other answer closes.
            mPlayCompleteDialog = false;
            if (which == -1) {
                startLoadingAnimation();
                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        mSeekBar.setProgress(0);
                    }
                });
                // Prepares from 0 first. initVariables then clears the counters, the repeat state
                // and the saved pause position for the new run.
                preparePlayBack(mCurrentSourceURL, 0);
                initVariables();
            } else {
                finishActivity();
            }
        } else if (type == DIALOG_CONTINUE_YES_NO) {
            // Answer -1 starts from the beginning, 1 resumes at data.playCurTime in seconds, and
            // any other answer closes.
            if (which == -1) {
                preparePlayBack(mCurrentSourceURL, 0);
            } else if (which == 1) {
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            } else {
                finishActivity();
            }
        } else if (type == DIALOG_NETWORK_CHANGE) {
            mNetworkChangeAlert = false;
            if (which == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if (type == DIALOG_UPDATE_YES_NO) {
            if (which == 1) {
                updateStore();
            } else {
                finishActivity();
            }
        } else if (type == DIALOG_MEDIA_ERROR) {
            // The error, capture, rooting and external-display dialogs all end by finishing the
            // activity, whatever the answer.
            finishActivity();
        } else if (type == DIALOG_DATA_INFO_ERROR) {
            finishActivity();
        } else if (type == DIALOG_NETWORK_FAIL) {
            finishActivity();
        } else if (type == DIALOG_MIRACAST_DETECT) {
            finishActivity();
        } else if (type == DIALOG_DETECT_CAPTURE) {
            finishActivity();
        } else if (type == DIALOG_ROOTING_DETECT) {
            finishActivity();
        } else if (type == DIALOG_OVERLAY_PERMISSION) {
            if (which == 1) {
                showOverlayPermissionWindow();
            }
        } else {
            // Any other dialog type closes only when the answer is 1.
            if (which == 1) {
                finishActivity();
            }
        }
    }

    @Override
    public void onAuthorization(String result) {
        JSONObject response = null;
        // Blank responses are ignored. Text that is not JSON goes to the plain parser, which acts
        // only on "0".
        if (StringUtil.isNotBlank(result)) {
            try {
                response = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(result);
                return;
            }
            parseAuthResponse(response);
        }
    }

    @Override
    public void onParseFail(int errorCode) {
        dialogError(errorCode);
    }

    @Override
    public void onParseMessage(int errorCode, String message) {
        dialogError(errorCode, message);
    }

    @Override
    public void onMediaButtonTabbed(String action, int dvcId, int keyCode, int idCode) {
        if (player == null) return;
        if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
            if (player.isPlaying()) {
                pausePlay();
            }
        } else if (action.equalsIgnoreCase("android.intent.action.MEDIA_BUTTON")) {
            // Only idCode 0 events are handled. Play, pause and hook keys all toggle, based on the
            // player's actual state.
            if(idCode == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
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
    }

    private void initView() {
        mSurfaceFrame = findViewById(R.id.frame_player);
        mSurfaceView = findViewById(R.id.surface_player);
        // From API 17 the surface is marked secure unless the capture setting allows it.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            // 캡쳐 가능여부.
            boolean isCapture = ConfigurationManager.getAllowCapture(getApplicationContext());

            if (!isCapture) {
                // 캡쳐 방지.
                mSurfaceView.setSecure(true);
            }
        }
        mSurfaceHolder = mSurfaceView.getHolder();
        // The callback is attached here, before loadInitializer makes the surface visible and
        // triggers surfaceCreated.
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
        mZoomReset = findViewById(R.id.player_zoom_reset);
        mZoomReset.setOnClickListener(mZoomResetListener);
        mZoomText = findViewById(R.id.player_zoom_text);

        mLock = findViewById(R.id.player_lock);
        mLock.setOnClickListener(mLockListener);

        mFinish = findViewById(R.id.player_finish);
        mFinish.setOnClickListener(mFinishListener);

        mTitle = findViewById(R.id.player_title);

        mSysTime = findViewById(R.id.player_systime);
        mBattery = findViewById(R.id.player_battery);

        mBookmarkAdd = findViewById(R.id.player_bookmark);
        mBookmarkAdd.setOnClickListener(mBookmarkAddListener);
        mBookmarkList = findViewById(R.id.player_bookmark_list);
        mBookmarkList.setOnClickListener(mBookmarkListListener);

        mPlayerError = findViewById(R.id.player_error);
        mPlayerError.setOnClickListener(mPlayerErrorListener);
        // 네트워크 연결 애러 표시
        if (Lib.isNetworkAvailable(getApplicationContext())) {
            mPlayerError.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.player_error);
            mTitle.setLayoutParams(params);

        } else {
            mPlayerError.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
            mTitle.setLayoutParams(params);
        }
        // The notice setting overrides the network check above, hiding the button even when
        // online.
        boolean errorShow = ConfigurationManager.getErrorNoticeOn(getApplicationContext());
        // 에러 표시 금지.
        if (!errorShow) {
            mPlayerError.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
            mTitle.setLayoutParams(params);
        }
        mPopupPlayer = findViewById(R.id.player_popup);
        mPopupPlayer.setOnClickListener(mPopupPlayerStartListener);

        mMore = findViewById(R.id.player_menu);

        m10before = findViewById(R.id.player_10_before);
        m10before.setOnClickListener(mFastRewindListener);

        mPlayPause = findViewById(R.id.player_play);
        mPlayPause.setOnClickListener(mPlayPauseListener);

        m10next = findViewById(R.id.player_10_next);
        m10next.setOnClickListener(mFastForwardListener);

        mTime = findViewById(R.id.player_time);
        mTime.setOnClickListener(mRemainingTimeListener);

        mSeekBar = findViewById(R.id.player_seek_bar);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);

        mLength = (StrokeTextView) findViewById(R.id.player_length);
        mLength.setOnClickListener(mRemainingTimeListener);

        mResize = findViewById(R.id.player_resize);
        mResize.setOnClickListener(mRatioListener);

        mRepeat = findViewById(R.id.player_repeat);
        mRepeat.setOnClickListener(mRepeatListener);

        mRate = findViewById(R.id.player_rate);
        mRate.setOnClickListener(mRateListener);


        // 팝업 영역 설정.
        int popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);
        // The width comes from dimens, and the height wraps the menu content.
        mPwMoreMenu = new PopupWindow(popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View moreLayout = layoutInflater.inflate(R.layout.layout_more_menu, null);

        final View layoutDecoder = moreLayout.findViewById(R.id.layout_decoder);
        TextView tvDecoder = (TextView) moreLayout.findViewById(R.id.tv_decoder_option);
        // The decoder label is indexed by the stored decoder mode.
        tvDecoder.setText(IMGApplication.decoderModeName[ConfigurationManager.getDecoderMode(getApplicationContext())]);
        layoutDecoder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDecoderSetting();
                // 메뉴 숨김.
                MediaPlayer2Activity.this.hideOverlay();
            }
        });

        final View layoutSkip = moreLayout.findViewById(R.id.layout_skip_setting);
        mTvSkipTime = (TextView) moreLayout.findViewById(R.id.tv_skip_setting);
        mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + getResources().getString(R.string.seconds));
        layoutSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSkipSetting();
                // 메뉴 숨김.
                MediaPlayer2Activity.this.hideOverlay();
            }
        });

        final View layoutOrientation = moreLayout.findViewById(R.id.layout_orientation);
        tvPlayerOrientation = (TextView) moreLayout.findViewById(R.id.tv_orientation);
        tvPlayerOrientation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getApplicationContext())]);
        layoutOrientation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogOrientation();
                // 메뉴 숨김.
                MediaPlayer2Activity.this.hideOverlay();
            }
        });

        final View layoutWindowPlayer = moreLayout.findViewById(R.id.layout_window_player);
        // The window-player switch exists only from API 24. Earlier versions hide the whole row.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            Switch swSimpleMode = (Switch) moreLayout.findViewById(R.id.sw_simple_mode);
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

        mPwMoreMenu.setContentView(moreLayout);
        mMore.setOnClickListener(mMoreMenuListener);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm); // Get full screen size
        mSeekBar.setCorrectionOffset(dm);

        // Applies the saved rotation choice before playback starts.
        setRotation(ConfigurationManager.getRotation(getApplicationContext()));

        // BookMark setting.
        // View setting.
        mBookmarkSimpleList = new BookmarkSimpleList();
        mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
        mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
        mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);
        int bookmarkPopupWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int bookmarkPopupHeight = getResources().getDimensionPixelSize(R.dimen.popup_height);
        // The bookmark popup has a fixed width and height from dimens and is centred on screen
        // when shown.
        mPwBookmark = new PopupWindow(bookmarkPopupWidth, bookmarkPopupHeight);
        LayoutInflater bookmarkMoreLayoutInflater = LayoutInflater.from(getApplicationContext());
        View bookmarkMoreLayout = bookmarkMoreLayoutInflater.inflate(R.layout.popup_bookmark, null);
        mBookmarkClose = bookmarkMoreLayout.findViewById(R.id.bookmark_close);
        mBookmarkClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowBookmarkPopup();
            }
        });

        mListViewBookmark = (ListView) bookmarkMoreLayout.findViewById(R.id.list_bookmark);
        mListViewBookmark.setAdapter(mBookmarkAdapter);
        mPwBookmark.setContentView(bookmarkMoreLayout);

        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mRateMinus = findViewById(R.id.rate_minus);
        mRateMinus.setOnClickListener(mRateControlListener);

        mRatePlus = findViewById(R.id.rate_plus);
        mRatePlus.setOnClickListener(mRateControlListener);

        // From Jelly Bean the battery and clock views are hidden and the title anchors right of
        // the close button. Older versions register the battery receiver and request full screen.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBattery.setVisibility(View.GONE);
            mSysTime.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
            mTitle.setLayoutParams(params);
        } else {
            // Battery level.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction("kr.ixtevio.lib.zoneplayer.SleepIntent");
            registerReceiver(mBatteryReceiver, filter);

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );

        }

        // The rate ceiling rises to 4.0 only when the setting allows it. Otherwise it stays at
        // 3.0.
        if (ConfigurationManager.getAllowRate4x(getApplicationContext()))
            mCurrentRateMax = 4.0f;

        mSeekTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
    }

    private void initAnimation() {

        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);

    }

    /**
     * Returns zoom and pan to their defaults. hideZoomMode runs before isViewScale is cleared,
     * because it only animates while the flag is still true.
     */
    private void initSurfaceScale() {
        resizeScale = 1.0f;
        mSurfaceView.setTranslationX(0);
        mSurfaceView.setTranslationY(0);
        oldDist = 0;
        newDist = 0;
        resizeWidth = 0;
        resizeHeight = 0;

        hideZoomMode();

        isViewScale = false;
    }

    /**
     * Resets playback and progress state for a new run. It also zeroes the saved pause position,
     * so a later resume cannot pick up an old one.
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
     * Uses the shared data when it exists. Otherwise a content URI counts as local, and anything
     * else is checked by the intent parser.
     */
    private boolean isLocalData() {
        if (data != null) return StringUtil.equals(data.isLocalPlay, "1");

        Intent intent = getIntent();
        if (StringUtil.equals(intent.getScheme(), ContentResolver.SCHEME_CONTENT)) return true;

        IntentDataParser idp = new IntentDataParser(getApplicationContext(), intent);
        return idp.parseLocalVodUrl();
    }

    private void finishActivity() {
        // Set first, so the timer tasks stop their work before the activity goes away.
        mFinished = true;
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        finish();
    }

    private void completeDestroy() {

        // Runs from onDestroy. The subtitle-cache check below needs data, so it must come before
        // data is cleared.
        initVariables();
        stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopRequestPlayer();
        stopMediaRouterCallback();

        restoreHardwareSettings();

        // Uses the same version test as initView, so the battery receiver is unregistered only
        // where it was registered.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            unregisterReceiver(mBatteryReceiver);
        }

        changeAudioFocus(false);
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        MediaButtonIntentReceiver.setHeadsetEventListener(null);

        if (mAudioManager != null)
            mAudioManager = null;

        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();

        if (mPwSubtitles != null && mPwSubtitles.isShowing()) {
            mPwSubtitles.dismiss();
            mPwSubtitles = null;
        }

        // Only a streamed session's cache is deleted. Local subtitles stay on disk.
        if (mSubtitlesFileMgr != null && mExistSubtitles) {
            // 로컬 재생이 아닌 경우에만 자막 캐시 삭제.
            if (data != null && !StringUtil.equals(data.isLocalPlay, "1")) {
                mSubtitlesFileMgr.deleteCacheFile();
            }
        }

        // With the static data cleared, the next instance must receive new data or parse its
        // intent.
        data = null;
        mStudyTimePeriod = 0;
        if (player != null) {
            player.stop();
            player.release();

            player = null;
        }
    }

    private void loadInitializer() {
        // Showing the surface after onPause hid it triggers surfaceCreated.
        mSurfaceView.setVisibility(View.VISIBLE);

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mPreparedListener);
            player.setOnErrorListener(mErrorListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
            player.setOnCompletionListener(mCompletionListener);
        }

        // A fresh start checks the network and registers the receivers. A resume after onPause
        // skips both and always proceeds.
        if (!mPaused) {
            // Playing is allowed on Wi-Fi, when Wi-Fi-only is off, or for local content. For
            // example, mobile data with Wi-Fi-only on and a streamed URL shows the warning dialog.
            mNetworkAllowed = Lib.isWifi(this) || !ConfigurationManager.getWiFiOnly(getApplicationContext()) || isLocalData();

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
            new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dialogNetworkWarning();
        }

        // The allowance is cleared once it has been checked.
        mNetworkAllowed = false;
        // Allows one final report for this run.
        mLastLMSSend = false;

        // get preference

        mTouchOffset = ConfigurationManager.getTouchOffset(getApplicationContext());
        // The setting is in seconds. For example, 5 gives 5000 ms.
        mOverlayTimeout = ConfigurationManager.getOverlayTimeout(getApplicationContext()) * 1000;


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCurrentBrightness = ConfigurationManager.getPlayBrightness(getApplicationContext());

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // A stored brightness of 0 means none was saved, so the window keeps its current value.
        layoutParams.screenBrightness = mCurrentBrightness == 0 ? layoutParams.screenBrightness : mCurrentBrightness;

        getWindow().setAttributes(layoutParams);
    }

    /**
     * Parses the launch intent. Parser failures come back through onParseFail or onParseMessage,
     * because this activity is passed as the listener.
     */
    private ZonePlayerData initData() {
        Intent intent = getIntent();
        IntentDataParser idp = new IntentDataParser(getApplicationContext(), intent, this);
        return idp.parseZonePlayerData();
    }

    /**
     * Used by unlockScreen, with the configured timeout. Nothing is shown while paused.
     */
    private void showOverlay() {
        if (mPaused) return;

        showOverlay(mOverlayTimeout);
    }

    private void doSeekTouch(float coef, float gesturesize, boolean seek) {
        // Returns unless the drag is mostly horizontal, with coef at most 0.5, and at least 1 cm
        // long.
        if (coef > 0.5 || Math.abs(gesturesize) < 1) return;

        // touch action: 0 = none, 3 = seek
        if (mTouchAction != 0 && mTouchAction != 3) return;
        mTouchAction = 3;

        if (!mShowing) showOverlay(mOverlayTimeout);

        // The jump grows with the fourth power of the gesture size. For example, 4 cm gives 600000
        // times (4/8)^4 plus 3000, which is 40500 ms, and 8 cm gives 603000 ms; the sign follows
        // the drag direction.
        long length = player.getDuration();
        long time = player.getCurrentPosition();

        // Size of the jump grows with the fourth power of the gesture size
        int jump = (int) (Math.signum(gesturesize) * ((600000 * Math.pow((gesturesize / 8), 4)) + 3000));

        // Adjust the jump
        if ((jump > 0) && ((time + jump) > length))
            jump = (int) (length - time);
        // Keeps the target within 0 to length. For example, a jump of -40500 at 4000 ms becomes
        // -4000.
        if ((jump < 0) && ((time + jump) < 0))
            jump = (int) -time;

        //Jump !
        if (seek && length > 0) {

            // On release, a target past mMaxTime is clamped to it when max-time tracking is on.
            long checkTime = jump + time;
            if (mUseMaxTime && (checkTime > mMaxTime)) {

                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo((int) checkTime);
            }
        }

        // Show the jump's size
        if (length > 0)
            showInfo(String.format("%s%s (%s)",
                    (jump >= 0 ? "+" : ""),
                    Lib.millisToString(jump),
                    Lib.millisToString(jump + time)), 1000);
        else
            showInfo(R.string.un_seek_able_stream, 1000);
    }


    private void doVolumeTouch(float y_changed) {
        // touch action: 0 = none, 1 = volume
        if (mTouchAction != 0 && mTouchAction != 1)
            return;
        // Upward drags, with negative y, raise the volume in proportion to the part of the screen
        // covered. For example, y of -500 over range 1000, offset 1 and maximum 15 gives
        // -(int)(-7.5), which is 7 steps.
        int delta = -(int) ((y_changed * mTouchOffset / mSurfaceYDisplayRange) * mAudioMax);
        // mVol is the volume read at touch down, so dragging back reduces the change instead of
        // adding to it.
        int vol = (int) Math.min(Math.max(mVol + delta, 0), mAudioMax);
        if (delta != 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            mTouchAction = 1;
            showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(vol), 1000);
        }
    }

    private void doBrightnessTouch(float y_changed) {
        // touch action: 0 = none, 2 = brightness
        if (mTouchAction != 0 && mTouchAction != 2)
            return;
        if (mIsFirstBrightnessGesture) initBrightnessTouch();
        mTouchAction = 2;

        // A full-range drag changes brightness by 0.07 times the offset. The delta is added to the
        // current window value on every move.
        float delta = (y_changed * mTouchOffset / mSurfaceYDisplayRange) * 0.07f;
        delta = -delta;

        // Estimate and adjust Brightness
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clamped to 0.01 to 1, so this path cannot set the window fully dark.
        lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1);
        mCurrentBrightness = lp.screenBrightness;
        // Set Brightness
        getWindow().setAttributes(lp);

        // Show brightness
        showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15), 1000);
    }

    private void doPanTouch(MotionEvent event) {
        // Here mTouchX and mTouchY hold the finger's offset inside the surface, so the surface's
        // top-left corner follows the finger.
        float x = event.getRawX() - mTouchX;
        float y = event.getRawY() - mTouchY;
        SurfaceView v = mSurfaceView;
        v.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        v.setX(x);
        v.setY(y);
        v.invalidate();
    }

    private void initBrightnessTouch() {
        float brightnesstemp = 0.01f;
        try {
            // Initialize the layoutParams screen brightness
            int result = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            brightnesstemp = result / 255f;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightnesstemp;
        getWindow().setAttributes(lp);
        mIsFirstBrightnessGesture = false;
    }

    private void monitorRepeatEnd() {

        // message 10: repeat monitor
        mMediaPlayerHandler.removeMessages(10);
        // Once the position passes the end mark, playback jumps back to the start mark. For
        // example, with start 30000 and end 45000, a check that sees 46000 loops.
        if (player != null && mRepeatMode && player.getCurrentPosition() > mRepeatEnd) {
            seekTo((int) (mRepeatStart));
        }
    }

    private void setRepeatSection() {

        // The seek bar tracks the marking steps and returns a code. Each code below sets the
        // matching fields and button image.
        int currentPosition = player.getCurrentPosition();
        if (mSeekBar != null) {
            int result = mSeekBar.setRepeatSection(currentPosition);
            switch (result) {
                // Code 1001 clears the section.
                case 1001:
                    mRepeatMode = false;
                    mRepeatStart = mRepeatEnd = -1;
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_0);
                    break;
                case 1002:
                    mRepeatStart = currentPosition;
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_1);
                    break;
                // Code 1003 completes the section: the end is the current position, playback
                // returns to the start, and the one-second check loop begins.
                case 1003:
                    mRepeatMode = true;
                    mRepeatEnd = currentPosition;
                    seekTo((int) (mRepeatStart));

                    mMediaPlayerHandler.sendEmptyMessage(10);
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_2);
                    break;
                // Codes -2 and -1 reject the mark with a toast and leave the fields unchanged.
                case -2:
                    toast(getResources().getString(R.string.toast_invalid_repeat));

                    break;
                case -1:
                    toast(getResources().getString(R.string.toast_too_short_repeat));

                    break;
            }
        }
    }

    private void changeAudioFocus(boolean acquire) {
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {

                }
            };
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (acquire) {
                am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            } else {
                am.abandonAudioFocus(mAudioFocusListener);
            }
        }
    }

    private void scheduleSubtitleListener() {

        // message 13: subtitle listener
        if (mExistSubtitles) {
            mSubtitlesView.setVisibility(View.VISIBLE);
            // Removing first keeps a single message 13 chain, because each run of 13 posts the
            // next one.
            mMediaPlayerHandler.removeMessages(13);
            mMediaPlayerHandler.sendEmptyMessageDelayed(13, 0);
        }
    }

    private void cancelScheduleSubtitle() {

        if (mExistSubtitles)
            mMediaPlayerHandler.removeMessages(13);
    }

    private void cancelSchedulePlayAlert() {

        // message 14: max time listener
        if (mUseMaxTime)
            mMediaPlayerHandler.removeMessages(14);
    }

    private void showInfo(String text, int timeout) {

        // Blank text shows nothing and leaves any pending fade in place.
        if (StringUtil.isBlank(text)) {
            return;
        }
        // message 4: fade info
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, timeout);
    }

    private void showInfo(int textid, int timeout) {

        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textid);
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, timeout);
    }

    /**
     * No fade is scheduled here, so the text stays until hideInfo or another showInfo call.
     */
    private void showInfo(String text) {

        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        mMediaPlayerHandler.removeMessages(4);
    }

    private void hideInfo(int timeout) {
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, timeout);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    private void fadeOutInfo() {

        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(mFadeOut);
            mInfo.setVisibility(View.INVISIBLE);
        }
    }

    private void showZoomMode() {

        // Animates in only on the first pinch move, while isViewScale is still false.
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

    /**
     * Scales the surface with a two-finger pinch.
     */
    private void doResizeScale(MotionEvent event) {

        if (event.getPointerCount() == 2) {

            float diffDist = (float) Math.sqrt(Math.pow((event.getX(0) - event.getX(1)), 2) +
                    Math.pow((event.getY(0) - event.getY(1)), 2));

            newDist = diffDist;

            // The first move after a reset only records oldDist, because oldDist starts at 0.
            if (newDist > 0 && oldDist > 0) {

                if (newDist > oldDist) {

                    if (resizeScale < 2f) {
                        // Each spreading move adds 0.08 divided by density. At density 2 that is
                        // 0.04, so 1.00 becomes 1.04 and shows 104%.
                        resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
                        // Past 2.0 the label reads 200% without resizing. Because resizeScale then
                        // exceeds 2, further spreading has no effect.
                        if (resizeScale > 2f) {
                            showInfo("200%", 1000);
                            mZoomText.setText("200%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100) + "%");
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
                            showInfo((int) (resizeScale * 100) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100) + "%");
                        }
                        isViewScale = true;
                    }
                }
            }

            oldDist = newDist;
        }
    }

    private void showOverlay(int timeout) {

        // Nothing is shown while paused.
        if (mPaused) {
            return;
        }

        // message 2: cancel hiding the control panel
        mMediaPlayerHandler.sendEmptyMessage(2);
        if (!mShowing) {

            mShowing = true;
            // In locked mode only the background and lock layer appear.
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
        // message 1: control panel countdown
        Message msg = mMediaPlayerHandler.obtainMessage(1);
        // A timeout of 0 leaves any pending hide in place. Otherwise the hide is rescheduled from
        // now, so each interaction restarts the countdown.
        if (timeout != 0) {

            mMediaPlayerHandler.removeMessages(1);
            mMediaPlayerHandler.sendMessageDelayed(msg, timeout);
        }
    }

    private void hideOverlay() {

        if (mShowing) {

            // Stops the progress tick that message 2 keeps reposting.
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

            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }
    }

    private void dimStatusBarEx(boolean dim) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || Lib.hasNavBar()) {

            if (dim)
                hideSystemUI();
            else
                showSystemUI();
        }

    }

    private void hideSystemUI() {

        int uiOptions = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        // Sticky immersive mode, from KitKat, lets system bars appear briefly on a swipe and then
        // hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(uiOptions);
        }
    }

    private void showSystemUI() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    private boolean canShowProgress() {

        return player != null && !mDragging && mShowing && player.isPlaying();
    }

    private void updateOverlayPausePlay() {

        if (player == null)
            return;
        if (mLocked)
            return;

        mAsyncTaskHandler.post(new Runnable() {

            @Override
            public void run() {

                mPlayPause.setImageResource(player.isPlaying()
                        ? R.drawable.avd_morph_pause_play
                        : R.drawable.avd_morph_play_pause);
            }
        });
    }

    private int setOverlayProgress() {

        // Returns 0 without touching the bar while paused or waiting for a seek to complete.
        if (player == null || mPaused)
            return 0;
        if (mBuffering)
            return 0;

        mCurrentPosition = (int) player.getCurrentPosition();

        int length = (int) player.getDuration();
        // The maximum and the progress are both in milliseconds.
        mSeekBar.setMax(length);
        mSeekBar.setProgress(mCurrentPosition);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            mSysTime.setText(DateFormat.getTimeFormat(this).format(new Date(System.currentTimeMillis())));
        if (mCurrentPosition >= 0)
            mTime.setText(Lib.millisToString(mCurrentPosition));
        if (length >= 0)
            mLength.setText(mDisplayRemainingTime && length > 0
                    ? "- " + Lib.millisToString(length - mCurrentPosition)
                    : Lib.millisToString(length));
        return mCurrentPosition;
    }

    private void lockScreen() {

        showInfo(R.string.locked, 1000);

        mLock.setImageResource(R.drawable.avd_morph_lock_open_close);
        Animatable animatable = (Animatable) mLock.getDrawable();
        animatable.start();
        // These parts are hidden here because hideOverlay skips them once mLocked is true.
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

    private void unlockScreen() {

        showInfo(R.string.unlocked, 1000);

        mLock.setImageResource(R.drawable.avd_morph_lock_close_open);
        Animatable animatable = (Animatable) mLock.getDrawable();
        animatable.start();

        // Clearing mShowing makes showOverlay run its full show branch.
        mShowing = false;
        showOverlay();
    }

    private void lockScreenOrientation() {

        // Lock surface view's auto rotation
        int currentOrientation = getResources().getConfiguration().orientation;

        // API 18 adds SCREEN_ORIENTATION_LOCKED. Earlier versions pin the sensor variant of the
        // current orientation.
        if (android.os.Build.VERSION.SDK_INT >= 18) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {

            switch (currentOrientation) {

                case Configuration.ORIENTATION_PORTRAIT:

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        }
    }

    private void unlockScreenOrientation() {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void preparePlayBack(String id, String position_sec) {

        // position_sec is in whole seconds. For example, "90" seeks to 90000 ms, while blank or
        // non-numeric text starts at 0.
        long seekPosMilli = 0;
        try {
            seekPosMilli = Long.parseLong(position_sec);
        } catch (NumberFormatException e) {
            // 값이 없거나, num이 아닌 경우
        }
        if (seekPosMilli > 0) {

            mPlaySeek = true;
            mPlaySeekPosition = seekPosMilli * 1000;
        } else {

            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }
        setPlayReady(id);
    }

    /**
     * Takes milliseconds directly, as saved by onPause.
     */
    private void preparePlayBack(String id, long seekAt) {

        if (seekAt > 0) {

            mPlaySeek = true;
            mPlaySeekPosition = seekAt;
        } else {

            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }

        setPlayReady(id);
    }

    private void startPlayBack() {

        mPlaying = true;
        mPaused = false;
        if (player != null) {
            player.start();
        }
    }

    private void seekTo(long to) {
        // Shows the spinner when seek loading is on. Message 9 hides it again.
        if (ConfigurationManager.getIsSeekLoading(getApplicationContext())) {
            startLoadingAnimation();
        }

        if (player != null) {
            // Keep a seek near the end 10 seconds before it
            if (to > player.getDuration() - 10000L && !mReturnToPopup) {
                // Targets within the last 10 seconds are pulled back by 10 seconds. For example,
                // with duration 600000 a target of 595000 becomes 585000.
                to -= 10000L;
            }

            // mBuffering freezes setOverlayProgress until message 9 reports completion, and the
            // popup exemption is used up by this seek.
            mBuffering = true;
            mReturnToPopup = false;
            player.seekTo((int) to);
        }
    }

	/**
	 * Runs on the Timer thread every three seconds and checks whether any of a fixed list of
	 * screen-sharing packages is running. UI work is posted to the main thread.
	 */
	private class DetectCaptureTask extends TimerTask {
        // 화면 공유/원격 제어 앱 패키지
        private final String[] detectProcess = {
            "com.rsupport"
            ,"com.ahranta.android.scrd.m"
            ,"com.samsung.smartviewad"
            ,"com.samsung.smartview"
        };

		@Override
		public void run() {
			if(isViewCaptureAlert){//다이얼로그가 떠있으면 타이머 끝냄
                stopDetectCaptureTimer();
                return;
            }

            // Each running match posts a pause and a dialog. The isViewCaptureAlert flag keeps
            // later posts from opening more dialogs.
            for (String aDetectProcess : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), aDetectProcess)) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pausePlay();    // 화면 캡처 가능성이 여전히 존재하기 때문에 재생을 멈춘다.
                            dialogCaptureDetect();  // 화면 캡처 안내에 대한 다이얼로그를 출력한다.
                        }
                    });
                }
            }
		}
	}

	/**
	 * render surface resize
	 */
	private void changeSurfaceSize() {
		// Uses the decor view size, which is 0 before the first layout. The zero check below
		// covers that case.
		int screenWidth = getWindow().getDecorView().getWidth();
		int screenHeight = getWindow().getDecorView().getHeight();
		boolean orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// account for orientation
		if ((screenWidth > screenHeight && orientation) || (screenWidth < screenHeight && !orientation)) {
			// Swaps so that width and height match the reported orientation.
			int swap = screenWidth;
			screenWidth = screenHeight;
			screenHeight = swap;
		}
		if (screenWidth * screenHeight == 0) {
			Lib.log("Invalid surface size");
			return;
		}
		// A zero video size means no size event has arrived yet. Message 3 retries when one does.
		if (mVideoWidth * mVideoHeight == 0) {
			Lib.log("Invalid surface size");
			return;
		}
		double dw, dh;
		double ar, vw, vh;
		vw = mVideoWidth;
		vh = mVideoHeight;
		ar = vw / vh;
		dw = (double) screenWidth;
		dh = (double) screenHeight;
		switch (mCurrentSize) {
			// For example, on a 1920x1080 screen with a 640x480 video (ar 1.333), 1.778 is not
			// below 1.333, so dw = 1080 * 1.333 = 1440 and dh stays 1080.
			case 0: // best fit
				// 가로 세로 길이 중에 긴 변 기준.
				if (dw / dh < ar) {
					dh = dw / ar;
				} else {
					dw = dh * ar;
				}
				break;
			case 1: // fit horizontal
				// Fitting the width can exceed the screen height. For example, a 4:3 video on a
				// 1920-wide screen becomes 1440 tall.
				dh = dw / ar;
				break;
			case 2: // fit vertical
				dw = dh * ar;
				break;
			case 4: // 16:9
				ar = 16.0 / 9.0;
				// 가로 세로 길이 중에 긴 변 기준.
				if (dw / dh < ar) {
					dh = dw / ar;
				} else {
					dw = dh * ar;
				}
				break;
			case 5: // 4:3
				ar = 4.0 / 3.0;
				// 가로 세로 길이 중에 긴 변 기준.
				if (dw / dh < ar) {
					dh = dw / ar;
				} else {
					dw = dh * ar;
				}
				break;
			// Original size uses the video's pixels, regardless of the screen size.
			case 6: // original
				dh = vh;
				dw = vw;
				break;
			// SURFACE_FILL (3) lands here and keeps the full screen size, stretching the picture.
			default:
				// 화면 크기 그대로 사용
				break;
		}
		SurfaceView surface = mSurfaceView;
		SurfaceHolder holder = mSurfaceHolder;
		FrameLayout frame = mSurfaceFrame;
		// 현재 화면 사이즈를 미리 설정해 준다
		resizeWidth = dw;
		// These base sizes are what pinch zoom scales from.
		resizeHeight = dh;
		// 원본 사이즈를 홀더에 세팅
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		// 현재 화면 사이즈를 층 크기 지정 후, 레이아웃에서 프레임 레이아웃 재 배치만 해주면, 해당 사이즈 만큼으로 레이아웃이 변경됨
		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		lp.width = (int) Math.ceil(dw);
		lp.height = (int) Math.ceil(dh);
		surface.setLayoutParams(lp);
		// 프레임도 변경해 줌
		lp = frame.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		frame.setLayoutParams(lp);
		surface.invalidate();
		frame.invalidate();
	}
	private void changeSurfaceScale() {
		// Scales from the last fitted size, not the current one, so repeated pinches do not
		// compound. For example, 1440x1080 at 1.04 becomes 1498x1124 after rounding up.
		double dw = resizeWidth * resizeScale;
		double dh = resizeHeight * resizeScale;
		SurfaceView surface = mSurfaceView;
		SurfaceHolder holder = surface.getHolder();
		FrameLayout frame = mSurfaceFrame;
		// 원본 사이즈를 홀더에 세팅
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		// 현재 화면 사이즈를 층 크기 지정 후, 레이아웃에서 프레임 레이아웃 재 배치만 해주면, 해당 사이즈 만큼으로 레이아웃이 변경됨
		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		lp.width = (int) Math.ceil(dw);
		lp.height = (int) Math.ceil(dh);
		surface.setLayoutParams(lp);
		// 프레임도 변경해 줌
		lp = frame.getLayoutParams();
		// The frame fills its parent so the enlarged surface can be laid out and panned.
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		frame.setLayoutParams(lp);
		surface.invalidate();
		frame.invalidate();
	}
	/**
	 * start loading progress bar
	 */
	private void startLoadingAnimation() {
		if(mLoading != null)
			mLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * stop loading progress bar
	 */
	private void stopLoadingAnimation() {
		if(mLoading != null)
			mLoading.setVisibility(View.INVISIBLE);
	}

    /**
     * set media player playback speed
     *
     * Valid rates run from 0.5 to mCurrentRateMax inclusive; a step that lands outside is undone,
     * so mCurrentPlayRate stays in range. The check uses the formatted value, not the raw float
     * sum.
     * @param isPlus true면 0.1 증가, false면 0.1 감소
     */
    private void setRateDelta(boolean isPlus)
	{
        // 배속
        if (isPlus) {
            mCurrentPlayRate += 0.1f;
        }
		else {
            mCurrentPlayRate -= 0.1f;
        }
        // For example, 1.0 plus 0.1 is parsed back as 1.1 and applied. At 3.0 with a 3.0 ceiling,
        // 3.1 fails the check and the step is undone.
        float rate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));
        if (0.5f <= rate && mCurrentRateMax >= rate) {
			try {
				// If the player rejects the speed, the toast reports failure, while
				// mCurrentPlayRate keeps the stepped value.
				setPlaybackParams(rate);
				mRate.setText(String.format("%s", rate));
			}
			catch (Exception e) {
				e.printStackTrace();
				toast(getString(R.string.toast_speed_fail));
			}
        }
        else if (isPlus)  {
            mCurrentPlayRate -= 0.1f;//최대 배속을 넘어가면 원복 시킨다.
        }
        else {
            mCurrentPlayRate += 0.1f;//최소 배속을 넘어가면 원복 시킨다.
        }
    }

    /**
     * reset media player playback speed
     */
    private void resetRate()
    {
		// 1   배속
		try {
			mCurrentPlayRate = 1.0f;
			setPlaybackParams(1.0f);
			mRate.setText("1.0");
		}
		catch (Exception e) {
			e.printStackTrace();
			toast(getString(R.string.toast_speed_fail));
		}
    }

	private void mediaRouterAddCallback( boolean add ) {
		// Route callbacks are only used from API 17.
		if( Build.VERSION.SDK_INT < 17 ) return;
		if( mMediaRouter != null ) {
			if( add ) {
				mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
			} else {
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
		}
	}

	private void startNetworkStateReceiver() {
		if (netStateReceiver != null) {
			return;
		}

		// 설정이 와이파이에서만 재생가능일때, 핸드폰 네트워크일 때는 listener를 등록하지 않는다.
		if( !ConfigurationManager.getWiFiOnly(getApplicationContext()) ) {
			return;
		}

		// Listens for connectivity and Wi-Fi state actions. The receiver acts only on the
		// connectivity action.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.RSSI_CHANGED");
		netStateReceiver = new NetworkStateReceiver();
		registerReceiver(netStateReceiver, filter);
	}

	private void stopNetworkStateReceiver() {
		// Uses the same condition as the start method.
		if( !ConfigurationManager.getWiFiOnly(getApplicationContext()) ) {
			return;
		}

		if (netStateReceiver != null) {
			unregisterReceiver(netStateReceiver);
			netStateReceiver = null;
		}
	}

	private void startHDMIReceiver() {
		if (hdmiReceiver != null) {
			return;
		}

		// Registered only when external display output is not allowed.
		if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.HDMI_PLUGGED");
			filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
			hdmiReceiver = new HDMIPluggedReceiver();
			registerReceiver(hdmiReceiver, filter);
		}
	}

	private void stopHDMIReceiver() {
		if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
			if (hdmiReceiver != null) {
				unregisterReceiver(hdmiReceiver);
				hdmiReceiver = null;
			}
		}
	}

    private void startRequestPlayer() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent.action.kr.ixtevio.lib.zoneplayer.RequestPlayer");
        mRequestPlayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 요청한 재생기로 종료
                Lib.toaster(getApplicationContext(), R.string.toast_request_player_end);
                finishActivity();
            }
        };

        registerReceiver(mRequestPlayerReceiver, filter);
    }

    private void stopRequestPlayer() {
        if (mRequestPlayerReceiver != null) {
            unregisterReceiver(mRequestPlayerReceiver);
        }
    }

	private void startMediaRouterCallback( ) {
		if( Build.VERSION.SDK_INT < 17 ) return;
		if( mMediaRouter != null && mMediaRouterCallback != null ) return;

		if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
			mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
			// Checks the selected video route once at start. A presentation display already in use
			// stops playback and shows the dialog.
			final MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
			if (route.getPresentationDisplay() != null) {
				if (player != null && player.isPlaying()) {
					player.stop();
				}
				dialogMiracastDetect();
			}

			// Set up a callback to respond to changes in the selected route.
			mMediaRouterCallback = new MediaRouter.SimpleCallback() {
				@Override
				public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
					if (info.getPresentationDisplay() != null) {
						if (player != null && player.isPlaying()) {
							player.stop();
						}
						dialogMiracastDetect();
					}
				}
			};
			mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
		}
	}

	private void stopMediaRouterCallback( ) {
		if( Build.VERSION.SDK_INT < 17 ) return;
		if( mMediaRouter != null && mMediaRouterCallback != null ) return;

		if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
			if (mMediaRouter != null) {
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
		}
	}

	private void getHardwareSettings() {
		// Remembers the music volume on a fresh start, so completeDestroy can restore it.
		if(ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
			restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
	}

	private void restoreHardwareSettings() {
		if(ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
			if(mAudioManager != null) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
			}
		}
	}

	private String makeBookmarkList() {
		// Joins start times, in seconds, with commas and skips null or blank entries. For example,
		// 10, blank and 75 give "10,75".
		StringBuilder sb = new StringBuilder();
		for (BookmarkData bookmarkData : data.arrayListBookmark) {
			if (bookmarkData == null || !StringUtil.isNotBlank(bookmarkData.startTime)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			try {
				sb.append(bookmarkData.startTime);
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	private String makeDRMURL(ZonePlayerData data) {
		String url = null;
		// Returns null unless data, userId and drmAuthUrl are all present.
		if (data != null &&
				StringUtil.isNotBlank(data.userId) &&
				StringUtil.isNotBlank(data.drmAuthUrl)) {
			String separator = "?";
			if (data.drmAuthUrl.contains("?")) {
				separator = "&";
			}
			String userId = data.userId;
			String drmAuthId = "";
			String extInfo = "";
			if (StringUtil.isNotBlank(data.drmAuthId)) {
				try {
					// The DRM id and extra info are form-encoded as UTF-8, while userId goes
					// through Uri.encode.
					drmAuthId = URLEncoder.encode(data.drmAuthId, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					drmAuthId = data.drmAuthId;
				}
			}
			if (StringUtil.isNotBlank(data.extInfo)) {
				try {
					extInfo = URLEncoder.encode(data.extInfo, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					extInfo = data.extInfo;
				}
			}
			// The query joins to drmAuthUrl with "&" if that URL already has "?". MODE is DRM for
			// local playback and STREAMING otherwise.
			url =
					data.drmAuthUrl + separator +
							"userid" + "=" + Uri.encode(userId) +
							"&" +
							"drmauthid" + "=" + drmAuthId +
							"&" +
							"extinfo" + "=" + extInfo +
							"&" +
							"deviceinfo" + "=" + Lib.getAndroidID(getApplicationContext()) +
							"&" +
							"status" + "=1&" +
							"MODE" + "=" + (StringUtil.equals(data.isLocalPlay, "1") ? "DRM" : "STREAMING");
		}
		return url;
	}

	private void parseAuthPlainResponse(final String response) {
		if (response != null && response.trim().equals("0")) {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					toast(getResources().getString(R.string.toast_fail_auth_user));
				}
			});
			finishActivity();
		}
	}

	private void parseAuthResponse(final JSONObject response) {
		if (response != null) {
			try {
				// A missing code counts as "1", so only an explicit "0" stops playback. The server
				// message is shown when present.
				String code = response.has("code") ? response.getString("code") : "1";
				final String message = response.has("message") ? response.getString("message") : getResources().getString(R.string.toast_fail_auth_user);
				if (StringUtil.equals(code, "0")) {
					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() { toast(message); }
					});
					finishActivity();
				}
			}
			catch (JSONException e) {
				Lib.log("auth response json fail: " + response.toString());
			}
		}
	}

	private void parseDRMPlainResponse(final String response) {
		if (response != null && response.trim().equals("0")) {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					dialogDRMError(null);
				}
			});
		}
	}

	private void parseDRMResponse(final JSONObject response) {
		if (response != null) {
			try {
				String code = response.has("code") ? response.getString("code") : null;
				String message = response.has("message") ?response.getString("message") : null;
				// Unlike the auth check, any code other than "1", including a missing code, stops
				// playback and shows the DRM dialog.
				if (!StringUtil.equals(code, "1")) {
					if (player != null && player.isPlaying()) {
						player.stop();
					}
					dialogDRMError(message);
				}
			}
			catch (JSONException e) {
				dialogDRMError(null);
			}
		}
	}

	private boolean parseLMSResponse(String response) {

		// 응답의 code가 "1"일 때만 성공으로 본다.
		if( StringUtil.isNotBlank( response ) ) {
			try {
				JSONObject result = new JSONObject(response);

				// A missing code or a body that is not JSON counts as failure.
				if (StringUtil.equals(result.has("code") ? result.getString("code") : null, "1")) {
					return true;
				}
			} catch (JSONException e) {
				// JSON이 아닌 응답은 실패로 처리
				return false;
			}
		}
		return false;
	}

	private void saveLMSInfoToLocalDB(long currentPosition, long totalTime, long currTime) {
		// Only downloaded content with a file id is written. The values are the position, study
		// time and furthest position, all in seconds.
		if (data != null &&
			data.isLocalPlay != null &&
			StringUtil.equals(data.isLocalPlay, "1") &&
			StringUtil.isNotBlank(data.fileId)) {
				if (mUseMaxTime) {
                    // mUseMaxTime가 true면 최대시간을 사용한다.
					cb.saveStudyProgress(data.fileId, Long.toString(currentPosition), Long.toString(totalTime), Long.toString(currTime));
				} else {
                    // mUseMaxTime가 false면 마지막 값은 저장하지 않는다.
					cb.saveStudyProgress(data.fileId, Long.toString(currentPosition), Long.toString(totalTime), null);
				}
		}
	}
    private void startDetectCaptureTimer(){
        if(!ConfigurationManager.getAllowCapture(getApplicationContext())){
            if(timerDetectCapture== null){
                timerDetectCapture = new Timer();
                // The first check runs after three seconds, then every three seconds.
                timerDetectCapture.schedule(new DetectCaptureTask(),3000,3000);
            }
        }
    }
    private void stopDetectCaptureTimer(){
        if(timerDetectCapture != null){
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

	/**
	 * Runs once a second on the Timer thread.
	 */
	private class TimesTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaying &&
					!mFinished &&
					!mPaused) mStudyTime += 1;

			// Read once into a local, so the null check and the position call use the same object.
			final MediaPlayer mp = player;
			if (mUseMaxTime &&
					!mFinished &&
					!mPaused && mp != null) {
				final int currentPosition = mp.getCurrentPosition();

				// mMaxTime only grows. For example, it stays at 120000 when the position is 90000
				// after a rewind.
				if (currentPosition > mMaxTime) {
					mMaxTime = currentPosition;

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
			// Five ticks add 1.0 second. rate-time later scales this by the playback rate.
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
			if (mPlayCompleteDialog) return;
			if (mFinished) return;
			
			String url = makeDRMURL(data);

			NetworkManager manager = new NetworkManager(getApplicationContext());
			// http manager
			String response = manager.httpGet(url);
			JSONObject json = null;
			
			// Blank responses are ignored. A body that is not JSON goes to the plain parser, which
			// only reacts to "0".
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
		// Runs only when the report period is at least 10 seconds. Otherwise played time is not
		// accumulated.
		if (mStudyTimePeriod > 9) {
			// Stopped first, so a second prepare restarts the 200 ms tick instead of adding
			// another one.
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
			if (mTimerRateStudyTime == null) {
				mTimerRateStudyTime = new Timer();
				// The first run and the period both equal mStudyTimePeriod. For example, 30
				// reports every 30000 ms.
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
		// An interval of 0 turns LMS reporting off.
		if (lmsInterVal == 0) return;
		
		stopLMSSend();
		
		timerLMS = new Timer();
		// enforce LMS transmission cycle minimum is set to 10 seconds
		if (lmsInterVal < 10) lmsInterVal = 10;
		
		// The handler passes the same value for both arguments. For example, "5" sends first after
		// 5 s and then every 10 s, because only the interval is raised to 10.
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
		
		// An interval of 0 means a single check after startTime seconds. Messages 5 and 6 pass 10,
		// so that check comes 10 s after playback starts.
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
		if (mLastLMSSend) return;
		if (data == null) return;
		
		// Set before the thread starts, so a second call right after cannot send again.
		mLastLMSSend = true;

		new Thread(new Runnable() {
            @Override
            public void run() {
            	// store the study results locally
                saveLMSInfoToLocalDB(current / 1000, mStudyTime, mMaxTime / 1000);

                // Checked again because completeDestroy can clear the static data before this
                // thread runs.
                if (data == null) {
                    return;
                }
                String resetMaxTime = "";
                // progress-time is in milliseconds here and empty when nothing was played.
                if ((mMaxTime > 0)) {
                    resetMaxTime = Long.toString(mMaxTime);
                }

                JSONObject jo = new JSONObject();
                try {
                    jo.put("course-id", data.courseID);
                    jo.put("lecture-id", data.lectureID);
                    // base-time and rate-time are minutes with one decimal, rounded up.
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

                // The counters reset after the report, so the next session counts from 0.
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
		// Stops the repeating checks, then sends an end notice built from the shared data fields.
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
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(DIALOG_FINISH_YES_NO, MediaPlayer2Activity.this);	
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogPlayContinue(String value) {
		if (isFinishing()) {
			return;
		}
		// The message shows the resume time as formatted text.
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
		dialog = PlayerDialog.getInstance(DIALOG_ERROR_FINISH, errorCode, MediaPlayer2Activity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogError(int errorCode, String msg) {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(DIALOG_ERROR_FINISH, errorCode, msg, MediaPlayer2Activity.this);	
		// Showing a dialog after the state is saved throws, and that case is caught here.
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
		dialog = PlayerDialog.getInstance(DIALOG_NETWORK_WARNING, MediaPlayer2Activity.this);	
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogNetworkChangeAlert() {
		if (isFinishing()) {
			return;
		}
		if (!mNetworkChangeAlert) {
			dialog = PlayerDialog.getInstance(DIALOG_NETWORK_CHANGE, MediaPlayer2Activity.this);	
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
			mNetworkChangeAlert = true;
		}
	}

	private void dialogMediaError() {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(DIALOG_MEDIA_ERROR, MediaPlayer2Activity.this);	
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}
	
	private void dialogMiracastDetect() {
		// Shown at most once per activity. The flag also stops messages 5 and 6 from starting
		// playback.
		if (isViewMiracastAlert) return;
		if (isFinishing()) {
			return;
		}
		pausePlay();
		
		try {
			dialog = PlayerDialog.getInstance(DIALOG_MIRACAST_DETECT, MediaPlayer2Activity.this);
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		isViewMiracastAlert = true;
	}
	
	private void dialogCaptureDetect() {
		if (isViewCaptureAlert) return;
		if (isFinishing()) {
			return;
		}
		pausePlay();
		
		dialog = PlayerDialog.getInstance(DIALOG_DETECT_CAPTURE, MediaPlayer2Activity.this);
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
		
		// DRM checks stop once this dialog appears.
		stopDRMSend();
	}

	// media playback completion dialog
	private void dialogEndReached() {
		if (isFinishing()) {
			return;
		}
		try {
			// The flag keeps completion from opening a second dialog.
			if (!mPlayCompleteDialog) {
				dialog = PlayerDialog.getInstance(DIALOG_END_REACHED, MediaPlayer2Activity.this);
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

		stopStudyTimer();

		// LMS send immediately
		if (player != null) {
			// The final report uses the position at completion.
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
		dialog = PlayerDialog.getInstance(DIALOG_UPDATE_YES_NO, MediaPlayer2Activity.this);	
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}
	
	private void dialogOverlayPermission() {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(DIALOG_OVERLAY_PERMISSION, MediaPlayer2Activity.this);	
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
		// 0 follows the sensor, 1 allows landscape either way up, and 2 allows portrait either way
		// up. Other values leave the orientation unchanged.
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
		// Rebuilt from scratch each time message 11 arrives.
		mBookmarkSimpleList.clear();

		if (bookmarkList.size() > 0) {
			for (BookmarkData item : bookmarkList) {
				try {
					// Duplicates are neither added nor drawn. Markers are drawn at start seconds
					// times 1000.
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
			// Also draws the furthest-position marker when max-time tracking is on.
			mSeekBar.setMaxTimeCur(mMaxTime);
		}
	}

	private void addBookmark() {
		// at most 20 bookmarks
		if (mBookmarkSimpleList.size() == 20) {
			// The list holds at most 20 bookmarks.
			toast(String.format(
					getResources().getString(R.string.toast_message_over_bookmark_max), 
					20));
			return;
		}
		
		long currentPlayPosition = player.getCurrentPosition();
		
		BookmarkData item = new BookmarkData();
		item.title = getResources().getString(R.string.bookmark);
		// Stored in whole seconds; for example, 65432 ms becomes "65". The marker uses the exact
		// milliseconds.
		item.startTime = Long.toString(currentPlayPosition / 1000);
		item.flag = "1";
		
		boolean added = mBookmarkSimpleList.add(item);
		if (added && data != null) {
			data.arrayListBookmark.add(item);
		}
		
		// added only if not already bookmarked
		if (added) {
			mSeekBar.addDrawBookmark(getApplicationContext(), (int) currentPlayPosition);
			toast(getResources().getString(R.string.toast_message_add_bookmark));
			
			// store the bookmark in local storage
			if (data != null &&
				data.isLocalPlay != null &&
				StringUtil.equals(data.isLocalPlay, "1")) {
				
				// Downloaded content also keeps the bookmark in the local database, keyed by the
				// LMS and file ids.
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
			// Removed from the shared data as well, so later reports no longer list it.
			data.arrayListBookmark.remove(item);
		}
		
		mBookmarkSimpleList.remove(item);
		mSeekBar.removeDrawBookmark(position);
		
		// Deleting Bookmark at Local Storage
		if (StringUtil.equals(data.isLocalPlay, "1")) {
			// Local playback also removes the stored bookmark with the same start time.
			cb.deleteBookmarkItem(new BookmarkItem(
				item.startTime, 
				null, 
				data.lmsId, 
				data.fileId));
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

	// resume playback
	private void resumePlay() {
		// Does nothing when the player is already playing. The posted block also hides the
		// spinner.
		if ((player != null) && (!player.isPlaying())) {
			mPlaying = true;
			player.start();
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
		// Does nothing when the player is not playing.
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
		// For example, at 5000 ms with a 10-second skip, the target is clamped to 0.
		long cur = player.getCurrentPosition() - (mSeekTime * 1000);
			
		if (cur < 0) cur = 0;
		
		seekTo(cur);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(cur));
	}

    private void fastForward() {
        // The duration is not checked here, but seekTo pulls any target within the last 10 seconds
        // back by 10 seconds.
        int position = player.getCurrentPosition() + mSeekTime * 1000;
        if (mUseMaxTime) {
            long target = position;
            long maxTime = this.mMaxTime;
            // Seeking beyond the allowed progress is clamped to the maximum time
            if (target > maxTime) {
                // A target beyond the furthest point reached is clamped to that point, with a
                // toast.
                seekTo((int) maxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo(target);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(target));
            }
        } else {
            long target = position;
            seekTo(target);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(target));
        }
    }

    private void updateStore() {
        finishActivity();
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        startActivity(new Intent("android.intent.action.VIEW", uri));
    }

    private void setMaxTime(String maxTime) {
        mUseMaxTime = true;
        try {
            // Converts seconds to milliseconds; for example, "120" gives 120000. Unparsable text
            // leaves tracking on with a limit of 0.
            mMaxTime = Long.parseLong(maxTime) * 1000L;
        } catch (NumberFormatException e) {
            mMaxTime = 0L;
        }
    }

    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    private void toast(String message) {
        // Cancels the previous toast so the new one shows at once.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setPlayReady(String url) {
        Uri uri = Uri.parse(url);
        HashMap<String, String> headers = new HashMap<>();
        // Sends a custom header with the media request.
        headers.put("player", "zoneplayer");
        if (player == null) {
            return;
        }
        try {
            // reset returns the player to idle, which setDataSource requires. prepareAsync then
            // ends in onPrepared or onError.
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

    public String parseEncodedURL(String url) {
        // Encodes characters outside the allowed set but keeps URL delimiters and "%", so existing
        // escapes survive. For example, a space becomes %20.
        return Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
    }

    public void showOverlayPermissionWindow() {
        startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getPackageName())), 9999);
    }

    // Rounds up to one decimal place
    private String getFormatDouble(double value) {
        // Rounds up to tenths using US digits. For example, 1.25 becomes 1.3.
        double rounded = Math.ceil(value * 10.0) / 10.0;
        return String.format(Locale.US, "%.1f", Double.valueOf(rounded));
    }

    private String getBaseTime() {
        // Converts seconds to minutes. For example, 75 s gives 1.25, shown as 1.3.
        return getFormatDouble(mBaseTime / 60.0F);
    }

    private String getRateTime() {
        // Scales by the current rate. For example, 75 s at 1.5x is 1.875 minutes, shown as 1.9.
        return getFormatDouble(mCurrentPlayRate * mBaseTime / 60.0F);
    }

    public void setSubtitlesBundles() {
        if (data == null) {
            return;
        }
        File file = null;
        if (StringUtil.equals(data.isLocalPlay, "1")) {
            if (StringUtil.isNotBlank(data.subtitlesPath)) {
                file = new File(data.subtitlesPath);
                if (file.exists() && file.length() > 0L) {
                    ConfigurationManager.setSubTitlesFile(getApplicationContext(), file.getAbsolutePath());
                }
            }
        } else if (StringUtil.isNotBlank(data.subtitlesUrl)) {
            file = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), data.subtitlesUrl);
            // A download result of 0 is treated as success, and the path is saved.
            if (mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesUrl, file) == 0) {
                ConfigurationManager.setSubTitlesFile(getApplicationContext(), file.getAbsolutePath());
            }
        }
        if (mSmiTrack != null && file != null) {
            mSmiTrack.setTimeProvider(mMediaTimeProvider, mCurrentSourceURL, file.getAbsolutePath(),
                    data.subtitlesCharset);
        }
    }

    private String getMediaInfo() {
        return String.valueOf(player.getVideoWidth() + " x " + player.getVideoHeight());
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
    }

    private void sendStudyTime(String courseId, String lectureId, String baseTime, String rateTime, String playCurTime,
                               String progressTime, String bookmarkListString, boolean isPlaying) {
        JSONObject object = new JSONObject();
        try {
            object.put("courseID", courseId);
            object.put("lectureID", lectureId);
            object.put("baseTime", baseTime);
            object.put("rateTime", rateTime);
            object.put("playCurTime", playCurTime);
            object.put("progressTime", progressTime);
            object.put("bookmarkListString", bookmarkListString);
            object.put("isPlaying", isPlaying);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // setPackage limits delivery to receivers inside this app.
        Intent intent = new Intent("com.galleza.StudyProgressReceiver");
        intent.setPackage(getPackageName());
        intent.putExtra("data", object.toString());
        sendBroadcast(intent);
    }

    public void onRotate(View view) {
        int rotation = ConfigurationManager.getRotation(getApplicationContext());
        int newRotation = 2;
        // Sensor or portrait switches to landscape, and landscape switches to portrait.
        if (rotation == 0 || rotation == 2) {
            newRotation = 1;
        }
        ConfigurationManager.setRotation(getApplicationContext(), newRotation);
        setRotation(newRotation);
    }

    private void setPlaybackParams(float speed) {
        // Only the speed changes on the player's current parameters. MediaPlayer offers these
        // methods from API 23.
        PlaybackParams playbackParams = player.getPlaybackParams();
        playbackParams.setSpeed(speed);
        player.setPlaybackParams(playbackParams);
    }

    /**
     * Loads content data and starts preparation on a worker thread. UI changes are posted through
     * mAsyncTaskHandler.
     */
    private class InitializeAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (MediaPlayer2Activity.this.mPaused) {
                MediaPlayer2Activity.this.startLoadingAnimation();
            }
            MediaPlayer2Activity activity = MediaPlayer2Activity.this;
            // The stored rate is normalised with formatRateString, the same way setRateDelta
            // checks its steps.
            activity.mCurrentPlayRate = ConfigurationManager.getPlayRate(activity.getApplicationContext());
            String rate = Lib.formatRateString(MediaPlayer2Activity.this.mCurrentPlayRate);
            MediaPlayer2Activity.this.mCurrentPlayRate = Float.parseFloat(rate);
            // Reset on each run. The branches below set it again.
            MediaPlayer2Activity.this.mCurrentSourceURL = null;
            MediaPlayer2Activity.mStudyTimePeriod = ConfigurationManager.getStudyTimePeriod(MediaPlayer2Activity.this.getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Waits one second before reading the intent.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String action = MediaPlayer2Activity.this.getIntent().getAction();
            long playCurTime = 0L;
            // A VIEW intent either parses new data on a fresh start or reuses the shared data
            // after onPause.
            if (action != null && MediaPlayer2Activity.this.getIntent().getAction().equals("android.intent.action.VIEW")) {
                if (!MediaPlayer2Activity.this.mPaused) {
                    MediaPlayer2Activity.data = MediaPlayer2Activity.this.initData();
                    if (MediaPlayer2Activity.data != null) {
                        MediaPlayer2Activity.this.mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (StringUtil.isNotBlank(MediaPlayer2Activity.data.playTitle)) {
                                    MediaPlayer2Activity.this.mTitle.setText(MediaPlayer2Activity.data.playTitle);
                                }
                                if (StringUtil.isNotBlank(MediaPlayer2Activity.data.prerollUrl)) {
                                    MediaPlayer2Activity.this.ivImage.setVisibility(View.VISIBLE);
                                    Picasso.with(MediaPlayer2Activity.this.getApplicationContext())
                                            .load(MediaPlayer2Activity.data.prerollUrl)
                                            .into(MediaPlayer2Activity.this.ivImage);
                                }
                            }
                        });
                        MediaPlayer2Activity activity = MediaPlayer2Activity.this;
                        // The stream URL is percent-encoded before use.
                        activity.mCurrentSourceURL = activity.parseEncodedURL(MediaPlayer2Activity.data.mrl);
                        // Wait while the preroll image is shown
                        if (StringUtil.isNotBlank(MediaPlayer2Activity.data.prerollTime)) {
                            try {
                                // prerollTime is in seconds. For example, "3" sleeps 3000 ms while
                                // the preroll image is shown.
                                long prerollMillis = Integer.parseInt(MediaPlayer2Activity.data.prerollTime) * 1000;
                                try {
                                    Thread.sleep(prerollMillis);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (MediaPlayer2Activity.data != null && MediaPlayer2Activity.data.studyTime != null
                                && StringUtil.isNotBlank(MediaPlayer2Activity.data.studyTime)) {
                            try {
                                MediaPlayer2Activity.this.mStudyTime = Long.parseLong(MediaPlayer2Activity.data.studyTime);
                            } catch (NumberFormatException e) {
                                MediaPlayer2Activity.this.mStudyTime = 0L;
                            }
                        } else {
                            MediaPlayer2Activity.this.mStudyTime = 0L;
                        }
                        if (MediaPlayer2Activity.data != null && MediaPlayer2Activity.data.progressTime != null
                                && StringUtil.isNotBlank(MediaPlayer2Activity.data.progressTime)) {
                            MediaPlayer2Activity.this.setMaxTime(MediaPlayer2Activity.data.progressTime);
                        } else {
                            MediaPlayer2Activity.this.notUseMaxTime();
                        }
                        // A saved non-zero position asks whether to resume. "0" or blank starts
                        // from the beginning.
                        if (MediaPlayer2Activity.data != null && MediaPlayer2Activity.data.playCurTime != null) {
                            if (StringUtil.isNotBlank(MediaPlayer2Activity.data.playCurTime)
                                    && !StringUtil.equals(MediaPlayer2Activity.data.playCurTime, "0")) {
                                try {
                                    playCurTime = Long.parseLong(MediaPlayer2Activity.data.playCurTime);
                                } catch (NumberFormatException e) {
                                }
                                String playCurTimeText = Lib.millisToString(playCurTime * 1000L);
                                MediaPlayer2Activity.this.dialogPlayContinue(playCurTimeText);
                            } else {
                                MediaPlayer2Activity activity1 = MediaPlayer2Activity.this;
                                activity1.preparePlayBack(activity1.mCurrentSourceURL, 0L);
                            }
                        }
                        MediaPlayer2Activity.this.setSubtitlesBundles();
                    }
                } else {
                    // After onPause, the saved millisecond position resumes playback without a
                    // dialog.
                    if (MediaPlayer2Activity.data != null) {
                        MediaPlayer2Activity.this.mCurrentSourceURL = MediaPlayer2Activity.data.mrl;
                        MediaPlayer2Activity activity = MediaPlayer2Activity.this;
                        activity.preparePlayBack(activity.mCurrentSourceURL,
                                ConfigurationManager.getPauseProgress(MediaPlayer2Activity.this.getApplicationContext()));
                    }
                    MediaPlayer2Activity.this.mPaused = false;
                }
            } else if (MediaPlayer2Activity.this.getIntent().getAction() != null
                    && MediaPlayer2Activity.this.getIntent().getAction().equals("action_return_from_popup")
                    && MediaPlayer2Activity.data != null) {
                // Returning from the popup: the values come from the popup hand-off, and the first
                // seek keeps its exact position.
                MediaPlayer2Activity.this.mReturnToPopup = true;
                if (StringUtil.isNotBlank(MediaPlayer2Activity.data.playTitle)) {
                    MediaPlayer2Activity.this.mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayer2Activity.this.mTitle.setText(MediaPlayer2Activity.data.playTitle);
                        }
                    });
                }
                MediaPlayer2Activity.this.mCurrentSourceURL = MediaPlayer2Activity.data.mrl;
                if (StringUtil.isNotBlank(MediaPlayer2Activity.data.studyTime)) {
                    try {
                        MediaPlayer2Activity.this.mStudyTime = Long.parseLong(MediaPlayer2Activity.data.studyTime);
                    } catch (NumberFormatException e) {
                        MediaPlayer2Activity.this.mStudyTime = 0L;
                    }
                } else {
                    MediaPlayer2Activity.this.mStudyTime = 0L;
                }
                if (StringUtil.isNotBlank(MediaPlayer2Activity.data.progressTime)) {
                    MediaPlayer2Activity.this.setMaxTime(MediaPlayer2Activity.data.progressTime);
                } else {
                    MediaPlayer2Activity.this.notUseMaxTime();
                }
                MediaPlayer2Activity activity = MediaPlayer2Activity.this;
                activity.preparePlayBack(activity.mCurrentSourceURL, MediaPlayer2Activity.data.playCurTime);
                MediaPlayer2Activity.this.setSubtitlesBundles();
            }
            return null;
        }
    }

    /**
     * Receives callbacks from the subtitle track and feeds results back to the activity's views
     * and flags.
     */
    private class PlayerMediaTimeProvider implements MediaTimeProvider {
        @Override
        public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, String url, String path, String charset) {
            if (StringUtil.isNotBlank(path)) {
                listener.initialize(url, path, charset);
            } else {
                listener.initialize(url, charset);
            }
        }

        @Override
        public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> list) {
            if (listener != null) {
                listener.initialize(list);
            }
        }

        @Override
        public void onPrepared(int result) {
            // Only a result of 0 marks subtitles as present.
            if (result == 0) {
                MediaPlayer2Activity.this.mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int result, ArrayList<SubtitlesData> parsedData) {
            if (result == 0) {
                MediaPlayer2Activity.this.mExistSubtitles = true;
                MediaPlayer2Activity.this.mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> titles = new ArrayList<>();
                        for (int index = 0; index < parsedData.size(); index++) {
                            titles.add(parsedData.get(index).subtitlesTitle);
                        }
                        MediaPlayer2Activity.this.mSubtitlesAdapter.setSubtitlesList(titles);
                    }
                });
                MediaPlayer2Activity.this.scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData smiData) {
            MediaPlayer2Activity.this.mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
        }

        @Override
        public void cancelNotifications(MediaTimeProvider.OnMediaTimeListener listener) {
        }

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
            // Returns 0. The position reaches subtitles through message 13 instead.
            return 0L;
        }

        @Override
        public void notifyAt(long timeUs, MediaTimeProvider.OnMediaTimeListener listener) {
        }
    }

    /**
     * Registered only when the Wi-Fi-only setting is on. Broadcasts are ignored while paused.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !MediaPlayer2Activity.this.mPaused) {
                String action = intent.getAction();
                if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) MediaPlayer2Activity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = null;
                    if (connectivityManager != null) {
                        info = connectivityManager.getActiveNetworkInfo();
                    }
                    // With no active network, the error button is hidden and the title is anchored
                    // to the popup button.
                    if (info == null) {
                        MediaPlayer2Activity.this.mPlayerError.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) MediaPlayer2Activity.this.mTitle.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
                        MediaPlayer2Activity.this.mTitle.setLayoutParams(layoutParams);
                        return;
                    }
                    if (Lib.isNetworkAvailable(MediaPlayer2Activity.this.getApplicationContext())) {
                        MediaPlayer2Activity.this.mPlayerError.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) MediaPlayer2Activity.this.mTitle.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_error);
                        MediaPlayer2Activity.this.mTitle.setLayoutParams(layoutParams);
                    } else {
                        MediaPlayer2Activity.this.mPlayerError.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) MediaPlayer2Activity.this.mTitle.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
                        MediaPlayer2Activity.this.mTitle.setLayoutParams(layoutParams);
                    }
                    // Switching away from Wi-Fi pauses playback and asks the user once
                    if (info.getTypeName() != null && !info.getTypeName().equals("WIFI")
                            && !MediaPlayer2Activity.this.mNetworkChangeAlert) {
                        // Any connection other than Wi-Fi pauses playback, saves the position in
                        // milliseconds and asks once.
                        MediaPlayer2Activity.this.pausePlay();
                        ConfigurationManager.setPauseProgress(MediaPlayer2Activity.this.getApplicationContext(),
                                MediaPlayer2Activity.this.player.getCurrentPosition());
                        MediaPlayer2Activity.this.startLoadingAnimation();
                        MediaPlayer2Activity.this.dialogNetworkChangeAlert();
                    }
                }
            }
        }
    }

	/**
	 * Dispatches the numbered messages on the main thread. When getOwner returns null, the message
	 * is dropped.
	 */
	private static class MediaPlayerHandler extends WeakHandler<MediaPlayer2Activity> {

		MediaPlayerHandler(MediaPlayer2Activity activity) {
			super(activity);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			MediaPlayer2Activity activity = (MediaPlayer2Activity) getOwner();
			if (activity == null) {
				return;
			}

			switch (msg.what) {

			case 1:
				activity.hideOverlay();
				break;

			// The progress tick updates the bar and, while visible and playing, reschedules itself
			// for the next whole second. For example, at 12340 ms the next tick comes after 660
			// ms.
			case 2:
				int pos = activity.setOverlayProgress();

				if (activity.canShowProgress()) {
					msg = obtainMessage(2);
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;

			case 3:
				activity.changeSurfaceSize();
				break;

			case 4:
			    activity.fadeOutInfo();
				break;

			case 5:
				if (activity.isViewMiracastAlert) {
					// 미라캐스트 화면 처리
					return;
				}

				if (activity.ivImage != null) {
					activity.ivImage.startAnimation(activity.mFadeOut);
					activity.ivImage.setVisibility(View.GONE);
				}
				activity.changeAudioFocus(true);
                activity.startPlayBack();

				activity.stopLoadingAnimation();
				activity.showOverlay(activity.mOverlayTimeout);

				// Media-button events reach this activity only after playback starts.
				MediaButtonIntentReceiver.setHeadsetEventListener(activity);

				// Bookmarks load one second later through message 11, once the duration can be
				// set.
				if (data != null) {
					if (null != data.arrayListBookmark) {
						activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(11), 1000);
					}

					// 학습타임 타이머 시작
					activity.startStudyTimer();
					// 배속학습 타임 타이머 시작
					activity.startRateTimeTimer();
					activity.startRateStudyTimeTimer();
				}

				activity.scheduleSubtitleListener();
				activity.startDetectCaptureTimer();

				if (data != null) {
					// LMS 전송 주기가 있고 0이 아니면 LMS타이머 실행
					if ( StringUtil.isNotBlank(data.lmsReqTime) && !StringUtil.equals(data.lmsReqTime, "0") ) {
						int time = 0;
						try {
							time = Integer.parseInt(data.lmsReqTime.trim());
						} catch (NumberFormatException e) {
						}
						// The same value is passed as both the first delay and the period.
						activity.startLMSSend(time, time);
					}
					// 인증로직을 태울라면 플래그가 필요함 인증로직 실행이라면 타이머 실행
					if (data != null && StringUtil.isNotBlank(data.authReqTime) && !StringUtil.equals(data.authReqTime, "0")) {
						int time = 0;
						try {
							time = Integer.parseInt(data.authReqTime.trim());
						} catch (NumberFormatException e) {
						}
						activity.startAuth(data.authUrl, data.siteId, data.userId, data.playId, Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, time);
					}
					
					// DRM인증 로직이면 인증 타이머 실행
					if ( StringUtil.isNotBlank(data.drmAuthTime) ) {
						int time = 0;
						try {
							time = Integer.parseInt(data.drmAuthTime.trim());
						} catch (NumberFormatException e) {
						}

						// The DRM check starts 10 seconds after playback, with the parsed
						// interval.
						activity.startDRMSend(10, time);
					}
					
					// 플레이 배속 설정
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						try {
							// From M on, the saved rate is applied each time playback starts.
							float speed = ConfigurationManager.getPlayRate(activity.getApplicationContext());
							activity.mCurrentPlayRate = speed;
							activity.setPlaybackParams(speed);
							activity.mRate.setText(String.format(Locale.US, "%.1f", speed));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				break;

			// Same as message 5, plus a seek to the resume point after starting.
			case 6:
				if (activity.isViewMiracastAlert) {
					// 미라캐스트 화면 처리
					return;
				}

				if (activity.ivImage != null) {
					activity.ivImage.startAnimation(activity.mFadeOut);
					activity.ivImage.setVisibility(View.GONE);
				}
				activity.changeAudioFocus(true);
				activity.startPlayBack();
				if (activity.player != null) {
                    // Seeks the player directly, so seekTo's 10-second pull-back and spinner do
                    // not apply.
                    activity.player.seekTo((int)activity.mPlaySeekPosition);
				}

				try {
					// After a pause the current rate is applied before the saved rate below
					// overrides it.
					if (activity.player != null && activity.mPaused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						activity.setPlaybackParams(activity.mCurrentPlayRate);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				activity.stopLoadingAnimation();
				activity.showOverlay(activity.mOverlayTimeout);
				MediaButtonIntentReceiver.setHeadsetEventListener(activity);

				if (data != null) {
					activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(11), 1000);

					// 학습타임 타이머 시작
					activity.startStudyTimer();
					// 배속학습 타임 타이머 시작
					activity.startRateTimeTimer();
					activity.startRateStudyTimeTimer();
				}

				activity.scheduleSubtitleListener();
				activity.startDetectCaptureTimer();

				if (data != null) {
					// LMS 전송 주기가 있고 0이 아니면 LMS타이머 실행
					if ( StringUtil.isNotBlank(data.lmsReqTime) && !StringUtil.equals(data.lmsReqTime, "0") ) {
						int time = 0;
						try {
							time = Integer.parseInt(data.lmsReqTime.trim());
						} catch (NumberFormatException e) {
						}
						activity.startLMSSend(time, time);
					}
					// 인증로직을 태울라면 플래그가 필요함 인증로직 실행이라면 타이머 실행
					if (data != null && StringUtil.isNotBlank(data.authReqTime) && !StringUtil.equals(data.authReqTime, "0")) {
						int time = 0;
						try {
							time = Integer.parseInt(data.authReqTime.trim());
						} catch (NumberFormatException e) {
						}
						activity.startAuth(data.authUrl, data.siteId, data.userId, data.playId, Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, time);
					}

					// DRM인증 로직이면 인증 타이머 실행
					if ( StringUtil.isNotBlank(data.drmAuthTime) ) {						
						int time = 0;
						try {
							time = Integer.parseInt(data.drmAuthTime.trim());
						} catch (NumberFormatException e) {
						}
						activity.startDRMSend(10, time);
					}
					
					// 플레이 배속 설정
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						try {
							float speed = ConfigurationManager.getPlayRate(activity.getApplicationContext());
							activity.mCurrentPlayRate = speed;
							activity.setPlaybackParams(speed);
							activity.mRate.setText(String.format(Locale.US, "%.1f", speed));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				break;


			// On a prepare or playback error, the player is released and an error dialog closes
			// the screen.
			case 7:
				if (activity.ivImage != null) {
					activity.ivImage.startAnimation(activity.mFadeOut);
					activity.ivImage.setVisibility(View.GONE);
				}
				if (activity.player != null) {
					activity.player.stop();
					activity.player.release();
					activity.player = null;
				}
				
				String strFormat = "네트워크 환경이 원활하지 않습니다. 네크워크 연결 상태를 확인해주세요.";
				activity.dialogError(100, strFormat);
				break;

			case 8:
				if(ConfigurationManager.getIsSeekLoading(activity.getApplicationContext())) {
					activity.startLoadingAnimation();
				}
				break;
				
			case 9:
				activity.mBuffering = false;
				
				activity.stopLoadingAnimation();
				break;

			case 10:
				if (activity.mRepeatMode) {
					activity.monitorRepeatEnd();
					sendMessageDelayed(obtainMessage(10), 1000);
				}
				break;
			// Sets the bar maximum to the duration before the bookmark markers are drawn at their
			// millisecond positions.
			case 11:
				if (activity.player != null) {
					int duration = activity.player.getDuration();
					activity.mSeekBar.setMax(duration);
				}

				if(activity != null) {
					if(data != null) {
						activity.initList(data.arrayListBookmark, data.arrayListIndex);
					}
				}
				break;

			// Releases audio focus and runs the play/pause morph before the end dialog.
			case 12:
				activity.changeAudioFocus(false);
				activity.mPlaying = false;
				((Animatable) activity.mPlayPause.getDrawable()).start();
				activity.dialogEndReached();
				break;

			case 13: {
				if (activity.player != null)
					activity.mSmiTrack.onTimedEvent(0, activity.player.getCurrentPosition());
				// Reposted every 500 ms until cancelScheduleSubtitle removes it.
				activity.mMediaPlayerHandler.sendEmptyMessageDelayed(13, 500);
				break;
			}

			case 15: {
				PRESSED_SPACE_BAR = false;
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Periodic LMS report on the Timer thread. It saves locally for downloads, then sends the
	 * position, progress and study time as query parameters.
	 */
	class LMSTimerTask2 extends TimerTask {
		@Override
		public void run() {
			if (player == null || mPaused || mFinished) return;

			long total = player.getDuration();
			long cur = player.getCurrentPosition();
			boolean isPlaying = player.isPlaying();

			if (data != null && !mPlayCompleteDialog) {
				saveLMSInfoToLocalDB(cur /1000, mStudyTime, mMaxTime/1000);

				HashMap<String, String> param = new HashMap<String, String>();
				try {
					param.put("mode", "play");
					param.put("SiteID", data.siteId);
					param.put("UserID", data.userId);
					param.put("PID", data.playId);
					// Times are sent in seconds.
					param.put("PlayCurTime", String.valueOf(cur/1000) );
					param.put("ProgressTime", String.valueOf(mMaxTime/1000) );
					param.put("StudyTime", String.valueOf(mStudyTime));
					param.put("BookmarkList", makeBookmarkList() );
					if (StringUtil.isNotBlank(data.extInfo)) {
						param.put("extinfo", URLEncoder.encode(data.extInfo, "UTF-8"));
					}
					param.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				int time = 0;
				try {
					time = Integer.parseInt(data.lmsReqTime);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}

				if (time > 30) { // 전송 주기가 30초를 넘으면 성공 응답("1")을 받을 때까지 1초 간격으로 최대 5번 전송
					int cnt= 0;
					while(cnt++ < 5) {
						// LMS 전송
						SimpleHttpResponse response = HttpUtil.getInstance().get(data.lmsUrl, null, param);
						if (response != null && response.getHttpResponseBody() != null) {
							String result = new String(response.getHttpResponseBody());
							// Any body containing the character "1" ends the retries.
							if (StringUtil.contains(result, String.valueOf(1))) {
								break;
							}
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}else {
					HttpUtil.getInstance().get(data.lmsUrl, null, param);
				}

			}

		}
	}

	/**
	 * Every mStudyTimePeriod seconds, broadcasts the study history and resets mBaseTime, so each
	 * report covers one period.
	 */
	private class RateStudyTimerTask extends TimerTask {
		@Override
		public void run() {
			if (player == null || mStudyTimePeriod <= 9)
				return;

			// progress-time is in milliseconds and empty before anything has been played.
			String progressTime = mMaxTime > 0 ? Long.toString(mMaxTime) : "";
			boolean isPlaying = player.isPlaying();

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("course-id", data.courseID);
				jsonObject.put("lecture-id", data.lectureID);
				jsonObject.put("base-time", getBaseTime());
				jsonObject.put("rate-time", getRateTime());
				jsonObject.put("current-position", player.getCurrentPosition() / 1000);
				jsonObject.put("progress-time", progressTime);
				jsonObject.put("bookmark-list", makeBookmarkList());
				jsonObject.put("is-playing", isPlaying);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent("action_study_history");
			intent.putExtra("key_study_history", jsonObject.toString());
			sendBroadcast(intent);

			// Only the played-time counter is reset. mStudyTime and mMaxTime keep growing.
			mBaseTime = 0.0f;
		}
	}
}
