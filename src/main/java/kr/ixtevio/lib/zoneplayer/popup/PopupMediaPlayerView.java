/*
 * Plays a video in a floating window that is added straight to the WindowManager, using an Android
 * MediaPlayer on a SurfaceView with overlay controls for seeking, skipping, play/pause and
 * playback speed. startPopup adds the view, registers HDMI and media-route watchers and runs
 * SetContentsTask. That task loads subtitles off the main thread, then parses study and progress
 * times and calls preparePlayBack. The player's prepared callback posts PREPARED or PREPARED_SEEK
 * to MediaPlayerHandler, which starts playback and every timer. The timers count study time, add
 * up speed-weighted watched time, broadcast study history, poll a DRM URL and look for
 * screen-sharing processes, all through shared fields such as mStudyTime, mMaxTime and mBaseTime.
 * stopPopup must be called to remove the window, send a last report and release the player.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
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
 * Implements ResizeMoveMgrListener so PopupWindowResizeMoveMgr can report taps back through
 * onEvent, while onTouchEvent hands it every raw touch for dragging and resizing the window.
 */
public class PopupMediaPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine, NetworkDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {

    /**
     * Values of Message.what that MediaPlayerHandler switches on; they are posted from player
     * callbacks, overlay toggles and the subtitle loop so that the view work runs on the handler's
     * thread.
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

    /**
     * Action set on the intent that mBackListener uses to reopen a full-screen player activity.
     */
    public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

    Context mContext;
    ZonePlayerData data;
    ContentsDatabase2 cb;
    PopupWindowResizeMoveMgr mResizeMoveMgr;

    View mHeader;
    View view_layout;
    ImageView mBack, mFinish;
    View mLoading;
    View mFastRewind, mFastForward;
    ImageView mPlayPause;
    View mPlayerControlRight;

    TextView mRate;
    /**
     * Current playback speed. setRateDelta steps it by 0.1, stopPopup saves it to
     * ConfigurationManager and SetContentsTask reads it back before playback is prepared.
     */
    float mCurrentPlayRate = 1;
    /**
     * Upper bound that setRateDelta checks a new speed against; the lower bound is RATE_MIN.
     */
    float mCurrentRateMax = 3;

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    MediaPlayer player;

    View layout_seek_bar;
    RangeSeekBar<Integer> rangeSeekBar;
    StrokeTextView currentTime, durationTime;

    StrokeTextView subtitlesView;

    ViewGroup progress_brightness;
    ViewGroup progress_volume;

    Toast mToast;
    /**
     * Set by PlayerMediaTimeProvider.onPrepared once a subtitle file parses with result 0; until
     * then the subtitle loop is neither started nor cancelled.
     */
    boolean mExistSubtitles;
    /**
     * Toggled by tapping the duration label; setOverlayProgress then shows "- remaining" instead
     * of the total length.
     */
    boolean mDisplayRemainingTime;
    int mVideoWidth, mVideoHeight;
    /**
     * Set true by PREPARED or PREPARED_SEEK; progress updates and study-history sends are skipped
     * until then.
     */
    boolean isPrepared;
    boolean mPlaying;
    boolean mFinished;
    /**
     * Seconds counted by TimesTimerTask while playing; parsed from the contents at start and reset
     * to 0 after each single send.
     */
    long mStudyTime;
    private int mStudyTimePeriod;
    /**
     * Furthest playback position in milliseconds once setMaxTime has converted it from seconds;
     * TimesTimerTask only raises it, and it caps seeks and fast-forward while mUseMaxTime is true.
     */
    long mMaxTime;
    boolean mUseMaxTime;
    /**
     * Resume request from preparePlayBack: when true, prepared playback takes the PREPARED_SEEK
     * path and jumps to mPlaySeekPosition, which is in milliseconds.
     */
    boolean mPlaySeek;
    long mPlaySeekPosition;
    /**
     * True from the moment seekTo issues a seek until BUFFERING_END arrives after onSeekComplete;
     * while it is true, further seeks and progress updates are ignored.
     */
    boolean mBuffering;

    /**
     * Display size, refreshed in startPopup and in onConfigurationChanged.
     */
    int screenWidth = 0;
    int screenHeight = 0;

    /**
     * Whether the header, controls and seek bar are visible; SHOW_OVERLAY and HIDE_OVERLAY only
     * act when it differs from the requested state.
     */
    boolean mShowing;
    /**
     * Skip distance in seconds for the rewind and fast-forward buttons, read from settings in
     * init.
     */
    int mSkipTime;

    Timer timerTimes;
    Timer timerDetectCapture;
    Timer timerDRM;

    MediaRouter mMediaRouter;
    MediaRouter.SimpleCallback mMediaRouterCallback;

    HDMIPluggedReceiver hdmiReceiver;

    /**
     * Created on the thread that builds the view, so work posted here runs on that thread's
     * Looper; timer tasks and the background subtitle loader use it to touch views.
     */
    final Handler mAsyncTaskHandler = new Handler();
    /**
     * Runs the message-code state machine in MediaPlayerHandler; it is also the queue for the
     * self-rescheduling SHOW_PROGRESS and SCHEDULE_SUBTITLE loops.
     */
    final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    // ========== rate 용 =====================
    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 3.0f;
    /**
     * Subtitle pipeline: mSmiTrack parses the file given in setSubtitlesBundles and reports
     * through mMediaTimeProvider, which marks subtitles present and writes each cue into
     * subtitlesView.
     */
    PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());
    // ========================================

    private float mBaseTime;
    private Timer mTimerRateTime;
    private Timer mTimerRateStudyTime;

    /**
     * Handler used by the dialog* methods to post their toasts and shutdown steps.
     */
    Handler handler = new Handler();

    public PopupMediaPlayerView(Context context) {
        super(context);
        init();
    }

    /**
     * Stores the context and contents before init, because init reads the contents' video width
     * and height to build the resize/move manager.
     */
    public PopupMediaPlayerView(Context context, ZonePlayerData contentsData) {
        super(context);
        this.mContext = context;
        this.data = contentsData;
        init();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        // Keeps the window inside the new screen bounds and resizes it before the stored screen
        // size is refreshed.
        mResizeMoveMgr.checkMovingRange();
        mResizeMoveMgr.resizePopupPlayView();

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Landscape (width greater than height) uses the subtitles_text size, and portrait uses
        // popup_subtitles_text.
        if (size.x > size.y) {
            subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
        } else {
            subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch is passed to the resize/move manager, which handles dragging, pinch resizing
        // and tap detection.
        final int action = ev.getAction();
        switch (action & ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mResizeMoveMgr.touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                mResizeMoveMgr.touchMove(ev);
                break;
            case MotionEvent.ACTION_UP:
                mResizeMoveMgr.touchUp(ev);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mResizeMoveMgr.touchPointerDown(ev);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mResizeMoveMgr.touchPointerUp(ev);
                break;
        }

        // Returning true claims the whole gesture, so the later MOVE, POINTER and UP events are
        // delivered here as well.
        return true;
    }

    @Override
    public void onEvent(MotionEvent ev, int which, int index, int rawValue) {
        if (!mShowing) {
            showOverlay();
        } else {
            hideOverlay();
        }
    }

    /**
     * Inflates the layout, wires the buttons, seek bar and surface, and loads settings. The
     * MediaPlayer is created here, but its display and listeners are attached only in
     * surfaceCreated.
     */
    void init() {
        View.inflate(getContext(), R.layout.popup_exo_player, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);

        // Uses the contents' video size so the manager can size the floating window to the video.
        mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

        mHeader = findViewById(R.id.player_header);
        view_layout = findViewById(R.id.view_layout);
        mBack = findViewById(R.id.player_back);
        mFinish = findViewById(R.id.player_finish);
        mLoading = findViewById(R.id.player_loading);
        mFastRewind = findViewById(R.id.player_fast_rewind);
        mPlayPause = findViewById(R.id.player_play);
        mFastForward = findViewById(R.id.player_fast_forward);
        mPlayerControlRight = findViewById(R.id.player_controller_right);

        mRate = findViewById(R.id.player_rate);
        View rate_up = findViewById(R.id.rate_up);
        View rate_down = findViewById(R.id.rate_down);
        subtitlesView = findViewById(R.id.subtitles_view);

        mBack.setOnClickListener(mBackListener);
        mFinish.setOnClickListener(mFinishListener);
        mFastRewind.setOnClickListener(mFastRewindListener);
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mFastForward.setOnClickListener(mFastForwardListener);
        rate_up.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateUp();
            }
        });
        rate_down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateDown();
            }
        });

        // Creates the player early so setPlayReady can set a data source even if the surface is
        // not ready yet.
        if (player == null) player = new MediaPlayer();
        surfaceView = findViewById(R.id.surface_player);
        // On API 17 and later, when capture is disallowed, a secure surface keeps the video out of
        // screenshots and non-secure displays.
        if (Build.VERSION.SDK_INT >= 17 && !ConfigurationManager.getAllowCapture(getContext())) {
            surfaceView.setSecure(true);
        }
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceCallback);

        layout_seek_bar = findViewById(R.id.layout_seek_bar);
        currentTime = findViewById(R.id.player_time);

        rangeSeekBar = findViewById(R.id.player_seek_bar);
        rangeSeekBar.setOnRangeSeekBarListener(seekBarChangeListener);

        durationTime = findViewById(R.id.player_length);
        durationTime.setOnClickListener(mRemainingTimeListener);

        progress_brightness = findViewById(R.id.progress_brightness);
        progress_volume = findViewById(R.id.progress_volume);

        cb = ContentsDatabase2.getInstance(getContext());
        // mSkipTime is in seconds and mStudyTimePeriod is in seconds; a period of 9 or less
        // disables the rate timers.
        mSkipTime = ConfigurationManager.getFastSeekTime(getContext());
        mStudyTimePeriod = ConfigurationManager.getStudyTimePeriod(getContext());
        ConfigurationManager.setDebug(getContext(), false);
    }

    /**
     * Returns to a full-screen player: it writes the current position, study time and progress
     * into data, stops the popup service and starts an activity chosen by rateOff and the decoder
     * mode.
     */
    View.OnClickListener mBackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ConfigurationManager.setWindowPlayer(getContext(), false);
            // Position in seconds, for example 125400 ms becomes "125".
            data.playCurTime = Long.toString(player.getCurrentPosition() / 1000);
            data.studyTime = Long.toString(mStudyTime);
            if (mUseMaxTime) {
                // mMaxTime is kept in milliseconds, so it is divided back to seconds; with no max
                // time in use, progress is sent as an empty string.
                data.progressTime = Long.toString(mMaxTime / 1000L);
            } else {
                data.progressTime = "";
            }
            new PopupPlayerService().stopService(getContext());

            Intent intent = null;
            // rateOff "1" always uses MediaPlayerActivity. Decoder mode 0 uses
            // MediaPlayer2Activity on API 23 and later, and MediaPlayerActivity below that. Any
            // other decoder mode uses ExoPlayer2Activity.
            if (StringUtil.equals(data.rateOff, "1")) {
                MediaPlayerActivity.setContentsData(data, null);
                intent = new Intent(mContext, MediaPlayerActivity.class);
            } else if (ConfigurationManager.getDecoderMode(mContext) == 0) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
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
            intent.setAction(ACTION_RETURN_FROM_POPUP);
            // NEW_TASK is required because the activity is started from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    View.OnClickListener mFinishListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new PopupPlayerService().stopService(getContext());
        }
    };

    /**
     * Only flips the flag; the label changes on the next SHOW_PROGRESS tick.
     */
    View.OnClickListener mRemainingTimeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };

    RangeSeekBar.OnRangeSeekBarChangeListener seekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object newMinValue, Object newMaxValue) {

        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object seekToValue) {
            int value = (int) seekToValue;
            if (mUseMaxTime) {
                if (value > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(value);
                    // Refreshes the labels at once instead of waiting for the next tick;
                    // setOverlayProgress returns early while the seek just issued is buffering, so
                    // the time text is also set directly.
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
     * Shows the popup and must be called once after construction. It reads the display size, adds
     * the view with the manager's layout params, keeps the screen on, starts the external-display
     * watchers and spinner, then loads the contents.
     */
    public void startPopup() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        wm.addView(this, mResizeMoveMgr.getLayoutParam());
        setKeepScreenOn(true);
        startHDMIReceiver();
        startMediaRouterCallback();
        startLoadingAnimation();

        if (data != null) {
            setContents(data);
        }
    }

    /**
     * Shuts the popup down. stopAllTimerScheduler reads the player's position for the last report,
     * so it has to run before the player is released and set to null.
     */
    public void stopPopup() {
        ConfigurationManager.setPlayRate(getContext(), mCurrentPlayRate);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeView(this);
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
    }

    /**
     * playCurTime is in seconds. Text that does not parse, or a value of 0 or less, starts from
     * the beginning; "90" sets mPlaySeekPosition to 90000 ms and selects the PREPARED_SEEK path.
     */
    void preparePlayBack(String mrl, String playCurTime) {
        long newPosition = 0L;
        try {
            newPosition = Long.parseLong(playCurTime);
        } catch (NumberFormatException e) {
        }
        if (newPosition > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = newPosition * 1000L;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0L;
        }
        setPlayReady(mrl);
    }

    /**
     * Enables the progress cap, converting seconds to milliseconds: 120 becomes 120000.
     */
    void setMaxTime(long learnMaxTime) {
        mUseMaxTime = true;
        mMaxTime = learnMaxTime * 1000L;
    }

    void notUseMaxTime() {
        mUseMaxTime = false;
    }

    /**
     * Sets the data source with an extra "player" request header and starts preparing without
     * blocking. The result arrives through mPreparedListener, or through PREPARED_ERROR if setting
     * the source throws IOException.
     */
    void setPlayReady(String mrl) {
        Uri uri = Uri.parse(mrl);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("player", "zoneplayer");

        if (player == null) {
            return;
        }

        try {
            player.setDataSource(getContext(), uri, headers);
            // prepareAsync returns immediately; onPrepared later posts PREPARED or PREPARED_SEEK.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopLoadingAnimation();
            mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
        }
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

    void startPlayBack() {
        mPlaying = true;
        if (player != null) {
            player.start();
        }
    }

    /**
     * Seeks in milliseconds, ignoring the call while an earlier seek is still pending. A target
     * inside the last 10 s is moved back 10 s: with a duration of 600000, 595000 becomes 585000.
     */
    void seekTo(long seekTime) {
        if (mBuffering) {
            return;
        }

        startLoadingAnimation();
        if (player != null) {
            if(seekTime > player.getDuration() - 10000L) {
                seekTime = seekTime - 10000L; // back 10s
            }
            // Set before the seek so that onSeekComplete, through BUFFERING_END, is what clears it
            // and hides the spinner.
            mBuffering = true;
            player.seekTo((int) seekTime);
        }
    }

    /**
     * Does nothing when there is no player or it is already playing. The icon change is posted to
     * the main handler because this is also called from timer threads and receivers.
     */
    void resumePlay() {
        if (player == null || player.isPlaying()) {
            return;
        }
        mPlaying = true;
        player.start();
        mAsyncTaskHandler.post(new Runnable() {
            @Override
            public void run() {
                // API 23 and later show an animated morph drawable, and older versions swap to a
                // static icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    ((Animatable) mPlayPause.getDrawable()).start();
                } else {
                    mPlayPause.setImageResource(R.drawable.vector_pause);
                }
            }
        });
    }

    /**
     * Mirror of resumePlay: does nothing when there is no player or it is not playing, and posts
     * the icon change.
     */
    void pausePlay() {
        if (player == null || !player.isPlaying()) {
            return;
        }
        mPlaying = false;
        player.pause();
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

    /**
     * Jumps back mSkipTime seconds, clamped at 0: at 5000 ms with a 10 s skip, -5000 becomes 0.
     */
    View.OnClickListener mFastRewindListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            long currentPosition = player.getCurrentPosition();
            long skipPosition = currentPosition - mSkipTime * 1000;
            if (skipPosition < 0) {
                skipPosition = 0L;
            }
            seekTo(skipPosition);
        }
    };

    /**
     * Jumps forward mSkipTime seconds. With a max time in use, a target past it seeks to mMaxTime
     * and shows a toast instead.
     */
    View.OnClickListener mFastForwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            long currentPosition = player.getCurrentPosition();
            long skipPosition = currentPosition + mSkipTime * 1000;
            if (mUseMaxTime) {
                if (skipPosition > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(skipPosition);
                }
            } else {
                seekTo(skipPosition);
            }
        }
    };

    /**
     * Toggles playback by the player's real state rather than mPlaying, updates the icon through
     * the main handler and shows the overlay.
     */
    View.OnClickListener mPlayPauseListener = new OnClickListener() {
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
            showOverlay();
        }
    };

    /**
     * Removes any queued SHOW_OVERLAY before sending a new one, and starts the SHOW_PROGRESS loop,
     * which keeps rescheduling itself.
     */
    void showOverlay() {
        mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Removing SHOW_PROGRESS is what stops the once-a-second progress loop while the controls are
     * hidden.
     */
    void hideOverlay() {
        mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);
        mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
    }

    /**
     * Updates the seek bar and time labels and returns the position in ms, which the SHOW_PROGRESS
     * handler uses to line up the next tick. It returns 0 before preparation or during a seek.
     */
    private int setOverlayProgress() {
        int position = 0;
        if (player == null || !isPrepared) {
            return 0;
        }

        if (mBuffering) {
            return 0;
        }

        position = player.getCurrentPosition();
        int length = player.getDuration();

        rangeSeekBar.setCurrentValue(position);

        if (position >= 0) {
            currentTime.setText(Lib.millisToString(position));
        }
        if (length >= 0) {
            String duration;
            // Remaining time example: length 300000 at position 120000 shows "- " followed by the
            // text for 180000.
            if (mDisplayRemainingTime && length > 0) {
                duration = "- " + Lib.millisToString(length - position);
            } else {
                duration = Lib.millisToString(length);
            }
            durationTime.setText(duration);
        }
        return position;
    }

    /**
     * Sends a last study-history report with the current position and play state, then cancels the
     * DRM, capture, study and both rate timers and the subtitle loop.
     */
    void stopAllTimerScheduler() {
        if (player != null) {
            int currentPosition = (int) player.getCurrentPosition();
            boolean isPlaying = player.isPlaying();
            startSingleLMSSend(currentPosition, isPlaying);
        }
        stopDRMSend();
        stopDetectCaptureTimer();
        stopStudyTimer();
        cancelScheduleSubtitle();
        stopRateTimeTimer();
        stopRateStudyTimeTimer();
    }

    void initVariables() {
        mPlaying = false;
        mFinished = false;
        // Clears the stored pause progress so a later session does not pick it up.
        ConfigurationManager.setPauseProgress(getContext(), 0L);
    }

    void setContents(ZonePlayerData newContents) {
        // Runs on the thread pool so it is not queued behind other AsyncTasks on the serial
        // executor.
        new SetContentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newContents);
    }

    /**
     * Loads contents in three stages: it clears subtitles on the main thread, waits one second and
     * loads subtitles in the background, then parses times and starts preparation back on the main
     * thread.
     */
    private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {

        ZonePlayerData newContents;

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
            newContents = params[0];
            // Subtitles are fetched only when enabled in settings; the download or file check
            // stays off the main thread.
            if (ConfigurationManager.getUseSubtitles(getContext())) {
                setSubtitlesBundles();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // Text that does not parse leaves the previous mStudyTime in place.
                mStudyTime = Long.parseLong(newContents.studyTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            try {
                // progressTime is in seconds; setMaxTime below converts it, so mMaxTime briefly
                // holds seconds.
                mMaxTime = Long.parseLong(newContents.progressTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // A value of 0, or text that did not parse from a zero start, turns the max-time cap
            // off.
            if (mMaxTime > 0L) {
                setMaxTime(mMaxTime);
            } else {
                notUseMaxTime();
            }

            mCurrentPlayRate = ConfigurationManager.getPlayRate(getContext());
            preparePlayBack(newContents.mrl, newContents.playCurTime);
        }
    }

    /**
     * Chooses a subtitle file from the field data rather than the task's argument. Local play uses
     * subtitlesPath; remote play downloads subtitlesUrl into a cache file, and a download result
     * of 0 marks success. The settings keep the path only for an existing non-empty or downloaded
     * file.
     */
    void setSubtitlesBundles() {
        File selectSubtitlesFile = null;
        if (StringUtil.equals(data.isLocalPlay, "1")) {
            if (StringUtil.isNotBlank(data.subtitlesPath)) {
                selectSubtitlesFile = new File(data.subtitlesPath);
                if (selectSubtitlesFile.exists() && selectSubtitlesFile.length() > 0) {
                    ConfigurationManager.setSubTitlesFile(getContext(), selectSubtitlesFile.getAbsolutePath());
                }
            }
        } else {
            if (StringUtil.isNotBlank(data.subtitlesUrl)) {
                selectSubtitlesFile = mSubtitlesFileMgr.createCacheFile(getContext(), data.subtitlesUrl);
                int value = mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesUrl, selectSubtitlesFile);
                if (value == 0) {
                    ConfigurationManager.setSubTitlesFile(getContext(), selectSubtitlesFile.getAbsolutePath());
                }
            }
        }

        // Any file object created above is handed to mSmiTrack, which reports whether parsing
        // worked through mMediaTimeProvider.onPrepared.
        if (mSmiTrack != null) {
            if (selectSubtitlesFile != null) {
                mSmiTrack.setTimeProvider(mMediaTimeProvider, data.mrl, selectSubtitlesFile.getAbsolutePath(), data.subtitlesCharset);
            }
        }
    }

    /**
     * Starts a single one-second ticker, with the first tick after 1 s; calling it again while the
     * timer exists changes nothing.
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

    private void startRateTimeTimer() {
        // Runs only when the study period is more than 9 s. It replaces any running ticker and
        // adds 0.2 s to mBaseTime every 200 ms, starting at once.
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

    private void startRateStudyTimeTimer() {
        // Sends a study-history broadcast every mStudyTimePeriod seconds, the first one after one
        // full period: a period of 30 gives 30000 ms for both delay and interval.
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
     * When capture is allowed, no polling happens; otherwise running processes are checked every 3
     * s, starting after 3 s.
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

    class DetectCaptureTask extends TimerTask {

        /**
         * Package names whose running processes count as screen sharing or casting.
         */
        final String[] detectProcess = new String[]{"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

        @Override
        public void run() {
            // Each match posts its own pause and shutdown, so several matches in one pass post
            // several times.
            for (String process : detectProcess) {
                if (Lib.isRunningProcess(getContext(), process)) {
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

    void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    /**
     * A period of 0 turns DRM checks off. Any existing timer is replaced, and the period is raised
     * to at least 10 s while the first delay is not: a drmAuthTime of 5 waits 5 s and then repeats
     * every 10 s.
     */
    void startDRMSend(long initialSeconds, long periodSeconds) {

        if (periodSeconds == 0) {
            return;
        }
        stopDRMSend();
        timerDRM = new Timer();
        if (periodSeconds < 10) {
            periodSeconds = 10;
        }
        timerDRM.schedule(new DRMTimerTask(), initialSeconds * 1000, periodSeconds * 1000);
    }

    class DRMTimerTask extends TimerTask {
        /**
         * Runs on the timer thread, so the blocking HTTP GET happens off the main thread. A JSON
         * body goes to parseDRMResponse, any other non-blank body goes to parseDRMPlainResponse,
         * and a blank body is ignored.
         */
        @Override
        public void run() {
            if (data == null) {
                return;
            }

            String drmURL = makeDRMURL(data);
            NetworkManager nm = new NetworkManager(getContext());
            String drmResponse = nm.httpGet(drmURL);

            if (StringUtil.isNotBlank(drmResponse)) {
                JSONObject json = null;
                try {
                    json = new JSONObject(drmResponse);
                } catch (JSONException ex) {
                    parseDRMPlainResponse(drmResponse);
                    return;
                }
                parseDRMResponse(json);
            }
        }
    }

    void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Shows or hides the subtitle view according to the setting, then restarts the 500 ms
     * SCHEDULE_SUBTITLE loop. The loop runs even when the view is hidden.
     */
    void scheduleSubtitleListener() {
        if (!mExistSubtitles) {
            return;
        }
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

    void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
        }
    }

    /**
     * Sends one study-history report, but only after preparation. A new thread saves local
     * progress, broadcasts the JSON, then zeroes mBaseTime, mStudyTime and mMaxTime, so the next
     * report counts from zero.
     */
    void startSingleLMSSend(final long current, final boolean isPlaying) {
        if (!isPrepared) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Positions and the max time are converted from milliseconds to seconds for the
                // local database.
                saveLMSInfoToLocalDB(current / 1000L, mStudyTime, mMaxTime / 1000L);

                if (data == null) {
                    return;
                }

                String progressTimeSec = "";
                if (mMaxTime > 0L) {
                    progressTimeSec = Long.toString(mMaxTime);
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("course-id", data.courseID);
                    json.put("lecture-id", data.lectureID);
                    json.put("base-time", getBaseTime());
                    json.put("rate-time", getRateTime());
                    json.put("current-position", current / 1000L);
                    json.put("progress-time", progressTimeSec);
                    json.put("bookmark-list", makeBookmarkList());
                    json.put("is-playing", isPlaying);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent("action_study_history");
                // Setting the package limits delivery of the broadcast to receivers inside this
                // app.
                intent.setPackage(getContext().getPackageName());
                intent.putExtra("key_study_history", json.toString());
                getContext().sendBroadcast(intent);
                mBaseTime = 0.0f;
                mStudyTime = 0L;
                mMaxTime = 0L;
            }
        }).start();
    }

    /**
     * Joins the non-blank bookmark start times with commas: "12" and "40" give "12,40", and an
     * empty list gives "".
     */
    String makeBookmarkList() {
        StringBuilder lmsBookmarkList = new StringBuilder();
        for (BookmarkData bookmark : data.arrayListBookmark) {
            if (bookmark != null && StringUtil.isNotBlank(bookmark.startTime)) {
                if (lmsBookmarkList.length() > 0) {
                    lmsBookmarkList.append(",");
                }
                try {
                    lmsBookmarkList.append(bookmark.startTime);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return lmsBookmarkList.toString();
    }

    /**
     * Saves progress only for local playback with a file id; a max time of 0 is stored as null.
     */
    private void saveLMSInfoToLocalDB(long currentTime, long studyTime, long maxTime) {
        if (data == null) {
            return;
        }

        if (StringUtil.equals(data.isLocalPlay, "1")) {
            if (StringUtil.isNotBlank(data.fileId)) {
                if (maxTime > 0) {
                    cb.saveStudyProgress(data.fileId, Long.toString(currentTime), Long.toString(studyTime), Long.toString(maxTime));
                } else {
                    cb.saveStudyProgress(data.fileId, Long.toString(currentTime), Long.toString(studyTime), null);
                }
            }
        }
    }

    /**
     * Registers only when external displays are disallowed by settings, and only once; it listens
     * for the standard HDMI action and a vendor HDMI event.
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

    class HDMIPluggedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            boolean bHDMIMiracast = false;
            String action = intent.getAction();
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                bHDMIMiracast = intent.getBooleanExtra("state", false);
            } else {
                bHDMIMiracast = false;
            }

            if (bHDMIMiracast) {
                if (player != null && player.isPlaying()) {
                    pausePlay();
                }
                dialogMiracastDetect();
            }
        }
    }

    /**
     * Does nothing when external displays are allowed, since no receiver was registered in that
     * case.
     */
    void stopHDMIReceiver() {
        if (ConfigurationManager.getAllowMiracast(getContext())) {
            return;
        }
        if (hdmiReceiver != null) {
            getContext().unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    /**
     * On API 17 and later, when external displays are disallowed, it checks the current live-video
     * route for a presentation display and then watches for changes. Any such display pauses the
     * player and shuts the popup down.
     */
    void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < 17) {
            return;
        }

        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        if (!ConfigurationManager.getAllowMiracast(getContext())) {
            mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
            if (mMediaRouter != null) {
                MediaRouter.RouteInfo selectedRoute = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
                Display display = selectedRoute.getPresentationDisplay();
                if (display != null) {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                    dialogMiracastDetect();
                }
            }

            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    Display display = info.getPresentationDisplay();
                    if (display != null) {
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

    void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < 17) {
            return;
        }

        // Returns early if the callback was never registered.
        if (mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }

        if (!ConfigurationManager.getAllowMiracast(getContext())) {
            if (mMediaRouter != null) {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    /**
     * Builds the DRM check URL and returns null without a context, contents, user id or auth URL.
     * Parameters are joined with "&", or with "?" when the auth URL has no query yet; values are
     * URL-encoded, and MODE is "DRM" for local play and "STREAMING" otherwise.
     */
    String makeDRMURL(ZonePlayerData contentsData) {

        Context context = getContext();
        if (context == null) {
            return null;
        }

        if (contentsData == null ||
                !StringUtil.isNotBlank(contentsData.userId) ||
                !StringUtil.isNotBlank(contentsData.drmAuthUrl)) {
            return null;
        }

        String urlAsk = "?";
        // An auth URL that already has a query string gets its parameters appended after "&".
        if (contentsData.drmAuthUrl.contains("?")) {
            urlAsk = "&";
        }

        String drmAuthId = "";
        if (StringUtil.isNotBlank(contentsData.drmAuthId)) {
            try {
                drmAuthId = URLEncoder.encode(contentsData.drmAuthId, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                drmAuthId = contentsData.drmAuthId;
            }
        }

        String extInfo = "";
        if (StringUtil.isNotBlank(contentsData.extInfo)) {
            try {
                extInfo = URLEncoder.encode(contentsData.extInfo, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                extInfo = contentsData.extInfo;
            }
        }

        String MODE = "STREAMING";
        if (StringUtil.equals(contentsData.isLocalPlay, "1")) {
            MODE = "DRM";
        }

        String userId;
        try {
            userId = URLEncoder.encode(contentsData.userId, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            userId = contentsData.userId;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(contentsData.drmAuthUrl);
        sb.append(urlAsk);
        sb.append("userid").append("=").append(userId).append("&");
        sb.append("drmauthid").append("=").append(drmAuthId).append("&");
        sb.append("extinfo").append("=").append(extInfo).append("&");
        sb.append("deviceinfo").append("=").append(Lib.getAndroidID(getContext())).append("&");
        sb.append("status").append("=").append("1").append("&");
        sb.append("MODE").append("=").append(MODE);

        return sb.toString();
    }

    private void parseDRMPlainResponse(String drmResponse) {
        // The trimmed body "0" is read as a rejection and shows the default DRM error; any other
        // plain body is ignored.
        if (drmResponse != null && drmResponse.trim().equals("0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    /**
     * A "code" of "0" pauses and shows the server's "message", if there is one; missing or other
     * codes change nothing.
     */
    void parseDRMResponse(JSONObject json) {

        if (json == null) {
            return;
        }
        try {
            String code = json.has("code") ? json.getString("code") : null;
            String message = json.has("message") ? json.getString("message") : null;

            if (StringUtil.equals(code, "0")) {
                pausePlay();
                dialogDRMError(message);
            }
        } catch (JSONException ex) {
            Lib.log("drm auth response json fail: " + json.toString());
        }
    }

    /**
     * Cancels the previous toast first, so quick successive messages replace each other instead of
     * queueing.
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
     * Receives the message codes; each case reads the owning view through getOwner and changes its
     * fields and views directly.
     */
    static class MediaPlayerHandler extends WeakHandler<PopupMediaPlayerView> {
        MediaPlayerHandler(PopupMediaPlayerView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PopupMediaPlayerView popupPlayer = getOwner();
            switch (msg.what) {

                case FADE_OUT:
                    popupPlayer.hideOverlay();
                    break;

                case SHOW_OVERLAY:
                    if (!popupPlayer.mShowing) {
                        popupPlayer.mShowing = true;
                        if (popupPlayer.player != null && popupPlayer.player.isPlaying()) {
                            popupPlayer.mPlayPause.setImageResource(R.drawable.vector_pause);
                        } else {
                            popupPlayer.mPlayPause.setImageResource(R.drawable.vector_play);
                        }
                        popupPlayer.mHeader.setVisibility(VISIBLE);
                        popupPlayer.view_layout.setVisibility(View.VISIBLE);
                        popupPlayer.mPlayerControlRight.setVisibility(View.VISIBLE);
                        popupPlayer.layout_seek_bar.setVisibility(View.VISIBLE);
                    }
                    break;

                case HIDE_OVERLAY:
                    if (popupPlayer.mShowing) {
                        popupPlayer.mHeader.setVisibility(GONE);
                        popupPlayer.view_layout.setVisibility(View.GONE);
                        popupPlayer.mPlayerControlRight.setVisibility(GONE);
                        popupPlayer.layout_seek_bar.setVisibility(View.GONE);
                        popupPlayer.mShowing = false;
                    }
                    break;

                // Repeats the progress update, lined up to the next whole second of playback: at
                // position 12350 the next tick comes after 650 ms.
                case SHOW_PROGRESS: {
                    int pos = popupPlayer.setOverlayProgress();
                    msg = obtainMessage(SHOW_PROGRESS);
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                    break;
                }

                // First start without resume. It marks the player prepared, starts it, hides the
                // spinner, starts the timers and sets the seek-bar range when contents exist, then
                // starts the subtitle loop and capture check, applies the saved speed and starts
                // DRM checks.
                case PREPARED: {

                    popupPlayer.isPrepared = true;
                    popupPlayer.startPlayBack();
                    popupPlayer.stopLoadingAnimation();

                    if (popupPlayer.data != null) {
                        popupPlayer.startStudyTimer();
                        popupPlayer.startRateTimeTimer();
                        if (popupPlayer.player != null) {
                            int max = popupPlayer.player.getDuration();
                            popupPlayer.rangeSeekBar.setRangeValues(0, max);
                        }

                        popupPlayer.startRateStudyTimeTimer();
                    }

                    popupPlayer.scheduleSubtitleListener();
                    popupPlayer.startDetectCaptureTimer();

                    // Playback speed through PlaybackParams needs API 23; the rate is rounded with
                    // Lib.formatRateString before it is applied and shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        float rate = Float.parseFloat(Lib.formatRateString(popupPlayer.mCurrentPlayRate));
                        try {
                            PlaybackParams playbackParams = popupPlayer.player.getPlaybackParams();
                            playbackParams.setSpeed(rate);
                            popupPlayer.player.setPlaybackParams(playbackParams);
                            popupPlayer.mRate.setText(String.format("%s", rate));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // DRM checks run only when drmAuthTime is set and is not "0". Text that does
                    // not parse leaves the period at 0, which startDRMSend treats as off.
                    if (StringUtil.isNotBlank(popupPlayer.data.drmAuthTime) && StringUtil.isNotBlank(popupPlayer.data.drmAuthTime)) {
                        if (!StringUtil.equals(popupPlayer.data.drmAuthTime, "0")) {
                            int period = 0;
                            try {
                                period = Integer.parseInt(popupPlayer.data.drmAuthTime.trim());
                            } catch (NumberFormatException ex) {
                            }
                            popupPlayer.startDRMSend(period, period);
                        }
                    }
                    break;
                }

                // Same as PREPARED, but it seeks straight to the saved resume position after
                // starting. It calls the player directly, so the 10 s end back-off and the
                // mBuffering guard in seekTo do not apply.
                case PREPARED_SEEK: {
                    popupPlayer.isPrepared = true;
                    popupPlayer.startPlayBack();
                    if (popupPlayer.player != null) {
                        popupPlayer.player.seekTo((int) popupPlayer.mPlaySeekPosition);
                    }
                    popupPlayer.stopLoadingAnimation();
                    if (popupPlayer.data != null) {
                        popupPlayer.startStudyTimer();
                        popupPlayer.startRateTimeTimer();
                        if (popupPlayer.player != null) {
                            int max = popupPlayer.player.getDuration();
                            popupPlayer.rangeSeekBar.setRangeValues(0, max);
                        }
                        popupPlayer.startRateStudyTimeTimer();
                    }

                    popupPlayer.scheduleSubtitleListener();

                    popupPlayer.startDetectCaptureTimer();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        float rate = Float.parseFloat(Lib.formatRateString(popupPlayer.mCurrentPlayRate));
                        try {
                            PlaybackParams playbackParams = popupPlayer.player.getPlaybackParams();
                            playbackParams.setSpeed(rate);
                            popupPlayer.player.setPlaybackParams(playbackParams);
                            popupPlayer.mRate.setText(String.format("%s", rate));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (StringUtil.isNotBlank(popupPlayer.data.drmAuthTime) && StringUtil.isNotBlank(popupPlayer.data.drmAuthTime)) {
                        if (!StringUtil.equals(popupPlayer.data.drmAuthTime, "0")) {
                            int period = 0;
                            try {
                                period = Integer.parseInt(popupPlayer.data.drmAuthTime.trim());
                            } catch (NumberFormatException ex) {
                            }
                            popupPlayer.startDRMSend(period, period);
                        }
                    }
                    break;
                }

                case PREPARED_ERROR:
                    // Shows the error only if playback never started; it posts code 100 with the
                    // finish message.
                    if (!popupPlayer.mPlaying) {
                        popupPlayer.dialogError(100);
                    }
                    break;

                case BUFFERING_END:
                    // Seek finished: further seeks and progress updates are allowed again.
                    popupPlayer.mBuffering = false;
                    popupPlayer.stopLoadingAnimation();
                    break;

                // End of media: it switches the icon to play, queues the end toast and a last
                // report through dialogEndReached, and stops the popup service.
                case END_REACHED: {
                    popupPlayer.mPlaying = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        popupPlayer.mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        ((Animatable) popupPlayer.mPlayPause.getDrawable()).start();
                    } else {
                        popupPlayer.mPlayPause.setImageResource(R.drawable.vector_play);
                    }
                    popupPlayer.dialogEndReached();
                    // service stop
                    new PopupPlayerService().stopService(popupPlayer.getContext());
                    break;
                }

                case PopupMediaPlayerView.SCHEDULE_SUBTITLE: {
                    // Feeds the current position to the subtitle track and reschedules itself
                    // every 500 ms until cancelScheduleSubtitle removes it.
                    if (popupPlayer.player != null) {
                        popupPlayer.mSmiTrack.onTimedEvent(0, popupPlayer.player.getCurrentPosition());
                    }
                    popupPlayer.mMediaPlayerHandler.sendEmptyMessageDelayed(PopupMediaPlayerView.SCHEDULE_SUBTITLE, 500);
                    break;
                }
            }
        }
    }

    /**
     * The display and all player listeners are attached when the surface is created, so
     * preparation callbacks depend on the surface existing.
     */
    SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            if (player == null) player = new MediaPlayer();
            player.setDisplay(holder);

            // media player listener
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
     * Waits 1000 ms before the resume-and-seek start, or 500 ms before a plain start, through the
     * handler.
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

    MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
        }
    };

    MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            new PopupPlayerService().stopService(getContext());

            Lib.toaster(getContext(), "네트워크 환경이 원활하지 않습니다. 네트워크 연결 상태를 확인해주세요.", Toast.LENGTH_LONG);
            return true;
        }
    };

    MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        // Stores the new video size and posts SURFACE_SIZE.
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        }
    };

    MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        // Reports the end after 500 ms through END_REACHED.
        @Override
        public void onCompletion(MediaPlayer mp) {
            mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 500);
        }
    };

    /**
     * Connects the subtitle track to this view: it passes file or list data to the track's
     * listener, records that parsing succeeded and draws each cue.
     */
    class PlayerMediaTimeProvider implements MediaTimeProvider {

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
            return 0L;
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
            // do nothing
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String mrl, String startTimeUs, String endTimeUs) {
            if (StringUtil.isNotBlank(startTimeUs)) {
                listener.initialize(mrl, startTimeUs, endTimeUs);
            } else {
                listener.initialize(mrl, endTimeUs);
            }
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesList) {
            if (listener != null) {
                listener.initialize(subtitlesList);
            }
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
            // do nothing for smi
        }

        @Override
        public void onPrepared(int result) {
            if (result == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int result, final ArrayList<SubtitlesData> parsedData) {
            if (result == 0) {
                mExistSubtitles = true;
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> subtitlesTitles = new ArrayList<String>();
                        for (int i = 0; i < parsedData.size(); i++) {
                            subtitlesTitles.add(parsedData.get(i).subtitlesTitle);
                        }
                    }
                });
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData data) {
            subtitlesView.setText(Html.fromHtml(data.getText()));
        }
    }

    /**
     * Steps the speed by 0.1 and rounds it with formatRateString. A result inside 0.5 to
     * mCurrentRateMax is applied; outside it, the step is undone. At 3.0, an increase gives 3.1,
     * which is out of range, so the rate stays 3.0.
     */
    void setRateDelta(boolean increase) {

        if (increase) {
            mCurrentPlayRate += 0.1f;
        } else {
            mCurrentPlayRate -= 0.1f;
        }
        float rate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));

        if ((RATE_MIN <= rate) && (mCurrentRateMax >= rate)) {
            try {
                PlaybackParams playbackParams = player.getPlaybackParams();
                playbackParams.setSpeed(rate);
                player.setPlaybackParams(playbackParams);
                mRate.setText(String.format("%s", rate));
            } catch (Exception ex) {
                ex.printStackTrace();
                toast(getContext().getString(R.string.toast_speed_fail));
            }
        } else {
            if (increase) {
                mCurrentPlayRate -= 0.1f;
            } else {
                mCurrentPlayRate += 0.1f;
            }
        }
    }

    /**
     * Button handlers step the speed and show the overlay so the new value is visible.
     */
    public void onRateUp() {
        setRateDelta(true);
        showOverlay();
    }

    public void onRateDown() {
        setRateDelta(false);
        showOverlay();
    }

    ///////////////////// rate 변경용 ////////////////////////

    void dialogDRMError(String message) {
        // A server message is only shown as a toast. With no message, the default DRM error is
        // shown, playback pauses and the popup service stops.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (StringUtil.isNotBlank(message)) {
                    toast(message);
                } else {
                    toast(getResources().getString(R.string.dialog_message_drm_error));
                    pausePlay();
                    new PopupPlayerService().stopService(getContext());
                }
            }
        });
    }

    /**
     * External display found: shows a toast, pauses and stops the popup service.
     */
    void dialogMiracastDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_miracast_detect));
                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * Capture found: stops further polling first, then pauses and stops the popup service.
     */
    void dialogCaptureDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_detect_capture));
                stopDetectCaptureTimer();
                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * Shows the end message and sends a last study-history report with the player's current
     * position and state.
     */
    void dialogEndReached() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_end_reached));
                if (player != null) {
                    long currentPosition = player.getCurrentPosition();
                    boolean playing = player.isPlaying();
                    startSingleLMSSend(currentPosition, playing);
                }
            }
        });
    }

    /**
     * Shows the given error code before the finish message, for example "100 " followed by that
     * text.
     */
    void dialogError(final int param) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(param + " " + getResources().getString(R.string.dialog_message_error_finish));
            }
        });
    }

    /**
     * Runs every second. It adds one study second while playing, and with the cap in use it raises
     * mMaxTime to the current position: with mMaxTime 60000 at position 61000, it becomes 61000.
     */
    class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying == true && mFinished == false) {
                mStudyTime += 1;
            }
            if (mUseMaxTime && mFinished == false) {
                long position = player.getCurrentPosition();
                if (position > mMaxTime) {
                    mMaxTime = position;
                }
            }
        }
    }

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            // Locked on the view so the increment cannot interleave with RateStudyTimerTask
            // reading and resetting mBaseTime.
            synchronized (PopupMediaPlayerView.this) {
                if (mPlaying == true && mFinished == false) {
                    // 0.2 s per 200 ms tick
                    mBaseTime = (float) (mBaseTime + 0.2);
                }
            }
        }
    }

    /**
     * Rounds up to one decimal, then formats with a dot separator: 0.42 gives "0.5".
     */
    private String getFormatDouble(double value) {
        value = Math.ceil(value * 10.0) / 10.0;
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Converts accumulated seconds to minutes: an mBaseTime of 90 gives "1.5".
     */
    private String getBaseTime() {
        return getFormatDouble(mBaseTime / 60.0f);
    }

    /**
     * Weights the minutes by the current speed: at 1.5x and 90 s, 2.25 rounds up to "2.3".
     */
    private String getRateTime() {
        return getFormatDouble(mCurrentPlayRate * mBaseTime / 60.0f);
    }

    /**
     * Periodic report with the same JSON as startSingleLMSSend. Unlike that method, it skips the
     * local database and resets only mBaseTime, inside the lock, leaving mStudyTime and mMaxTime
     * to keep growing.
     */
    private class RateStudyTimerTask extends TimerTask {
        @Override
        public void run() {
            if (player == null || mStudyTimePeriod <= 9) {
                return;
            }
            String courseId = data.courseID;
            String LectureId = data.lectureID;

            // Player state and mMaxTime are read before taking the lock; only building the JSON
            // and resetting mBaseTime happen under it.
            long currentTime = player.getCurrentPosition();
            long maxTime = mMaxTime;
            boolean isPlaying = player.isPlaying();

            String progressTimeSec = "";
            if (maxTime > 0) {
                progressTimeSec = Long.toString(maxTime);
            }
            synchronized (PopupMediaPlayerView.this) {
                JSONObject json = new JSONObject();
                try {
                    json.put("course-id", courseId);
                    json.put("lecture-id", LectureId);
                    json.put("base-time", getBaseTime());
                    json.put("rate-time", getRateTime());
                    json.put("current-position", currentTime / 1000);
                    json.put("progress-time", progressTimeSec);
                    json.put("bookmark-list", makeBookmarkList());
                    json.put("is-playing", isPlaying);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent("action_study_history");
                intent.setPackage(getContext().getPackageName());
                intent.putExtra("key_study_history", json.toString());
                getContext().sendBroadcast(intent);
                mBaseTime = 0.0f;
            }
        }
    }
}
