/*
 * A floating video player that adds itself straight to the window manager, plays a stream or local
 * file with the platform MediaPlayer on a SurfaceView, and draws overlay controls, subtitles and
 * swipe bars for volume and brightness. startPopup attaches the view, binds to the study history
 * service and starts SetContentsTask. That task loads subtitles off the main thread, restores the
 * saved position, study time and progress limit, then either asks whether to resume or prepares
 * playback. MediaPlayer callbacks post codes to MediaPlayerHandler, whose PREPARED and
 * PREPARED_SEEK cases start playback and the timers that count study time, send JSON study records
 * through the bound Messenger, poll a DRM auth URL and check for listed processes. Capture, HDMI
 * and presentation-display detection pause playback and stop the popup service. stopPopup sends a
 * last record, cancels the timers, unregisters receivers, releases the player and unbinds, and has
 * to run before the view is dropped.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.gui.video.StudyHistoryInterfaceService;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResizeMoveMgrListener so that PopupWindowResizeMoveMgr can report taps through
 * onEvent. The message and network constants come from the implemented interfaces.
 */
public class WindowMediaPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine, NetworkDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {

    /**
     * Set as the action of the intent that mBackListener uses to reopen a full-screen player
     * activity, so that activity can tell it was started from the popup.
     */
    public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

    /**
     * Content descriptor for the current video. init reads its videoWidth and videoHeight, so it
     * has to be set before init runs, as the two-argument constructor does. Timers, dialogs and
     * the study-record sends read it later.
     */
    ZonePlayerData data;

    /**
     * Created in init with the video size. startPopup takes the window layout params from it,
     * onTouchEvent hands it each ACTION_UP, and it reports taps back through onEvent.
     */
    PopupWindowResizeMoveMgr mResizeMoveMgr;

    /**
     * Message codes for mMediaPlayerHandler; each one is handled by a case in
     * MediaPlayerHandler.handleMessage, and removeMessages with the same code cancels pending
     * posts of that kind.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_OVERLAY = 2;
    private static final int HIDE_OVERLAY = 3;
    private static final int SHOW_PROGRESS = 4;
    private static final int SURFACE_SIZE = 5;
    private static final int PREPARED = 6;
    private static final int PREPARED_ERROR = 7;
    private static final int FADE_OUT_INFO = 8;
    private static final int BUFFERING_END = 9;
    private static final int PREPARED_SEEK = 10;
    private static final int END_REACHED = 12;
    private static final int SCHEDULE_SUBTITLE = 13;

    private static final int SYSTEM_UI = 40;
    /**
     * Gesture threshold in pixels, used as THRESHOLD / 2 = 40: a swipe starts only if it began
     * more than 40 px from the top and bottom edges and has moved more than 40 px vertically.
     */
    private static final int THRESHOLD = 80;

    ImageView mBack;
    TextView playerInfo;
    View viewDialog;
    SurfaceHolder surfaceHolder;
    View mHeader;

    View view_layout;
    View mPlayerControlRight;
    View mLoading;

    ImageView mPlayPause;
    View mFastRewind;
    View mFastForward;

    /**
     * Bounds for playback speed. setRateDelta rejects any stepped rate below RATE_MIN or above
     * mCurrentRateMax, which starts at RATE_MAX.
     */
    private static final float RATE_MIN = 0.5F;
    private static final float RATE_MAX = 3.0F;
    /**
     * Current speed. SetContentsTask loads it from the configuration, stopPopup saves it back, and
     * getRateTime multiplies base time by it to get rate time.
     */
    float mCurrentPlayRate = 1.0f;
    float mCurrentRateMax = RATE_MAX;
    TextView mRate;

    StrokeTextView subtitlesView;

    View layout_seek_bar;
    StrokeTextView currentTime;

    StrokeTextView durationTime;

    RangeSeekBar<Integer> rangeSeekBar;

    /**
     * Created while the view is constructed, so it is bound to that thread's looper; the UI
     * updates posted here from timer threads run on that thread.
     */
    Handler mAsyncTaskHandler = new Handler();
    /**
     * WeakHandler subclass, so queued messages hold only a weak reference to this view; it drives
     * the overlay, progress, preparation and subtitle loops.
     */
    final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);
    /**
     * Passed to mSmiTrack in setSubtitlesBundles; it receives the track's prepared results and
     * subtitle text.
     */
    PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    /**
     * Built during field initialization, which works because super(context) has already set the
     * context that getContext returns.
     */
    SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());

    /**
     * Set to true only when PlayerMediaTimeProvider.onPrepared gets a result of 0;
     * scheduleSubtitleListener and cancelScheduleSubtitle do nothing while it is false.
     */
    boolean mExistSubtitles;
    /**
     * When true, forward seeks are clamped to mMaxTime and TimesTimerTask raises mMaxTime to the
     * furthest position reached.
     */
    boolean mUseMaxTime;
    /**
     * Toggled by tapping the duration text; when true setOverlayProgress shows the time left
     * instead of the total length.
     */
    boolean mDisplayRemainingTime;
    /**
     * Set by preparePlayBack: with a positive start position, onPrepared posts PREPARED_SEEK and
     * mPlaySeekPosition holds that position in milliseconds.
     */
    boolean mPlaySeek;
    long mPlaySeekPosition;
    /**
     * True from seekTo until the seek-complete callback posts BUFFERING_END. While set, further
     * seekTo calls are dropped and setOverlayProgress returns 0 without updating the bar.
     */
    boolean mBuffering;
    /**
     * Seconds to jump for fast rewind and fast forward, read from the configuration in init.
     */
    int mSkipTime;
    /**
     * True while the header, controls and seek bar are visible; the SHOW_OVERLAY and HIDE_OVERLAY
     * cases check and flip it, and onEvent reads it to toggle.
     */
    boolean mShowing;
    /**
     * The rate and study timers count time only while this is true; play, pause, resume and
     * end-of-media keep it in step with the player.
     */
    boolean mPlaying;
    boolean mFinished;

    Animation fadeOut;
    Animation fadeIn;

    ContentsDatabase2 contentsDatabase;

    /**
     * Each Timer runs its tasks on its own background thread. Each start method creates the Timer
     * if it is null, and each stop method cancels it and sets the field back to null so it can be
     * started again.
     */
    private Timer timerTimes;
    private Timer mTimerRateTime;
    private Timer mTimerRateStudyTime;
    /**
     * Seconds between periodic study-record sends, read in init. A value of 9 or less turns off
     * both rate timers.
     */
    private int mStudyTimePeriod;
    Timer timerDetectCapture;
    Timer timerDRM;

    Context mContext;

    /**
     * Created in init, and again in surfaceCreated if it is null. stopPopup releases it and sets
     * it to null, which is why most uses check for null first.
     */
    MediaPlayer player;
    SurfaceView surfaceView;
    /**
     * Set by the PREPARED and PREPARED_SEEK cases; startSingleLMSSend and setOverlayProgress do
     * nothing until it is true.
     */
    boolean isPrepared;
    /**
     * Window params taken from mResizeMoveMgr in startPopup; the brightness gesture changes
     * screenBrightness on this same object and pushes it with updateViewLayout.
     */
    WindowManager.LayoutParams layoutParams;
    HDMIPluggedReceiver hdmiReceiver;
    MediaRouter mMediaRouter;
    MediaRouter.SimpleCallback mMediaRouterCallback;

    /**
     * Display size in pixels, refreshed in startPopup and onConfigurationChanged; the gesture code
     * scales swipe distance against it.
     */
    int screenWidth;
    int screenHeight;

    ViewGroup progress_brightness;   //화면 밝기
    ViewGroup progress_volume;       //화면 음량 조절

    /**
     * Brightness on a 0–255 scale captured when a brightness swipe begins; each move is applied
     * relative to it.
     */
    private float gestureDownBrightness;
    /**
     * STREAM_MUSIC volume captured when a volume swipe begins; each move is applied relative to
     * it.
     */
    private int gestureDownVolume;

    private float touchY;
    private float touchX;
    /**
     * Once a swipe is locked to volume or brightness it stays that way until the next ACTION_DOWN
     * clears both flags.
     */
    private boolean changeVolume;
    private boolean changeBrightness;

    /**
     * Video size reported by the size-change callback; changeSurfaceView uses the ratio to
     * letterbox the surface.
     */
    int mVideoWidth;
    int mVideoHeight;

    /**
     * Seconds of playback counted by RateTimerTask in steps of 0.2. It is reset to 0 after each
     * study record is sent, so each record carries only the time since the last one.
     */
    private float mBaseTime;
    /**
     * Study time in seconds: restored by SetContentsTask, increased by one each second by
     * TimesTimerTask, and reset to 0 after startSingleLMSSend.
     */
    private long mStudyTime;
    /**
     * Furthest allowed position. SetContentsTask parses it in seconds, then setMaxTime turns it
     * into milliseconds, and from then on it is compared with player positions in milliseconds.
     */
    private long mMaxTime;

    /**
     * Main-thread handler that the dialog methods post to, so they can be called from timer
     * threads.
     */
    Handler handler = new Handler();
    Toast mToast;
    AudioManager audioManager;

    boolean isBind;
    /**
     * Messenger to the study history service; it is null until onServiceConnected runs and again
     * after a disconnect.
     */
    Messenger studyHistoryService = null;

    /**
     * Tracks the binding that startPopup makes; isBind lets stopPopup unbind only when a
     * connection was made.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            studyHistoryService = new Messenger(service);
            isBind = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            studyHistoryService = null;
            isBind = false;
        }
    };

    public WindowMediaPlayerView(Context context) {
        super(context);
        init();
    }

    /**
     * Stores the context and data before init, because init reads the data's video size to build
     * the resize manager.
     */
    public WindowMediaPlayerView(Context context, ZonePlayerData data) {
        super(context);
        mContext = context;
        this.data = data;
        init();
    }

    /**
     * Rereads the display size for the gesture math and picks the subtitle size: width greater
     * than height uses subtitles_text, otherwise popup_subtitles_text. It then reapplies the
     * immersive full-screen flags.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            if (size.x > size.y) {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
            } else {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
            }
        }
        forceFullScreen();
    }

    /**
     * Returns true for every event, so this view keeps receiving the whole gesture. DOWN and MOVE
     * drive the volume and brightness swipe; UP is passed to the resize manager and hides both
     * swipe bars.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchDragEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                mResizeMoveMgr.touchUp(event);
                progress_brightness.setVisibility(GONE);
                progress_volume.setVisibility(GONE);
                break;
        }
        return true;
    }

    /**
     * Tap callback from PopupWindowResizeMoveMgr: shows the overlay if it is hidden and hides it
     * otherwise.
     */
    @Override
    public void onEvent(MotionEvent event, int action, int x, int y) {
        if (!mShowing) {
            showOverlay();
        } else {
            hideOverlay();
        }
    }

    /**
     * Turns vertical swipes into volume or brightness changes. The first qualifying MOVE picks the
     * mode by where the touch began: left half for brightness, right half for volume. The switch
     * uses the raw getAction value, so pointer-index actions from extra fingers match no case.
     */
    @SuppressWarnings("deprecation")
    void touchDragEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        final float move = y - touchY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: //화면 터치 시작
                //화면 터치 시작 시의 좌표 값을 저장한다.
                touchX = x;
                // Saves the start point for every later MOVE's scroll distance and clears both
                // modes, so each new touch can pick a mode again.
                touchY = y;
                changeVolume = false;
                changeBrightness = false;
                break;

            case MotionEvent.ACTION_MOVE: // 터치한 상태로 이동
                //처음 이벤트 발생 시에 오른쪽에서 발생한 경우 볼륨을 조절
                if (changeBrightness == false && changeVolume == false) {
                    // Uses touchX from ACTION_DOWN, not the current x, so a swipe that drifts
                    // across the middle keeps the side it began on.
                    if (touchX < screenWidth * 0.5f) {
                        float scroll = touchY - y;
                        // Scroll is positive when moving up. Example with screenHeight 1080: a
                        // touch starting at y 500 and now at y 450 has scroll 50, above 40, and
                        // 500 lies between 40 and 1040, so the mode locks.
                        if (touchY > THRESHOLD / 2 && (touchY < screenHeight - THRESHOLD / 2) && Math.abs(scroll) > THRESHOLD / 2) {
                            changeBrightness = true;
                            WindowManager.LayoutParams lp = layoutParams;
                            // A negative screenBrightness means the window follows the system
                            // setting, so the system brightness (0–255) is read; otherwise the
                            // window's 0–1 value is scaled to 255.
                            if (lp.screenBrightness < 0) {
                                try {
                                    gestureDownBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                } catch (Settings.SettingNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                gestureDownBrightness = lp.screenBrightness * 255;
                            }
                        }
                    } else {
                        final float scroll = touchY - y;
                        if (touchY > THRESHOLD / 2 && (touchY < screenHeight - THRESHOLD / 2) && Math.abs(scroll) > THRESHOLD / 2) {
                            changeVolume = true;
                            gestureDownVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        }
                    }
                }
                //볼륨 조절 처리
                if (changeVolume) {
                    progress_volume.setVisibility(VISIBLE);
                    final float scroll = touchY - y;
                    // Volume moves by 1.2 × scroll × max / screenHeight steps from the start
                    // volume. Example: height 1080, max 15, start 5, scroll 360 gives (int)(6.0) +
                    // 5 = 11, clamped to 0..max.
                    int maxVoice = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Change the volume according to the scrolled position, if you can make the video scroll screen height
                    int showVolume = (int) (1.2 * scroll * maxVoice / screenHeight) + gestureDownVolume;
                    if (showVolume > maxVoice) {
                        showVolume = maxVoice;
                    } else if (showVolume < 0) {
                        showVolume = 0;
                    }
                    //조절된 음량 값을 표시한다.
                    int value = (int) (1.5 * 100 * scroll / screenHeight + gestureDownVolume * 100 / maxVoice);
                    // Bar percent is 1.5 × 100 × scroll / height plus start volume × 100 / max
                    // using integer division. With the numbers above: 50 + 500/15 = 50 + 33 = 83,
                    // clamped to 0..100.
                    if (value > 100) {
                        value = 100;
                    } else if (value < 0) {
                        value = 0;
                    }

                    //오른쪽 상단의 progressbar
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress_volume.getLayoutParams();
                    // The bar is half the screen wide and its height is that share of the screen
                    // height, for example 1080 × 0.83 = 896 px.
                    params.width = screenWidth / 2;
                    params.height = (int) (screenHeight * (value / 100f));
                    progress_volume.setLayoutParams(params);
                    progress_volume.requestLayout();

                    //볼륨 설정
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, showVolume, 0);
                } else if (changeBrightness) {
                    progress_brightness.setVisibility(VISIBLE);
                    final float scroll = touchY - y;
                    // Brightness offset on the 0–255 scale is 1.2 × 255 × scroll / height; for
                    // example scroll 540 on a 1080 px screen gives 153.
                    int setBightness = (int) (1.2 * 255 * scroll / screenHeight);
                    WindowManager.LayoutParams lp = layoutParams;
                    // Start plus offset over 255 becomes the window brightness, clamped to 1 at
                    // the top and 0.01 at the bottom. Example: start 128 plus 153 gives 281/255 ≈
                    // 1.10, so it becomes 1.
                    if ((gestureDownBrightness + setBightness) / 255 >= 1) {        //light 100%
                        lp.screenBrightness = 1f;
                    } else if ((gestureDownBrightness + setBightness) / 255 <= 0) { //light 0%
                        lp.screenBrightness = 0.01f;
                    } else {                                              //0% < light < 100%
                        lp.screenBrightness = (gestureDownBrightness + setBightness) / 255;
                    }
                    // Same bar formula as for volume, with the starting brightness as a percentage
                    // of 255.
                    int value = (int) (1.5 * 100 * scroll / screenHeight + gestureDownBrightness * 100 / 255);
                    if (value > 100) {
                        value = 100;
                    } else if (value < 0) {
                        value = 0;
                    }
                    //brightness progress size
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress_brightness.getLayoutParams();
                    params.width = screenWidth / 2;
                    params.height = (int) (screenHeight * (value / 100f));
                    progress_brightness.setLayoutParams(params);
                    progress_brightness.requestLayout();
                    //brightness setting
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    // The brightness change takes effect only when the changed layoutParams are
                    // pushed to the window manager for this view.
                    if (wm != null) {
                        wm.updateViewLayout(WindowMediaPlayerView.this, lp);
                    }
                }
                break;
        }
    }

    /**
     * Builds the view: inflates the layout, finds controls and wires their listeners, creates the
     * MediaPlayer and hooks the surface callback. It also reads skip time and study period from
     * the configuration and loads the fade animations. The player gets its listeners only in
     * surfaceCreated.
     */
    void init() {
        View.inflate(getContext(), R.layout.window_player, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);

        mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

        mHeader = findViewById(R.id.player_header);
        view_layout = findViewById(R.id.view_layout);

        mBack = (ImageView) findViewById(R.id.player_back);
        Switch sw_simple_mode = (Switch) findViewById(R.id.sw_simple_mode);
        sw_simple_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigurationManager.setWindowPlayer(getContext(), isChecked);
                // Saves the simple-mode switch to the configuration and shows a three-second info
                // line, with a fixed text when enabling and a string resource when disabling.
                showInfo(isChecked ? "심플 플레이어 모드가 설정되었습니다." : getResources().getString(R.string.message_change_basic_mode), 3000);
            }
        });

        mLoading = findViewById(R.id.player_loading);
        playerInfo = (TextView) findViewById(R.id.player_info);

        viewDialog = findViewById(R.id.view_dialog);

        mFastRewind = findViewById(R.id.player_fast_rewind);
        mPlayPause = (ImageView) findViewById(R.id.player_play);
        mFastForward = findViewById(R.id.player_fast_forward);

        mPlayerControlRight = findViewById(R.id.player_controller_right);
        mRate = (TextView) findViewById(R.id.player_rate);
        View rateup = findViewById(R.id.rate_up);
        View ratedown = findViewById(R.id.rate_down);

        subtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mBack.setOnClickListener(mFinishListener);
        mFastRewind.setOnClickListener(mFastRewindListener);
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mFastForward.setOnClickListener(mFastForwardListener);
        rateup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateUp();
            }
        });
        ratedown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateDown();
            }
        });

        // The player is created before the surface exists; surfaceCreated attaches the display and
        // every player listener, including onPrepared.
        if (player == null) {
            player = new MediaPlayer();
        }
        surfaceView = (SurfaceView) findViewById(R.id.surface_player);

        // setSecure (API 17 and up) marks the surface secure, which keeps its content out of
        // screenshots and non-secure displays; it is applied only when the configuration disallows
        // capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {     //녹화 제한
            if (!ConfigurationManager.getAllowCapture(getContext())) {
                surfaceView.setSecure(true);
            }
        }
        surfaceHolder = surfaceView.getHolder();
        // mSurfaceCallback attaches the player to the surface once it is created.
        surfaceHolder.addCallback(mSurfaceCallback);

        layout_seek_bar = findViewById(R.id.layout_seek_bar);
        currentTime = (StrokeTextView) findViewById(R.id.player_time);
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.player_seek_bar);
        rangeSeekBar.setOnRangeSeekBarListener(seekBarChangeListener);
        durationTime = (StrokeTextView) findViewById(R.id.player_length);
        durationTime.setOnClickListener(mRemainingTimeListener);

        progress_brightness = (ViewGroup) findViewById(R.id.progress_brightness);
        progress_volume = (ViewGroup) findViewById(R.id.progress_volume);

        // Local database used by saveLMSInfoToLocalDB for local playback progress.
        contentsDatabase = ContentsDatabase2.getInstance(getContext());

        mSkipTime = ConfigurationManager.getFastSeekTime(getContext());

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        initAnimation();

        mStudyTimePeriod = ConfigurationManager.getStudyTimePeriod(getContext());
        ConfigurationManager.setDebug(getContext(), false);
    }

    /**
     * Loads the fade animations; fadeOutInfo plays fadeOut on the info text.
     */
    private void initAnimation() {
        fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
    }

    /**
     * Order of startup: measure the screen and pick the subtitle size, take the window params from
     * the resize manager and override them to full size, sensor landscape and shown when locked,
     * add the view, then register HDMI and route checks, show the loading view and start
     * SetContentsTask. The study service is bound even when no window manager is available.
     */
    public void startPopup() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            if (size.x > size.y) {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
            } else {
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
            }

            layoutParams = mResizeMoveMgr.getLayoutParam();
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

            // Adding the view to the window manager is what makes the popup visible; stopPopup
            // removes it again.
            wm.addView(this, layoutParams);
            setKeepScreenOn(true);

            startHDMIReceiver();
            startMediaRouterCallback();
            startLoadingAnimation();
            // With no data, the view is shown but nothing is prepared.
            if (data != null) {
                setContents(data);
            }
        }

        //공부기록 서비스에 바인드.
        Intent intent = new Intent(getContext(), StudyHistoryInterfaceService.class);
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Teardown in a set order: save the speed, remove the window, drop the keep-awake flag,
     * unregister the HDMI and route checks, then cancel timers. stopAllTimerScheduler reads the
     * player's position for the final record, so it has to run before the player is released and
     * set to null.
     */
    public void stopPopup() {
        ConfigurationManager.setPlayRate(getContext(), mCurrentPlayRate);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeView(WindowMediaPlayerView.this);
        }
        setKeepScreenOn(false);

        stopHDMIReceiver();
        stopMediaRouterCallback();
        stopAllTimerScheduler();
        initVariables();
        if (player != null) {
            player.release();
            player = null;
        }

        // Unbinds only if a connection was made, since unbindService fails for a connection that
        // is not bound.
        if (isBind) {
            getContext().unbindService(serviceConnection);
            isBind = false;
        }
    }

    /**
     * Reapplies sticky immersive mode (API 19 and up), hiding the status and navigation bars;
     * onConfigurationChanged calls it.
     */
    public void forceFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * curTime is a position in seconds as text; anything that does not parse counts as 0. Example:
     * "95" sets mPlaySeek and mPlaySeekPosition = 95000 ms, so onPrepared takes the PREPARED_SEEK
     * path; "0" or "abc" starts from the beginning.
     */
    void preparePlayBack(String url, String curTime) {
        long position;
        try {
            position = Long.parseLong(curTime);
        } catch (NumberFormatException e) {
            position = 0;
        }
        if (position > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = position * 1000;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }
        setPlayReady(url);
    }

    /**
     * time is in seconds; it is stored as milliseconds so it compares with player positions.
     * Example: 120 becomes 120000.
     */
    void setMaxTime(long time) {
        mUseMaxTime = true;
        mMaxTime = time * 1000;
    }

    void notUseMaxTime() {
        mUseMaxTime = false;
    }

    /**
     * Sets the source with a fixed "player" header that goes with network requests, and starts
     * asynchronous preparation; mPreparedListener continues from there. An IOException hides the
     * loading view and posts PREPARED_ERROR. Any other exception from setDataSource is not caught
     * here.
     */
    void setPlayReady(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> headers = new HashMap<>();
        headers.put("player", "zoneplayer");
        if (player == null) {
            return;
        }
        try {
            player.setDataSource(getContext(), uri, headers);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopLoadingAnimation();
            mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
        }
    }

    /**
     * Fits the video inside the view while keeping its aspect ratio. Example: a 1920×1080 view
     * (ratio 1.78) with 640×480 video (1.33) keeps the height and sets width 1080 × 1.333 = 1440.
     * A 2.35:1 video keeps the width and sets height ceil(1920 / 2.35) = 818.
     */
    void changeSurfaceView() {
        double containerWidth = getWidth();
        double containerHeight = getHeight();
        double na = containerWidth / containerHeight;
        double va = mVideoWidth / (double) mVideoHeight;
        if (na < va) {
            containerHeight = containerWidth / va;
        } else {
            containerWidth = containerHeight * va;
        }
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = (int) Math.ceil(containerWidth);
        lp.height = (int) Math.ceil(containerHeight);
        surfaceView.setLayoutParams(lp);
    }

    void startLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(VISIBLE);
        }
    }

    void stopLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(GONE);
        }
    }

    /**
     * Marks playing before starting, so the timers count from the first tick.
     */
    void startPlayBack() {
        mPlaying = true;
        if (player != null) {
            player.start();
        }
    }

    /**
     * Drops the request while a seek is in progress. A target inside the last 10 s of the duration
     * is moved back 10 s: with duration 600000 and target 595000 the seek goes to 585000.
     * mBuffering and the loading view stay on until seek completion posts BUFFERING_END.
     */
    void seekTo(long time) {
        if (mBuffering) {
            return;
        }
        startLoadingAnimation();
        if (player != null) {
            long value = time;
            if (time > player.getDuration() - 10000) {
                value = time - 10000;
            }
            mBuffering = true;
            player.seekTo((int) value);
        }
    }

    /**
     * Does nothing if the player is missing or already playing. The icon change is posted to the
     * UI thread; on API 23 and up it plays the animated play-to-pause drawable, and older devices
     * get a static icon.
     */
    void resumePlay() {
        if (player != null && !player.isPlaying()) {
            mPlaying = true;
            player.start();
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                        Animatable animatable = (Animatable) mPlayPause.getDrawable();
                        animatable.start();
                    } else {
                        mPlayPause.setImageResource(R.drawable.vector_pause);
                    }
                }
            });
        }
    }

    /**
     * Mirror of resumePlay: pauses only a playing player, clears mPlaying so the timers stop
     * counting, and posts the pause-to-play icon change.
     */
    void pausePlay() {
        if (player != null && player.isPlaying()) {
            mPlaying = false;
            player.pause();
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        Animatable animatable = (Animatable) mPlayPause.getDrawable();
                        animatable.start();
                    } else {
                        mPlayPause.setImageResource(R.drawable.vector_play);
                    }
                }
            });
        }
    }

    /**
     * Removes a pending SHOW_OVERLAY so only one is queued, shows the controls and starts the
     * SHOW_PROGRESS loop, which reposts itself every second until hideOverlay removes it.
     */
    void showOverlay() {
        mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Hides the controls and stops the progress loop by removing queued SHOW_PROGRESS messages.
     */
    void hideOverlay() {
        mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);
        mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
    }

    /**
     * Returns the current position in milliseconds so SHOW_PROGRESS can time its next tick to the
     * next whole second. It returns 0 without touching the views when not prepared or while
     * seeking.
     */
    private int setOverlayProgress() {
        if (player == null || !isPrepared) {
            return 0;
        }
        if (mBuffering) {
            return 0;
        }
        int time = player.getCurrentPosition();
        int length = player.getDuration();

        rangeSeekBar.setCurrentValue(time);

        if (time >= 0) {
            currentTime.setText(Lib.millisToString(time));
        }
        if (length >= 0) {
            // In remaining-time mode with a positive length, shows "- " plus length minus time,
            // for example 600000 − 12340 = 587660 ms.
            durationTime.setText(mDisplayRemainingTime && length > 0 ? "- " + Lib.millisToString(length - time) : Lib.millisToString(length));
        }
        return time;
    }

    /**
     * Sends one last study record with the current position and play state first, then cancels the
     * DRM, capture, study, subtitle and rate timers.
     */
    void stopAllTimerScheduler() {
        if (player != null) {
            startSingleLMSSend(player.getCurrentPosition(), player.isPlaying());
        }
        stopDRMSend();
        stopDetectCaptureTimer();
        stopStudyTimer();
        cancelScheduleSubtitle();
        stopRateTimeTimer();
        stopRateStudyTimeTimer();
    }

    /**
     * Resets the play flags and stores a pause progress of 0 in the configuration.
     */
    void initVariables() {
        mPlaying = false;
        mFinished = false;
        ConfigurationManager.setPauseProgress(getContext(), 0);
    }

    /**
     * Runs on the thread-pool executor, so it does not wait behind other AsyncTasks on the serial
     * default executor.
     */
    void setContents(ZonePlayerData data) {
        new SetContentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Runs on the SetContentsTask background thread. Local play ("1") uses subtitlesPath directly;
     * otherwise the URL is fetched into a cache file. The path is written to the configuration
     * only for a non-empty local file or a fetch result of 0, but the file is handed to mSmiTrack
     * in both cases; mExistSubtitles becomes true only when the provider's onPrepared reports 0.
     */
    void setSubtitlesBundles() {
        File subtitlesFile = null;
        if (StringUtil.equals(data.isLocalPlay, "1")) {
            if (StringUtil.isNotBlank(data.subtitlesPath)) {
                File src = new File(data.subtitlesPath);
                if (src.exists() && src.length() > 0) {
                    ConfigurationManager.setSubTitlesFile(getContext(), src.getAbsolutePath());
                }
                subtitlesFile = src;
            }
        } else {
            if (StringUtil.isNotBlank(data.subtitlesUrl)) {
                File file = mSubtitlesFileMgr.createCacheFile(getContext(), data.subtitlesUrl);
                int result = mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesUrl, file);
                if (result == 0) {
                    ConfigurationManager.setSubTitlesFile(getContext(), file.getAbsolutePath());
                }
                subtitlesFile = file;
            }
        }
        if (mSmiTrack != null && subtitlesFile != null) {
            mSmiTrack.setTimeProvider(mMediaTimeProvider, data.mrl, subtitlesFile.getAbsolutePath(), data.subtitlesCharset);
        }
    }

    /**
     * Marks playing and starts the one-second study tick, first run after one second; a call while
     * the timer exists leaves it running.
     */
    void startStudyTimer() {
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    /**
     * Runs only when the study period is above 9 s. It stops any running rate timer first, so base
     * time counts in a fresh 200 ms tick from now.
     */
    private void startRateTimeTimer() {
        if (mStudyTimePeriod > 9) {
            stopRateTimeTimer();
            if (mTimerRateTime == null) {
                mTimerRateTime = new Timer();
                mTimerRateTime.schedule(new RateTimerTask(), 0, 200);
            }
        }
    }

    private void stopRateTimeTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    /**
     * Unlike the rate timer, this one is not restarted if it already exists. Example: period 60
     * sends the first record after 60000 ms and then every 60000 ms.
     */
    private void startRateStudyTimeTimer() {
        if (mStudyTimePeriod > 9) {
            if (mTimerRateStudyTime == null) {
                mTimerRateStudyTime = new Timer();
                mTimerRateStudyTime.schedule(new RateStudyTimerTask(), mStudyTimePeriod * 1000, mStudyTimePeriod * 1000);
            }
        }
    }

    private void stopRateStudyTimeTimer() {
        if (mTimerRateStudyTime != null) {
            mTimerRateStudyTime.cancel();
            mTimerRateStudyTime = null;
        }
    }

    /**
     * Does nothing when the configuration allows capture; otherwise it scans for listed processes
     * every 3 s, starting 3 s from now.
     */
    void startDetectCaptureTimer() {
        if (ConfigurationManager.getAllowCapture(getContext())) {
            return;
        }
        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
        }
    }

    void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    /**
     * Both arguments are in seconds. A delay of 0 turns polling off, and a smaller positive delay
     * is raised to 10; the first delay is not raised. Example: startDRMSend(5, 5) polls first at
     * 5000 ms and then every 10000 ms.
     */
    void startDRMSend(long firstDelay, long delay) {
        if (delay == 0) return;
        stopDRMSend();
        timerDRM = new Timer();
        if (delay < 10) {
            delay = 10;
        }
        timerDRM.schedule(new DRMTimerTask(), firstDelay * 1000, delay * 1000);
    }

    void stopDRMSend() {
        if (timerDRM != null) {

            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Acts only once subtitles exist. The view's visibility follows the subtitle setting, and the
     * SCHEDULE_SUBTITLE loop is restarted; removing first keeps a single 500 ms loop even though
     * both PREPARED and the provider's onPrepared call this.
     */
    void scheduleSubtitleListener() {
        if (mExistSubtitles) {
            if (ConfigurationManager.getUseSubtitles(getContext())) {
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        subtitlesView.setVisibility(VISIBLE);
                    }
                });
            } else {
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        subtitlesView.setVisibility(GONE);
                    }
                });
            }
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
            mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
        }
    }

    /**
     * Ends the 500 ms subtitle loop by removing its pending message.
     */
    void cancelScheduleSubtitle() {
        if (mExistSubtitles)
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
    }

    /**
     * Does nothing before preparation. On a new thread it writes local progress, builds the JSON
     * record and sends it as message 1 with the JSON text in the bundle. Afterwards base time,
     * study time and mMaxTime are reset to 0, so each record covers only the time since the last.
     */
    void startSingleLMSSend(final long position, final boolean isPlaying) {
        if (!isPrepared) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long seconds = position / 1000;
                saveLMSInfoToLocalDB(seconds, mStudyTime, mMaxTime / 1000);

                if (data == null) {
                    return;
                }

                String maxTime = "";
                // progress-time is sent in milliseconds, while the local database gets seconds:
                // mMaxTime 125000 is sent as "125000" and stored as 125.
                if (mMaxTime > 0) {
                    maxTime = Long.toString(mMaxTime);
                }

                JSONObject jsonRequest = new JSONObject();
                try {
                    jsonRequest.put("course-id", data.courseID);
                    jsonRequest.put("lecture-id", data.lectureID);
                    // base-time and rate-time are minutes with one decimal; see getBaseTime and
                    // getRateTime.
                    jsonRequest.put("base-time", getBaseTime());
                    jsonRequest.put("rate-time", getRateTime());
                    jsonRequest.put("current-position", seconds);
                    jsonRequest.put("progress-time", maxTime);
                    jsonRequest.put("bookmark-list", makeBookmarkList());
                    jsonRequest.put("is-playing", isPlaying);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putString("key_study_history", jsonRequest.toString());

                Message msg = Message.obtain(null, 1, jsonRequest);
                msg.setData(bundle);

                try {
                    studyHistoryService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                mBaseTime = 0;
                mStudyTime = 0;
                mMaxTime = 0;
            }
        }).start();
    }

    /**
     * Joins the start times of the bookmarks, skipping null entries and blank times, for example
     * "12,340". An empty bookmark list gives "".
     */
    private String makeBookmarkList() {
        StringBuilder sb = new StringBuilder();
        for (BookmarkData bookmarkData : data.arrayListBookmark) {
            if (bookmarkData == null) {
                continue;
            }
            if (StringUtil.isBlank(bookmarkData.startTime)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            try {
                sb.append(bookmarkData.startTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Writes only for local play ("1") with a non-blank fileId. A progress time of 0 or less is
     * stored as null.
     */
    private void saveLMSInfoToLocalDB(long second, long studyTime, long progressTime) {
        if (data == null) {
            return;
        }
        if (!StringUtil.equals(data.isLocalPlay, "1")) {
            return;
        }
        if (!StringUtil.isNotBlank(data.fileId)) {
            return;
        }
        if (progressTime > 0) {
            contentsDatabase.saveStudyProgress(data.fileId, Long.toString(second), Long.toString(studyTime), Long.toString(progressTime));
        } else {
            contentsDatabase.saveStudyProgress(data.fileId, Long.toString(second), Long.toString(studyTime), null);
        }
    }

    /**
     * Registers for the two HDMI broadcasts only when the configuration disallows external display
     * and no receiver is registered yet.
     */
    void startHDMIReceiver() {
        if (hdmiReceiver != null) {
            return;
        }
        if (!ConfigurationManager.getAllowMiracast(getContext())) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
            intentFilter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
            hdmiReceiver = new HDMIPluggedReceiver();
            getContext().registerReceiver(hdmiReceiver, intentFilter);
        }
    }

    /**
     * Unregisters only when the configuration still disallows external display, matching the
     * condition under which startHDMIReceiver registered.
     */
    void stopHDMIReceiver() {
        if (! ConfigurationManager.getAllowMiracast(getContext())) {
            if (hdmiReceiver != null) {
                getContext().unregisterReceiver(hdmiReceiver);
                hdmiReceiver = null;
            }
        }
    }

    /**
     * API 17 and up, and only when external display is disallowed and no callback is registered
     * yet. It checks the live-video route that is selected right now, pausing and ending the popup
     * if that route has a presentation display, then registers a callback that does the same on
     * later changes.
     */
    void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }
        if (!ConfigurationManager.getAllowMiracast(getContext())) {
            mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
            if (mMediaRouter != null) {
                MediaRouter.RouteInfo routeInfo = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
                Display presentationDisplay = routeInfo.getPresentationDisplay();
                if (presentationDisplay != null) {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                    dialogMiracastDetect();
                }
            }
            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    Display presentationDisplay = info.getPresentationDisplay();
                    if (presentationDisplay != null) {
                        if (player != null && player.isPlaying()) {
                            player.pause();
                        }
                        dialogMiracastDetect();
                    }
                }
            };
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

    /**
     * Removes the route callback and clears it, so startMediaRouterCallback can register again;
     * the router reference is kept.
     */
    void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        if (mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }
        if (! ConfigurationManager.getAllowMiracast(getContext())) {
            if (mMediaRouter != null) {
                mMediaRouter.removeCallback(mMediaRouterCallback);
                mMediaRouterCallback = null;
            }
        }
    }

    /**
     * Builds the GET URL for DRM polling. It returns null without a context or without a non-blank
     * userId and drmAuthUrl. The separator is "?" unless the base URL already contains one, and
     * then it is "&". drmauthid and extinfo are UTF-8 URL-encoded with the raw value as fallback,
     * userid goes through Uri.encode, and MODE is DRM for local play and STREAMING otherwise.
     */
    String makeDRMURL(ZonePlayerData data) {
        if (getContext() == null) {
            return null;
        }
        String url = null;
        if (data != null && StringUtil.isNotBlank(data.userId) && StringUtil.isNotBlank(data.drmAuthUrl)) {
            String ampersand = data.drmAuthUrl.contains("?") ? "&" : "?";
            String drmAuthId = "";
            if (StringUtil.isNotBlank(data.drmAuthId)) {
                try {
                    drmAuthId = URLEncoder.encode(data.drmAuthId, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    drmAuthId = data.drmAuthId;
                }
            }
            String extInfo = "";
            if (StringUtil.isNotBlank( data.extInfo)) {
                try {
                    extInfo = URLEncoder.encode(data.extInfo, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    extInfo = data.extInfo;
                }
            }
            url = data.drmAuthUrl + ampersand + "userid" + "=" + Uri.encode(data.userId)
                    + "&" + "drmauthid" + "=" + drmAuthId
                    + "&" + "extinfo" + "=" + extInfo
                    + "&" + "deviceinfo" + "=" + Lib.getAndroidID(getContext())
                    + "&" + "status" + "=1&"
                    + "MODE" + "=" + (StringUtil.equals(data.isLocalPlay, "1") ? "DRM" : "STREAMING");
        }
        return url;
    }

    /**
     * Handles a reply that is not JSON: a body that is "0" after trimming shows the DRM error with
     * no message, which pauses and stops the popup.
     */
    private void parseDRMPlainResponse(String responseBody) {
        if (responseBody != null && responseBody.trim().equals("0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    /**
     * Only code "0" counts as a denial: playback is paused and dialogDRMError is shown with the
     * server's message, if any. Other codes and a missing code are ignored, and a JSON read error
     * is only logged.
     */
    void parseDRMResponse(JSONObject jsonResponse) {
        if (jsonResponse != null) {
            try {
                String code = jsonResponse.has("code") ? jsonResponse.getString("code") : null;
                String message = jsonResponse.has("message") ? jsonResponse.getString("message") : null;
                if (StringUtil.equals(code, "0")) {
                    if (player != null && player.isPlaying()) {
                        pausePlay();
                    }
                    dialogDRMError(message);
                }
            } catch (JSONException e) {
                Lib.log("drm auth response json fail: " + jsonResponse.toString());
            }
        }
    }

    /**
     * Cancels the previous toast so quick messages replace each other instead of queuing up.
     */
    void toast(String text) {
        if (getContext() == null) {
            return;
        }
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Runs every 200 ms and adds 0.2 s to base time while playing; 10 s of playback is 50 ticks,
     * about 10.0.
     */
    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished) {
                mBaseTime += 0.2;
            }
        }
    }

    /**
     * Steps the speed by 0.1 up or down and rounds it through Lib.formatRateString. A result
     * outside RATE_MIN..mCurrentRateMax undoes the step, so pressing up at 3.0 leaves 3.0. If
     * applying PlaybackParams throws, a toast is shown and mCurrentPlayRate keeps the new value.
     */
    void setRateDelta(boolean vol) {
        if (vol) {
            mCurrentPlayRate += 0.1f;
        } else {
            mCurrentPlayRate -= 0.1f;
        }

        String rateStr = Lib.formatRateString(mCurrentPlayRate);
        float newRate = Float.parseFloat(rateStr);
        if (RATE_MIN <= newRate && mCurrentRateMax >= newRate) {
            try {
                PlaybackParams playbackParams = player.getPlaybackParams();
                playbackParams.setSpeed(newRate);
                player.setPlaybackParams(playbackParams);
                mRate.setText(String.format("%s", newRate));
            } catch (Exception e) {
                e.printStackTrace();
                toast(getContext().getString(R.string.toast_speed_fail));
            }
        } else {
            if (vol) {
                mCurrentPlayRate -= 0.1f;
            } else {
                mCurrentPlayRate += 0.1f;
            }
        }
    }

    /**
     * Hands playback back to a full-screen activity. It stores position and progress limit in
     * seconds and the study time in data, stops the popup service and picks the activity: rateOff
     * "1" gets MediaPlayerActivity, decoder mode 0 gets MediaPlayer2Activity on API 23 and up
     * (MediaPlayerActivity below), and other modes get ExoPlayer2Activity.
     */
    OnClickListener mBackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ConfigurationManager.setWindowPlayer(getContext(), false);
            data.playCurTime = Long.toString(player.getCurrentPosition() / 1000);
            data.studyTime =  Long.toString(mStudyTime);
            if (mUseMaxTime) {
                data.progressTime = Long.toString(mMaxTime / 1000);
            } else {
                data.progressTime = "";
            }

            PopupPlayerService service = new PopupPlayerService();
            service.stopService(getContext());

            Intent intent;
            if (StringUtil.equals(data.rateOff, "1")) {
                MediaPlayerActivity.setContentsData(data, null);
                intent = new Intent(mContext, MediaPlayerActivity.class);
            } else {
                if (ConfigurationManager.getDecoderMode(mContext) == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MediaPlayer2Activity.setContentsData(data, null);
                        intent = new Intent(mContext, MediaPlayer2Activity.class);
                    } else {
                        MediaPlayerActivity.setContentsData(data, null);
                        intent = new Intent(mContext, MediaPlayerActivity.class);
                    }
                } else {
                    ExoPlayer2Activity.setContentsData(data, null);
                    intent = new Intent(mContext, ExoPlayer2Activity.class);
                }
            }
            intent.setAction(ACTION_RETURN_FROM_POPUP);
            // The platform requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
            // context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    /**
     * Close button: stops the popup service through a new PopupPlayerService instance.
     */
    OnClickListener mFinishListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            PopupPlayerService service = new PopupPlayerService();
            service.stopService(getContext());
        }
    };

    View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };

    /**
     * Seeks only when the thumb is released. With a limit set, a target past mMaxTime is clamped:
     * with mMaxTime 300000, dropping at 420000 seeks to 300000 and shows a toast. The time text is
     * set straight to the target, because setOverlayProgress returns early while mBuffering is
     * true.
     */
    RangeSeekBar.OnRangeSeekBarChangeListener seekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object minValue) {
            int value = (Integer) minValue;
            if (mUseMaxTime) {
                if (value > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(value);
                    setOverlayProgress();
                    currentTime.setText(Lib.millisToString(value));
                }
            } else {
                seekTo(value);
                setOverlayProgress();
                currentTime.setText(Lib.millisToString(value));
            }
        }
    };

    /**
     * surfaceCreated attaches the player to the new surface and registers every player callback;
     * the player is created here too if it is null.
     */
    SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (player == null) {
                player = new MediaPlayer();
            }
            player.setDisplay(holder);
            player.setOnPreparedListener(mPreparedListener);
            player.setOnErrorListener(mErrorListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            player.setOnCompletionListener(mCompletionListener);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Shows the pause icon and delays the start: 1000 ms before PREPARED_SEEK when a resume
     * position is pending, 500 ms before PREPARED otherwise.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mPlayPause.setImageResource(R.drawable.vector_pause);

            if (mPlaySeek) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED_SEEK, 1000);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED, 500);
            }
        }
    };

    /**
     * Every completed seek, including the resume seek and the replay seek to 0, clears mBuffering
     * and hides the loading view through BUFFERING_END.
     */
    MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
        }
    };

    /**
     * Any player error stops the popup service and shows a long network toast. Returning true
     * marks the error handled, so MediaPlayer does not go on to call the completion listener.
     */
    MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            PopupPlayerService service = new PopupPlayerService();
            service.stopService(getContext());
            Lib.toaster(getContext(), "네트워크 환경이 원활하지 않습니다. 네트워크 연결 상태를 확인해주세요.", Toast.LENGTH_LONG);
            return true;
        }
    };

    /**
     * Stores the new video size and lets the handler resize the surface on its looper.
     */
    MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        }
    };

    /**
     * Waits 500 ms, then END_REACHED resets the state and shows the end dialog.
     */
    MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 500);
        }
    };

    /**
     * Steps back mSkipTime seconds, stopping at 0: at 7000 ms with a 10 s skip the target -3000
     * becomes 0.
     */
    OnClickListener mFastRewindListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            long backTime = player.getCurrentPosition() - mSkipTime * 1000;
            if (backTime < 0) {
                backTime = 0;
            }
            seekTo(backTime);
        }
    };

    /**
     * Steps forward mSkipTime seconds. With a limit, anything past mMaxTime is clamped with a
     * toast: at 295000 with a 10 s skip and mMaxTime 300000 it seeks to 300000. Targets near the
     * end are pulled back by seekTo's last-10-seconds rule.
     */
    OnClickListener mFastForwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            long forwardTime = player.getCurrentPosition() + mSkipTime * 1000;
            if (mUseMaxTime) {
                if (forwardTime > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(forwardTime);
                }
            } else {
                seekTo(forwardTime);
            }
        }
    };

    /**
     * Toggles play and pause directly on the player, updates mPlaying and the icon in the same way
     * as pausePlay and resumePlay, then shows the overlay.
     */
    OnClickListener mPlayPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            Animatable animatable = (Animatable) mPlayPause.getDrawable();
                            animatable.start();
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
                            Animatable animatable = (Animatable) mPlayPause.getDrawable();
                            animatable.start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.vector_pause);
                        }
                    }
                });
            }
            showOverlay();
        }
    };

    /**
     * Speed buttons step the rate and show the overlay so the new value in mRate is visible.
     */
    public void onRateUp() {
        setRateDelta(true);
        showOverlay();
    }

    public void onRateDown() {
        setRateDelta(false);
        showOverlay();
    }

    /**
     * Runs on the main thread. With a server message it only shows that message and leaves
     * playback as it is; without one it shows the default DRM text, pauses and stops the popup
     * service.
     */
    void dialogDRMError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (StringUtil.isNotBlank(message)) {
                    toast(message);
                } else {
                    toast(getResources().getString(R.string.dialog_message_drm_error));
                    pausePlay();
                    PopupPlayerService service = new PopupPlayerService();
                    service.stopService(getContext());
                }
            }
        });
    }

    /**
     * Shown when an external display is detected: toasts, pauses and stops the popup service.
     */
    void dialogMiracastDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_miracast_detect));
                pausePlay();
                PopupPlayerService service = new PopupPlayerService();
                service.stopService(getContext());
            }
        });
    }

    /**
     * Stops the capture scan first, so more scan hits are not queued, then pauses and stops the
     * popup service.
     */
    void dialogCaptureDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_detect_capture));
                stopDetectCaptureTimer();
                pausePlay();

                PopupPlayerService service = new PopupPlayerService();
                service.stopService(getContext());
            }
        });
    }

    /**
     * The OK button restarts from "0" and the cancel button continues from data.playCurTime; both
     * hide the dialog and call preparePlayBack, so preparation waits for the user's choice.
     */
    void dialogPlayContinue(String time) {
        if (viewDialog == null) {
            return;
        }
        viewDialog.setVisibility(VISIBLE);
        TextView tv_message = (TextView) viewDialog.findViewById(R.id.tv_message);
        TextView tv_ok = (TextView) viewDialog.findViewById(R.id.tv_ok);
        TextView tv_cancel = (TextView) viewDialog.findViewById(R.id.tv_cancel);

        tv_message.setText(String.format(getResources().getString(R.string.dialog_message_continue_yes_no), time));
        tv_ok.setText(getResources().getString(R.string.play_first));
        tv_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDialog.setVisibility(GONE);
                preparePlayBack(data.mrl, "0");
            }
        });
        tv_cancel.setText(getResources().getString(R.string.play_continue));
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDialog.setVisibility(GONE);
                preparePlayBack(data.mrl, data.playCurTime);
            }
        });
    }

    /**
     * Replay resets the flags, shows loading, seeks to 0 and resumes; seek completion clears the
     * loading view. Close sends a final study record with the current position, then stops the
     * popup service.
     */
    void dialogEndReached() {
        if (viewDialog == null) {
            return;
        }
        viewDialog.setVisibility(VISIBLE);
        TextView tv_message = (TextView) viewDialog.findViewById(R.id.tv_message);
        TextView tv_ok = (TextView) viewDialog.findViewById(R.id.tv_ok);
        TextView tv_cancel = (TextView) viewDialog.findViewById(R.id.tv_cancel);

        tv_message.setText(getResources().getString(R.string.dialog_message_end_reached));
        tv_ok.setText(getResources().getString(R.string.replay_first));
        tv_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDialog.setVisibility(GONE);
                initVariables();
                startLoadingAnimation();
                if (player != null) {
                    player.seekTo(0);
                }
                resumePlay();
            }
        });
        tv_cancel.setText(getResources().getString(R.string.close));
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDialog.setVisibility(GONE);
                if (player != null) {
                    long currentTime = player.getCurrentPosition();
                    boolean isPlaying = player.isPlaying();
                    startSingleLMSSend(currentTime, isPlaying);
                }

                PopupPlayerService service = new PopupPlayerService();
                service.stopService(getContext());
            }
        });
    }

    /**
     * Posts a toast that puts the numeric code in front of a fixed network message; PREPARED_ERROR
     * uses code 100.
     */
    void dialogError(final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(errorCode + " 네트워크 환경이 원활하지 않습니다. 네트워크 연결 상태를 확인해주세요.");
            }
        });
    }

    /**
     * Ignores blank text. Shows the info line and restarts its fade timer, so a newer message gets
     * its full duration.
     */
    public void showInfo(String text, int duration) {
        if (StringUtil.isBlank(text)) {
            return;
        }
        playerInfo.setVisibility(VISIBLE);
        playerInfo.setText(text);
        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    /**
     * Shows the info line with no fade and removes any pending fade; it stays until hideInfo
     * schedules one.
     */
    private void showInfo(String text) {
        playerInfo.setVisibility(VISIBLE);
        playerInfo.setText(text);
        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
    }

    private void hideInfo(int duration) {
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    /**
     * Plays the fade only if the text is visible, then sets it to INVISIBLE so it keeps its layout
     * space.
     */
    private void fadeOutInfo() {
        if (playerInfo.getVisibility() == View.VISIBLE) {
            playerInfo.startAnimation(fadeOut);
            playerInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dispatches the message codes on the looper that created mMediaPlayerHandler. Through
     * WeakHandler it holds the view weakly and reaches it with getOwner.
     */
    static class MediaPlayerHandler extends WeakHandler<WindowMediaPlayerView> {
        public MediaPlayerHandler(WindowMediaPlayerView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            WindowMediaPlayerView owner = getOwner();
            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    owner.hideOverlay();
                    break;
                case SURFACE_SIZE:
                    owner.changeSurfaceView();
                    break;
                case SHOW_OVERLAY:
                    if (!owner.mShowing) {
                        owner.mShowing = true;
                        if (owner.player != null && owner.player.isPlaying()) {
                            owner.mPlayPause.setImageResource(R.drawable.vector_pause);
                        } else {
                            owner.mPlayPause.setImageResource(R.drawable.vector_play);
                        }
                        owner.mHeader.setVisibility(VISIBLE);
                        owner.view_layout.setVisibility(VISIBLE);
                        owner.mPlayerControlRight.setVisibility(VISIBLE);
                        owner.layout_seek_bar.setVisibility(VISIBLE);
                    }
                    break;
                case HIDE_OVERLAY:
                    if (owner.mShowing) {
                        owner.mHeader.setVisibility(GONE);
                        owner.view_layout.setVisibility(GONE);
                        owner.mPlayerControlRight.setVisibility(GONE);
                        owner.layout_seek_bar.setVisibility(GONE);
                        owner.mShowing = false;
                    }
                    break;
                case SHOW_PROGRESS:
                    pos = owner.setOverlayProgress();
                    msg = obtainMessage(SHOW_PROGRESS);
                    // Reposts itself timed to the next whole second of playback: at position 12340
                    // the next tick comes in 1000 − 340 = 660 ms; a return of 0 gives a 1000 ms
                    // wait.
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                    break;
                // Order matters: mark prepared, size the surface, start playing, hide loading.
                // With data present it also starts the study and rate timers and sets the seek bar
                // range to 0..duration. Then come the subtitle loop, capture scan, the saved speed
                // (API 23 and up) and DRM polling.
                case PREPARED:
                    owner.isPrepared = true;
                    owner.changeSurfaceView();
                    owner.startPlayBack();
                    owner.stopLoadingAnimation();
                    // video loading rect hidden

                    if (owner.data != null) {
                        owner.startStudyTimer();
                        owner.startRateTimeTimer();
                        if (owner.player != null) {
                            int length = owner.player.getDuration();
                            owner.rangeSeekBar.setRangeValues(0, length);
                        }
                        owner.startRateStudyTimeTimer();
                    }

                    owner.scheduleSubtitleListener();
                    owner.startDetectCaptureTimer();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String rateStr = Lib.formatRateString(owner.mCurrentPlayRate);
                        float newRate = Float.parseFloat(rateStr);
                        try {
                            PlaybackParams playbackParams = owner.player.getPlaybackParams();
                            playbackParams.setSpeed(newRate);
                            owner.player.setPlaybackParams(playbackParams);
                            owner.mRate.setText(String.format("%s", newRate));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (StringUtil.isNotBlank(owner.data.drmAuthTime)) {
                        if (StringUtil.isNotBlank(owner.data.drmAuthTime)) {
                            if (! StringUtil.equals(owner.data.drmAuthTime, "0")) {
                                int period;
                                try {
                                    period = Integer.parseInt(owner.data.drmAuthTime.trim());
                                } catch (NumberFormatException e) {
                                    period = 0;
                                }
                                // drmAuthTime is in seconds and is used for both the first delay
                                // and the period; a value that does not parse becomes 0, which
                                // startDRMSend treats as off. Example: "30" polls at 30 s and then
                                // every 30 s.
                                owner.startDRMSend(period, period);
                            }
                        }
                    }
                    break;
                // Same as PREPARED, but after starting it seeks to the saved resume position.
                // mBuffering is not set here, so the seek-complete BUFFERING_END only hides the
                // loading view, which is already hidden.
                case PREPARED_SEEK:
                    owner.isPrepared = true;
                    owner.changeSurfaceView();
                    owner.startPlayBack();
                    if (owner.player != null) {
                        owner.player.seekTo((int) owner.mPlaySeekPosition);
                    }
                    owner.stopLoadingAnimation();
                    if (owner.data != null) {
                        owner.startStudyTimer();
                        owner.startRateTimeTimer();
                        if (owner.player != null) {
                            int length = owner.player.getDuration();
                            owner.rangeSeekBar.setRangeValues(0, length);
                        }
                        owner.startRateStudyTimeTimer();
                    }
                    owner.scheduleSubtitleListener();
                    owner.startDetectCaptureTimer();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String rateStr = Lib.formatRateString(owner.mCurrentPlayRate);
                        float newRate = Float.parseFloat(rateStr);
                        try {
                            PlaybackParams playbackParams = owner.player.getPlaybackParams();
                            playbackParams.setSpeed(newRate);
                            owner.player.setPlaybackParams(playbackParams);
                            owner.mRate.setText(String.format("%s", newRate));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (StringUtil.isNotBlank(owner.data.drmAuthTime)) {
                        if (StringUtil.isNotBlank(owner.data.drmAuthTime)) {
                            if (! StringUtil.equals(owner.data.drmAuthTime, "0")) {
                                int period;
                                try {
                                    period = Integer.parseInt(owner.data.drmAuthTime.trim());
                                } catch (NumberFormatException e) {
                                    period = 0;
                                }
                                owner.startDRMSend(period, period);
                            }
                        }
                    }
                    break;
                // Shows the error toast only if nothing is playing yet.
                case PREPARED_ERROR:
                    if (!owner.mPlaying) {
                        owner.dialogError(100);
                    }
                    break;
                case FADE_OUT_INFO:
                    owner.fadeOutInfo();
                    break;
                case BUFFERING_END:
                    owner.mBuffering = false;
                    owner.stopLoadingAnimation();
                    break;
                // Clears mPlaying so the timers stop counting, switches the icon to play (animated
                // on API 23 and up), and opens the replay or close dialog.
                case END_REACHED:
                    owner.mPlaying = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        owner.mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        Animatable animatable = (Animatable) owner.mPlayPause.getDrawable();
                        animatable.start();
                    } else {
                        owner.mPlayPause.setImageResource(R.drawable.vector_play);
                    }
                    owner.dialogEndReached();
                    break;
                // Pushes the current position in milliseconds to the subtitle track every 500 ms;
                // the loop goes on until cancelScheduleSubtitle removes the message.
                case SCHEDULE_SUBTITLE:
                    if (owner.player != null) {
                        owner.mSmiTrack.onTimedEvent(0, owner.player.getCurrentPosition());
                    }
                    owner.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
                    break;
            }
        }
    }

    /**
     * Runs every second on the timer thread: adds one second of study time while playing, and with
     * a limit set raises mMaxTime to the current position. For example, 120000 becomes 130500 when
     * playback has reached 130500.
     */
    class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished) {
                mStudyTime += 1;
            }
            if (mUseMaxTime && !mFinished) {
                long time = player.getCurrentPosition();
                if (time > mMaxTime) {
                    mMaxTime = time;
                }
            }
        }
    }

    /**
     * Periodic version of startSingleLMSSend: it builds and sends the same JSON record, but does
     * not write the local database and resets only base time, so study time and mMaxTime keep
     * growing between sends.
     */
    private class RateStudyTimerTask extends TimerTask {
        @Override
        public void run() {
            if (player == null || mStudyTimePeriod <= 9) {
                return;
            }
            String maxTime = "";
            if (mMaxTime > 0) {
                maxTime = Long.toString(mMaxTime);
            }
            JSONObject jsonRequest = new JSONObject();
            boolean isPlaying = player.isPlaying();
            try {
                jsonRequest.put("course-id", data.courseID);
                jsonRequest.put("lecture-id", data.lectureID);
                jsonRequest.put("base-time", getBaseTime());
                jsonRequest.put("rate-time", getRateTime());
                jsonRequest.put("current-position", player.getCurrentPosition() / 1000);
                jsonRequest.put("progress-time", maxTime);
                jsonRequest.put("bookmark-list", makeBookmarkList());
                jsonRequest.put("is-playing", isPlaying);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putString("key_study_history", jsonRequest.toString());

            Message msg = Message.obtain(null, 1, jsonRequest);
            msg.setData(bundle);

            try {
                studyHistoryService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            mBaseTime = 0;
        }
    }

    /**
     * A true "state" extra on either HDMI broadcast pauses playback and ends the popup with the
     * external-display message.
     */
    class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                    || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                boolean state = intent.getBooleanExtra("state", false);
                if (state) {
                    if (player != null && player.isPlaying()) {
                        pausePlay();
                    }
                    dialogMiracastDetect();
                }
            }
        }
    }

    /**
     * Every 3 s, checks each name in a fixed list with Lib.isRunningProcess and posts a pause and
     * the capture dialog for each match; the dialog stops this timer.
     */
    class DetectCaptureTask extends TimerTask {
        final String[] detectProcess = {"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

        @Override
        public void run() {
            for (final String name : detectProcess) {
                boolean detect = Lib.isRunningProcess(getContext(), name);
                if (detect) {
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
     * Runs on the DRM timer thread, so the blocking GET does not hold up the UI. A non-blank reply
     * that parses as JSON goes to parseDRMResponse; any other text goes to parseDRMPlainResponse.
     * Blank replies are ignored.
     */
    class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            if (data != null) {
                String url = makeDRMURL(data);
                NetworkManager networkManager = new NetworkManager(getContext());
                String strResponse = networkManager.httpGet(url);
                if (StringUtil.isNotBlank(strResponse)) {
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(strResponse);
                    } catch (JSONException e) {
                        parseDRMPlainResponse(strResponse);
                        return;
                    }
                    parseDRMResponse(responseJson);
                }
            }
        }
    }

    /**
     * Loads content in three stages: onPreExecute clears the subtitle text on the UI thread,
     * doInBackground waits one second and loads subtitles if enabled, and onPostExecute restores
     * the saved values and starts preparation or the resume dialog.
     */
    private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {
        ZonePlayerData playerData;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            subtitlesView.setText("");
        }

        @Override
        protected Void doInBackground(ZonePlayerData... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playerData = params[0];
            if (ConfigurationManager.getUseSubtitles(getContext())) {
                setSubtitlesBundles();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // studyTime and progressTime are seconds as text; a value that fails to parse
                // leaves the field at its current value.
                mStudyTime = Long.parseLong( playerData.studyTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                mMaxTime = Long.parseLong(playerData.progressTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A positive progress time turns on the limit and becomes milliseconds through
            // setMaxTime, so "120" allows seeking up to 120000 ms; otherwise the limit is off.
            if (mMaxTime > 0) {
                setMaxTime(mMaxTime);
            } else {
                notUseMaxTime();
            }

            // 재생속도 설정
            mCurrentPlayRate = ConfigurationManager.getPlayRate(getContext());

            // A saved position that is non-blank and not "0" opens the resume dialog showing it as
            // time, for example "754" is shown as millisToString(754000); otherwise playback is
            // prepared from the start. When started from startPopup, playerData and data are the
            // same object.
            if (StringUtil.isNotBlank(playerData.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
                long seconds;
                try {
                    seconds = Long.parseLong(data.playCurTime);
                } catch (NumberFormatException e) {
                    seconds = 0;
                }
                String playCurTime = Lib.millisToString(seconds * 1000);
                dialogPlayContinue(playCurTime);
            } else {
                preparePlayBack(playerData.mrl, "0");
            }
        }
    }

    /**
     * Connects MultiSmiTrack to this view: it passes setup calls to the track's listener, records
     * whether subtitles loaded, and shows each cue's text. Time is pushed through onTimedEvent
     * from the SCHEDULE_SUBTITLE loop, so getCurrentTimeUs returns 0 and the notify methods are
     * empty.
     */
    class PlayerMediaTimeProvider implements MediaTimeProvider {
        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String name, String language, String url) {
            if (StringUtil.isNotBlank(language)) {
                listener.initialize(name, language, url);
            } else {
                listener.initialize(name, url);
            }
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> array) {
            if (listener != null) {
                listener.initialize(array);
            }
        }

        @Override
        public void onPrepared(int result) {
            if (result == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int result, final ArrayList<SubtitlesData> array) {
            // A result of 0 marks subtitles present and starts the display loop at once, in case
            // the PREPARED case ran before the track was ready.
            if (result == 0) {
                mExistSubtitles = true;
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> titles = new ArrayList<String>();
                        for (int i = 0; i< array.size(); i++) {
                            titles.add(array.get(i).subtitlesTitle);
                        }
                    }
                });
                scheduleSubtitleListener();
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
            return 0;
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
        }
    
        @Override
        public void onData(SmiData data) {
            // Cue text is read as HTML, so markup in the subtitle file shows up as styled text.
            subtitlesView.setText(Html.fromHtml(data.getText()));
        }
    }

    /**
     * Rounds up to one decimal and formats with Locale.US so the separator is a dot: 2.25 gives
     * ceil(22.5) / 10 = 2.3, and 2.0 stays "2.0".
     */
    private String getFormatDouble(double value) {
        double d = value;
        d = Math.ceil(d * 10.0) / 10.0;
        return String.format(Locale.US,"%.1f", d);
    }

    /**
     * Base time in minutes: 90 s of counted playback gives 1.5, sent as "1.5".
     */
    private String getBaseTime() {
        float base = mBaseTime;
        float f = base / 60;
        return getFormatDouble(f);
    }

    /**
     * Base time multiplied by the current speed, in minutes: 90 s at 1.5× is 135 / 60 = 2.25, sent
     * as "2.3".
     */
    private String getRateTime() {
        float base = mBaseTime;
        float time = base * mCurrentPlayRate;
        return getFormatDouble(time / 60);
    }
}
