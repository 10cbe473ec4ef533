package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.video.VideoListener;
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

/**
 * Full-screen video player screen built on ExoPlayer 2. The static fields below outlive a single
 * instance and are cleared only in completeDestroy().
 */
@SuppressWarnings("deprecation")
public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener,
		AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine,
		MediaButtonIntentReceiver.HeadsetEventListener {

	// Static variable
	private static int mStudyTimePeriod = 0;
	/**
	 * Static, so it is shared by every instance. isLocalData() prefers it over the launching
	 * intent while it is non-null.
	 */
	private static ZonePlayerData data = null;

	/* Player */
	private SimpleExoPlayer player;
	DefaultTrackSelector trackSelector;
	AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
	/**
	 * initView() sets this to 4.0f only when 4x rate is allowed; otherwise it keeps its current
	 * value.
	 */
	private float mCurrentRateMax;

	// for subtitles
	private SubtitlesFileManager mSubtitlesFileMgr;
	private boolean mExistSubtitles;

	/* Player UI elements */
	private View mBackgroundLayout;
	private FrameLayout mSurfaceFrame;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private View mOverlayController;
	private View mOverlayProgress;
	private View mOverlayHeader;
	private View mLayoutLock;
	private View mZoom;

	private long mMaxTime;
	private long mStudyTime;

	private View mPlayerError;
	private View mPopupPlayer;
	private View mMore;
	private View mRateMinus;
	private View mRatePlus;
	private View m10before;
	private View m10next;
	private BaseSeekBar mSeekBar;
	private View mResize;
	private View mRepeat;
	private boolean mRepeatMode;
	private View mBookmarkAdd;
	private View mBookmarkList;
	private View mBookmarkClose;
	private TextView tvPlayerOrientation;
	private TextView mTvSkipTime;
	private TextView mSysTime;
	private TextView mBattery;
	private TextView mRate;
	private StrokeTextView mTitle;
	private StrokeTextView mZoomText;
	private StrokeTextView mTime;
	private StrokeTextView mLength;
	private StrokeTextView mSubtitlesView;

	private ProgressBar mLoading;
	private TextView mInfo;
	private ListView mListViewBookmark;
	ImageView ivImage;
	private ImageView mFinish;
	private ImageView mLock;
	private ImageView mPlayPause;
	private ImageView mZoomReset;

	private PopupWindow mPwMoreMenu;
	private PopupWindow mPwSubtitles;
	private PopupWindow mPwBookmark;

	private BookmarkSimpleList mBookmarkSimpleList;
	private BookmarkAdapter mBookmarkAdapter;

	/* Variables */
	private Animation mLeftEnter;
	private Animation mFadeIn;
	private Animation mFadeOut;

	private AudioManager mAudioManager;
	private ComponentName mMediaButtonReceiverComponent;

	private long mRepeatStart;
	private long mRepeatEnd;

	// Touch
	private int mSeekTime;
	private float mTouchOffset;
	private boolean isViewScale;
	private float oldDist, newDist, resizeScale;
	private double resizeWidth, resizeHeight;

	// Misc
	private boolean mPlaying;
	private boolean mFinished;
	private boolean mPaused;
	private boolean mBuffering;
	private boolean mReturnToPopup;

	private boolean mNetworkAllowed;

	// last LMS send
	private boolean mLastLMSSend;

	// brightness
	private float mCurrentBrightness;

	/**
	 * Held in milliseconds; loadInitializer() converts the stored seconds.
	 */
	private int mOverlayTimeout;

	/* Listeners */
	private final SurfaceHolder.Callback mSurfaceCallback;
	private final VideoListener mVideoListener;
	private final Player.EventListener mPlayerEventListener;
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
		// surface
		mSurfaceFrame = (FrameLayout) findViewById(R.id.frame_player);
		mSurfaceView = (SurfaceView) findViewById(R.id.surface_player);
		// setSecure exists only from API 17. It has to be applied before the view is attached to
		// its window, which is why it is set here during view setup. With it, the video surface
		// stays blank in screenshots and screen recordings when capture is not allowed.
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
		// This check runs after the network check on purpose. A disabled error notice hides the
		// button and re-anchors the title to the popup button even when a network is available.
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
		// The stored rotation is used directly as an index into rotation_option, so the two must
		// stay in step.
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
					// The choice is saved as soon as the switch changes; the toast only reports
					// the new mode.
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
		mPwMoreMenu.setContentView(menuView);
		mMore.setOnClickListener(mMoreMenuListener);

		// seek bar touch correction
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mSeekBar.setCorrectionOffset(metrics);

		setRotation(ConfigurationManager.getRotation(getApplicationContext()));

		// bookmark
		mBookmarkSimpleList = new BookmarkSimpleList();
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
			// The receiver is registered only below API 16. completeDestroy() unregisters it under
			// the same condition, and the two checks must match because unregistering a receiver
			// that was never registered throws IllegalArgumentException.
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.BATTERY_CHANGED");
			filter.addAction("kr.ixtevio.lib.zoneplayer.SleepIntent");
			registerReceiver(mBatteryReceiver, filter);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if (ConfigurationManager.getAllowRate4x(getApplicationContext())) {
			mCurrentRateMax = 4.0f;
		}
		// Read once per setup. The value is in seconds, as the menu label above shows.
		mSeekTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
	}

	private void initAnimation() {
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	}

	/**
	 * Clears pinch-zoom state: scale 1.0, no translation, zero distances and sizes, and zoom mode
	 * hidden.
	 */
	private void initSurfaceScale() {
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
	 * Besides clearing the playback flags and the repeat and study counters, this resets the
	 * stored pause progress to 0L.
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
	 * Releases any existing player first so only one instance holds decoders. The listeners are
	 * attached to each new instance because a new player starts without them.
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

	/**
	 * Checked in order: the static data's isLocalPlay flag, then a content: scheme, then the
	 * parsed local VOD URL. The first source that applies decides.
	 */
	private boolean isLocalData() {
		if (data != null) {
			return StringUtil.equals(data.isLocalPlay, "1");
		}
		Intent intent = getIntent();
		if (StringUtil.equals(intent.getScheme(), "content")) {
			return true;
		}
		return new IntentDataParser(getApplicationContext(), intent).parseLocalVodUrl();
	}

	/**
	 * mFinished is set before finish() so it is already true when the lifecycle callbacks that
	 * follow run.
	 */
	private void finishActivity() {
		mFinished = true;
		finish();
	}

	/**
	 * Tears down everything set up for playback. initVariables() runs first, so the stored pause
	 * progress is reset to 0L here too.
	 */
	private void completeDestroy() {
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
		mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
		MediaButtonIntentReceiver.setHeadsetEventListener(null);
		if (mAudioManager != null) {
			mAudioManager = null;
		}

		cancelScheduleSubtitle();
		cancelSchedulePlayAlert();
		// The popup is dismissed and dropped only while it is showing; otherwise the reference is
		// kept.
		if (mPwSubtitles != null && mPwSubtitles.isShowing()) {
			mPwSubtitles.dismiss();
			mPwSubtitles = null;
		}

		// subtitles cache is only kept for local play
		if (mSubtitlesFileMgr != null && mExistSubtitles) {
			// Cached subtitles are deleted only when data is present and marks streaming. With
			// data null, nothing is deleted.
			if (data != null && !StringUtil.equals(data.isLocalPlay, "1")) {
				mSubtitlesFileMgr.deleteCacheFile();
			}
		}
		// This must come after the subtitle cache check, because that check reads data.
		data = null;
		mStudyTimePeriod = 0;

		// release player
		if (player != null) {
			// stop(true) also resets the player's state before release().
			player.stop(true);
			player.release();
			player = null;
		}
	}

	/**
	 * Prepares playback and window settings. A resume from pause skips re-registering receivers,
	 * re-reading hardware settings and resetting zoom.
	 */
	private void loadInitializer() {
		mSurfaceView.setVisibility(View.VISIBLE);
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
			// On resume, access is allowed without re-checking the network.
			mNetworkAllowed = true;
		}
		new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		mNetworkAllowed = false;
		mLastLMSSend = false;
		mTouchOffset = ConfigurationManager.getTouchOffset(getApplicationContext());
		// Seconds to milliseconds, for example 3 becomes 3000.
		mOverlayTimeout = ConfigurationManager.getOverlayTimeout(getApplicationContext()) * 1000;

		// keep screen on and set play brightness
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 0.0f means no play brightness is stored.
		mCurrentBrightness = ConfigurationManager.getPlayBrightness(getApplicationContext());
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Keeps the window's current brightness when nothing is stored; otherwise applies the
		// stored fraction, for example 0.6f.
		lp.screenBrightness = mCurrentBrightness == 0.0f ? lp.screenBrightness : mCurrentBrightness;
		getWindow().setAttributes(lp);
	}
}
