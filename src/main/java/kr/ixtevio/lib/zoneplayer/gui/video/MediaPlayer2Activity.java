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
 * MediaPlayer 기반 동영상 재생 화면
 */
public class MediaPlayer2Activity extends AppCompatActivity
        implements BaseDialogListener, AuthorizationListener,
                   IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine,
                   MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * 선택 동영상
     */
    private static ZonePlayerData data;
    /**
     * 학습 시간 인터벌
     */
    private static int mStudyTimePeriod;
    private boolean mLastLMSSend;
    /**
     * Message codes for mMediaPlayerHandler. Each value must stay distinct from the others. The
     * value 3 is not used.
     */
    private static final int  FADE_OUT = 1;
    private static final int  SHOW_PROGRESS = 2;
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
    private static final int  REPEAT_MODE = 10;
    private static final int  INIT_LIST = 11;
    private static final int  END_REACHED = 12;
    private static final int  SCHEDULE_SUBTITLE = 13;
    private static final int  SCHEDULE_CHECK_PLAY_ALERT = 14;
    private static final int  RESET_PRESSED_SPACE_BAR = 15;

    /**
     * Handler
     */
    private final Handler mMediaPlayerHandler;

    /**
     * Overlay hide delays. Read as milliseconds, 4000 is 4 seconds and 3600000 is one hour, which
     * is long enough to act as showing the overlay indefinitely.
     */
    private static final int  OVERLAY_TIMEOUT = 4000;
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
     * Values for mTouchAction, telling which gesture the current touch drives. TOUCH_NONE means no
     * gesture has been chosen yet.
     */
    private static final int  TOUCH_NONE = 0;
    private static final int  TOUCH_VOLUME = 1;
    private static final int  TOUCH_BRIGHTNESS = 2;
    private static final int  TOUCH_SEEK = 3;

    /**
     * 플레이어 네트워크 관련 매니저
     */
    private NetworkManager authMgr;

    /**
     * Separate timers for each periodic job. Each one needs its own cancel when playback or the
     * screen ends.
     */
    private Timer timerDetectCapture;
    private ContentsDatabase2 cb;
    private Timer mTimerRateTime;
    private Timer mTimerRateStudyTime;

    private Timer timerTimes;

    private Timer timerLMS;

    /**
     * 미디어 플레이어 클래스
     */
    private MediaPlayer player;

    private MultiSmiTrack mSmiTrack;

    private SubtitlesFileManager mSubtitlesFileMgr;

    private PlayerMediaTimeProvider mMediaTimeProvider;

    /// player 사용을 위한 Variable 시작
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * The view ratio starts at best fit. It must hold one of the SURFACE_ ratio constants above.
     */
    private int mCurrentSize = SURFACE_BEST_FIT;

    /// layout 사용을 위한 Variable 시작
    private DisplayMetrics mScreen;
    private int mScreenWidth;
    private int mScreenHeight;

    private FrameLayout mSurfaceFrame;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;

    private View mOverlayHeader;
    private View mOverlayController;
    private View mOverlayProgress;

    private View mPlayerError;
    private View mPopupPlayer;

    private ImageView mFinish;
    private ImageView mPlayPause;

    private ImageView mZoomReset;
    private StrokeTextView mZoomText;

    private View m10before;
    private View m10next;

    private ProgressBar mLoading;
    private BaseSeekBar mSeekBar;

    private TextView mInfo;

    ImageView ivImage;

    private View mRepeat;
    private ListView mListViewBookmark;
    private View mBookmarkAdd;
    private View mBookmarkList;
    private View mBookmarkClose;
    private BookmarkSimpleList mBookmarkSimpleList;

    private PopupWindow mPwSubtitles;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwBookmark;
    private BookmarkAdapter mBookmarkAdapter;
    private StrokeTextView mTitle;
    private StrokeTextView mTime;

    private StrokeTextView mSubtitlesView;

    private StrokeTextView mLength;

    private TextView mRate;
    private TextView mBattery;
    private TextView mSysTime;
    private View mResize;
    private View mZoom;
    private View mMore;
    private View mRateMinus;
    private View mRatePlus;
    private View mBackgroundLayout;

    private ImageView mLock;

    private Toast mToast;
    private View mLayoutLock;

    private TextView tvPlayerOrientation;
    private TextView mTvSkipTime;

    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;

    /// player 상태 Variable 시작
    private boolean mShowing;
    private boolean mDragging;
    private boolean mDisplayRemainingTime;
    private boolean mUseMaxTime;
    private boolean mExistSubtitles;
    private boolean mLocked;
    private boolean mIsFirstBrightnessGesture;
    private boolean mRepeatMode;
    private boolean isViewScale;

    private boolean mPlaying;
    private boolean mPaused;
    private boolean mBuffering;
    private boolean mPlayCompleteDialog;
    private boolean mReturnToPopup;
    /**
     * Current overlay hide delay, normally OVERLAY_TIMEOUT or OVERLAY_INFINITE.
     */
    private int mOverlayTimeout;
    private int mUiVisibility;

    private float mTouchY;
    private float mTouchX;
    private float mTouchOffset;
    private float mVol;
    private int restoreVolume;
    private int mTouchAction;
    private int mSurfaceYDisplayRange;

    private int mAudioMax;

    private int mSeekTime;
    private int mCurrentPosition;
    /**
     * Seek target kept as a long, while mSeekTime and mCurrentPosition are ints.
     */
    private long mPlaySeekPosition;
    private boolean mPlaySeek;
    private boolean mPrepared;
    private boolean mFinished;
    private float mCurrentBrightness;
    private float mCurrentPlayRate;
    /**
     * These are final with no initializer, so every constructor must assign them exactly once.
     * They bound the playback rate and the zoom scale.
     */
    private final float RATE_MIN;
    private final float RATE_MAX;
    private final float RATE_MAX_4X;
    /**
     * The rate ceiling in effect now, separate from the fixed RATE_MAX and RATE_MAX_4X limits.
     */
    private float mCurrentRateMax;
    private final float SCALE_MIN;
    private final float SCALE_MAX;

    private String mCurrentSourceURL;
    private long mMaxTime;

    // 재생시간 체크하는 Timer Variable 시작
    private long mStudyTime;

    // 기본 재생 시간 표시
    private float mBaseTime;

    /**
     * Repeat range bounds, used together with mRepeatMode.
     */
    private long mRepeatStart;
    private long mRepeatEnd;

    /// Dialog
    private PlayerDialog dialog;

    private Handler mAsyncTaskHandler;

    private BroadcastReceiver mRequestPlayerReceiver;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    /**
     * Registered receivers kept in fields so the same instances can be unregistered later.
     */
    private NetworkStateReceiver netStateReceiver;

    private float oldDist;
    private float newDist;
    private boolean isMultiTouch;
    private float resizeScale;
    private double resizeWidth;
    private double resizeHeight;

    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    private ComponentName mMediaButtonReceiverComponent;

    private boolean isViewCaptureAlert;
    private boolean isViewMiracastAlert;
    private boolean mNetworkAllowed ;
    private boolean mNetworkChangeAlert;

    /**
     * Static, so one flag is shared by every instance of this activity, not kept per screen.
     */
    private static boolean PRESSED_SPACE_BAR;
    private Timer timerDRM;

    /**
     * The listeners are final without initializers, so the constructor must create every one of
     * them. They are therefore never null once the activity exists.
     */
    private final SingleChoiceDialogListener mDecoderSettingListener;
    private final EditTextDialogListener mSkipSettingListener;
    private final SingleChoiceDialogListener orientationSettingsListener;
    private final SurfaceHolder.Callback mSurfaceCallback;
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;
    private final MediaPlayer.OnPreparedListener mPreparedListener;
    private final MediaPlayer.OnErrorListener mErrorListener;
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
    private final MediaPlayer.OnCompletionListener mCompletionListener;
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

    /**
     * Pauses playback and shows the external display alert whenever an HDMI connection is
     * reported.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored rather than treated as a disconnect.
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            // A second, vendor-specific action string is handled the same as the platform HDMI
            // action.
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") ||
                    StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                // A missing "state" extra reads as false, so the event is ignored.
                boolean state = intent.getBooleanExtra("state", false);
                // 외부 화면 연결 시 재생 중지 후 알림창 표시
                if (state) {
                    // The alert is shown even when nothing is playing. Only the pause depends on
                    // the player existing and playing.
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
     * Reacts to headset plug and audio-becoming-noisy broadcasts. It calls the player directly,
     * unlike the HDMI receiver, which goes through pausePlay().
     */
    private class HeadsetStateReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(null == intent) {
                return;
            }

            String action = intent.getAction();
            // A missing "state" extra reads as 0, which counts as unplugged, so no playback
            // starts.
            int state = intent.getIntExtra("state", 0);

            if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                // Any nonzero state counts as connected. A player that was paused for any reason
                // starts again on plug-in.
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
}
