package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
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

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BaseSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

public class MediaPlayer2Activity extends AppCompatActivity implements
        BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, NetworkDefine,
        IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Time in milliseconds before the overlay hides, taken from the seconds setting.
     */
    private int mOverlayTimeout;

    private float mCurrentRateMax;

    /**
     * Static, so shared across instances. It is cleared in completeDestroy.
     */
    private static int mStudyTimePeriod;

    private MediaPlayer player;

    private FrameLayout mSurfaceFrame;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    private View mOverlayHeader;
    private View mLayoutLock;
    private View mOverlayController;
    private View mOverlayProgress;
    private View mBackgroundLayout;
    private View mZoom;
    private ImageView mZoomReset;
    private StrokeTextView mZoomText;
    private ImageView mLock;
    private ImageView mFinish;
    private StrokeTextView mTitle;
    private TextView mSysTime;
    private TextView mBattery;
    private View mBookmarkAdd;
    private View mBookmarkList;
    private View mPlayerError;
    private View mPopupPlayer;
    private View mMore;
    private View m10before;
    private ImageView mPlayPause;
    private View m10next;
    private StrokeTextView mTime;
    private BaseSeekBar mSeekBar;
    private View mResize;
    private View mRepeat;
    private TextView mRate;
    private TextView mTvSkipTime;
    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwBookmark;
    private BookmarkSimpleList mBookmarkSimpleList;
    private ListView mListViewBookmark;
    private View mBookmarkClose;
    private BookmarkAdapter mBookmarkAdapter;
    private PopupWindow mPwSubtitles;

    private StrokeTextView mSubtitlesView;
    private View mRateMinus;
    private View mRatePlus;

    private ProgressBar mLoading;
    private TextView mInfo;

    ImageView ivImage;

    private TextView tvPlayerOrientation;

    private StrokeTextView mLength;

    private AudioManager mAudioManager;
    private ComponentName mMediaButtonReceiverComponent;

    private SubtitlesFileManager mSubtitlesFileMgr;
    private boolean mExistSubtitles;

    private boolean mRepeatMode;
    private long mRepeatStart;
    private long mRepeatEnd;

    private boolean mFinished;
    private boolean mPaused;
    private boolean mReturnToPopup;
    private boolean mPlaying;
    private boolean mBuffering;
    private boolean mLastLMSSend;

    private long mMaxTime;
    /**
     * Static, so shared across instances. It is cleared in completeDestroy, and isLocalData falls
     * back to the intent while it is null.
     */
    private static ZonePlayerData data;

    private float mCurrentBrightness;

    // time
    private long mStudyTime;

    private int mSeekTime;

    // Player zoom.
    private float resizeScale;
    private float oldDist;
    private float newDist;
    private double resizeWidth;
    private double resizeHeight;

    private Animation mFadeOut;
    private Animation mFadeIn;
    private Animation mLeftEnter;

    private boolean mNetworkAllowed;
    private float mTouchOffset;

    private boolean isViewScale;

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
    private final View.OnClickListener mRatioListener;
    private final View.OnClickListener mFinishListener;
    private final View.OnClickListener mRepeatListener;
    private final View.OnClickListener mRemainingTimeListener;
    private final View.OnClickListener mRateControlListener;
    private final View.OnClickListener mRateListener;
    private final BroadcastReceiver mBatteryReceiver;

    private void initView() {
        mSurfaceFrame = findViewById(R.id.frame_player);
        mSurfaceView = findViewById(R.id.surface_player);
        // setSurface secure needs API 17. A secure surface keeps the video out of screenshots and
        // screen recording.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            // 캡쳐 가능여부.
            boolean isCapture = ConfigurationManager.getAllowCapture(getApplicationContext());

            if (!isCapture) {
                // 캡쳐 방지.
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
        mPwMoreMenu = new PopupWindow(popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View moreLayout = layoutInflater.inflate(R.layout.layout_more_menu, null);

        final View layoutDecoder = moreLayout.findViewById(R.id.layout_decoder);
        TextView tvDecoder = (TextView) moreLayout.findViewById(R.id.tv_decoder_option);
        // The stored decoder mode is used as an array index, so it must lie inside
        // decoderModeName.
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
        // The fast-seek setting is in seconds, as the suffix shows.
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
        // The stored rotation is used as an index into rotation_option, so it must match that
        // array's length.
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
        // The simple-mode switch exists only on API 24 and above. On older versions the whole row
        // is hidden.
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
        // The seek bar uses the full display metrics to correct its touch offset.
        mSeekBar.setCorrectionOffset(dm);

        // Applies the stored orientation setting.
        setRotation(ConfigurationManager.getRotation(getApplicationContext()));

        // BookMark setting.
        // View setting.
        mBookmarkSimpleList = new BookmarkSimpleList();
        mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
        mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
        mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);
        int bookmarkPopupWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int bookmarkPopupHeight = getResources().getDimensionPixelSize(R.dimen.popup_height);
        mPwBookmark = new PopupWindow(bookmarkPopupWidth, bookmarkPopupHeight);
        LayoutInflater bookmarkMoreLayoutInflater = LayoutInflater.from(getApplicationContext());
        View bookmarkMoreLayout = bookmarkMoreLayoutInflater.inflate(R.layout.popup_bookmark, null);
        mBookmarkClose = bookmarkMoreLayout.findViewById(R.id.bookmark_close);
        mBookmarkClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button toggles the popup, and only closes it because the popup is open
                // whenever the button is visible.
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

        // On JELLY_BEAN and above, the battery and clock views are hidden and the title moves next
        // to the finish button. Below that, a receiver feeds those views and the window goes
        // fullscreen. Any change here must be matched in completeDestroy.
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
            // Besides battery changes, this receiver also listens for this sleep action.
            filter.addAction("kr.ixtevio.lib.zoneplayer.SleepIntent");
            registerReceiver(mBatteryReceiver, filter);

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );

        }

        // The 4x rate cap is set only when allowed. Otherwise mCurrentRateMax keeps its current
        // value.
        if (ConfigurationManager.getAllowRate4x(getApplicationContext()))
            mCurrentRateMax = 4.0f;

        // The fast-seek step is read once here. Changing the setting later needs this field
        // updated too.
        mSeekTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
    }

    private void initAnimation() {

        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);

    }

    /**
     * Restores the unzoomed state: scale 1, no translation, and pinch distances and sizes cleared.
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
     * Resets playback state, repeat range and timers so a new item starts clean.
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

    private boolean isLocalData() {
        if (data != null) return StringUtil.equals(data.isLocalPlay, "1");

        Intent intent = getIntent();
        if (StringUtil.equals(intent.getScheme(), ContentResolver.SCHEME_CONTENT)) return true;

        IntentDataParser idp = new IntentDataParser(getApplicationContext(), intent);
        return idp.parseLocalVodUrl();
    }

    /**
     * Sets the finished flag before stopping. stop() is called only while playing.
     */
    private void finishActivity() {
        mFinished = true;
        // The player may be null here, or not yet prepared.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        finish();
    }

    private void completeDestroy() {

        // initVariables also resets the stored pause progress to 0.
        initVariables();
        stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopRequestPlayer();
        stopMediaRouterCallback();

        restoreHardwareSettings();

        // This mirrors the registration in initView. The battery receiver is registered only below
        // JELLY_BEAN, so it is unregistered only under the same condition.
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

        // Subtitle cache files are deleted only for streamed content. The check reads data, so it
        // must run before data is cleared below.
        if (mSubtitlesFileMgr != null && mExistSubtitles) {
            // 로컬 재생이 아닌 경우에만 자막 캐시 삭제.
            if (data != null && !StringUtil.equals(data.isLocalPlay, "1")) {
                mSubtitlesFileMgr.deleteCacheFile();
            }
        }

        // data and mStudyTimePeriod are static and outlive this instance, so they are reset here
        // for the next launch.
        data = null;
        mStudyTimePeriod = 0;
        // The player is stopped and released last. This runs after the receivers and callbacks
        // that might still touch it have been torn down.
        if (player != null) {
            player.stop();
            player.release();

            player = null;
        }
    }

    private void loadInitializer() {
        mSurfaceView.setVisibility(View.VISIBLE);

        // The player and its listeners are created once and reused across later calls while player
        // stays non-null.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mPreparedListener);
            player.setOnErrorListener(mErrorListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
            player.setOnCompletionListener(mCompletionListener);
        }

        if (!mPaused) {
            // Network use is allowed on Wi-Fi, when the Wi-Fi-only setting is off, or when the
            // source is local. Any one of these is enough.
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

        // The thread pool executor lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the serial executor.
        new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The allowance is cleared once the initializer task has been launched.
        mNetworkAllowed = false;
        mLastLMSSend = false;

        // get preference

        mTouchOffset = ConfigurationManager.getTouchOffset(getApplicationContext());
        // The setting is in seconds and the timeout is kept in milliseconds, so 5 becomes 5000.
        mOverlayTimeout = ConfigurationManager.getOverlayTimeout(getApplicationContext()) * 1000;


        // Keeps the display awake for the whole playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCurrentBrightness = ConfigurationManager.getPlayBrightness(getApplicationContext());

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // A stored brightness of 0 means no preference, so the window keeps its current
        // brightness.
        layoutParams.screenBrightness = mCurrentBrightness == 0 ? layoutParams.screenBrightness : mCurrentBrightness;

        getWindow().setAttributes(layoutParams);
    }

    private ZonePlayerData initData() {
        Intent intent = getIntent();
        IntentDataParser idp = new IntentDataParser(getApplicationContext(), intent, this);
        return idp.parseZonePlayerData();
    }

    /**
     * No overlay is shown while paused. Otherwise it uses the configured timeout.
     */
    private void showOverlay() {
        if (mPaused) return;

        showOverlay(mOverlayTimeout);
    }
}
