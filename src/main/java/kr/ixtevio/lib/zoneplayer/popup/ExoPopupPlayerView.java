/*
 * Plays a single media item through ExoPlayer inside a view that is attached directly to the
 * WindowManager, either as a movable, resizable popup or as a full-screen landscape window
 * depending on the window-player setting. startPopup attaches the view and starts an AsyncTask
 * that loads subtitles and then prepares playback, and stopPopup reverses this. Player callbacks
 * and UI actions meet in the weak-referenced MediaPlayerHandler, which drives overlay visibility,
 * progress refresh, subtitle timing and the one-time setup after the player first becomes ready.
 * Timers count study time and playback time for periodic study-history broadcasts, poll a DRM
 * server and look for screen-capture processes, while HDMI and MediaRouter listeners stop playback
 * on external displays.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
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
 * View that owns the popup window, the player and every timer; it also listens to
 * PopupWindowResizeMoveMgr for drag, resize and tap events on the popup.
 */
@SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
public class ExoPopupPlayerView extends RelativeLayout
		implements
		BaseInterface,
		IntentDataDefine,
		NetworkDefine,
		PopupWindowResizeMoveMgr.ResizeMoveMgrListener {


	// Set as the intent action when the back button hands playback over to a full-screen player
	// activity.
	public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

	/** Media player message types */
	private static final int FADE_OUT = 1;
	// Message codes handled by MediaPlayerHandler, which runs every one of them on the thread that
	// created this view.
	private static final int SHOW_OVERLAY = 2;
	private static final int HIDE_OVERLAY = 3;
	private static final int SHOW_PROGRESS = 4;
	private static final int SURFACE_SIZE = 5;
	private static final int PREPARED = 6;
	private static final int PREPARED_ERROR = 7;
	private static final int BUFFERING_END = 9;
	// Sent 300 ms after the player reports STATE_ENDED.
	private static final int END_REACHED = 12;
	// Re-sent every 500 ms while subtitles exist, to push the player position to the subtitle
	// track.
	private static final int SCHEDULE_SUBTITLE = 13;
	private static final int SYSTEM_UI = 40;


	/** Context */
	Context mContext;
	// Content description; init reads its video size, so it must be set before init runs.
	ZonePlayerData data;


	/** rate */
	private static final int THRESHOLD = 80;
	// Lowest and highest playback rates that setRateDelta accepts; each rate button press moves
	// the rate by RATE_STEP.
	final float RATE_MIN = 0.5f;
	final float RATE_MAX = 3.0f;
	private static final float RATE_STEP = 0.1f;
	// Seconds between study-history broadcasts; a value of 9 or less turns both rate timers off.
	private int mStudyTimePeriod;
	float mCurrentPlayRate = 1.0f;
	// Upper bound for the rate check in setRateDelta, starting at RATE_MAX.
	float mCurrentRateMax = RATE_MAX;
	TextView mRate;


	/** Objects */
	private AudioManager audioManager;
	SurfaceHolder surfaceHolder;

	// Ticks once per second to add to mStudyTime and raise mMaxTime.
	Timer timerTimes;
	// Ticks every 200 ms to add playing time to mBaseTime.
	private Timer mTimerRateTime;
	// Fires every mStudyTimePeriod seconds to broadcast study history.
	private Timer mTimerRateStudyTime;
	// Polls every 3 seconds for screen-capture processes.
	Timer timerDetectCapture;
	// Polls the DRM auth URL, with the period taken from data.drmAuthTime.
	Timer timerDRM;

	Toast mToast;
	// Bound to the thread that constructs the view, so posted runnables update the play/pause icon
	// and other views from timer and player callbacks on that thread.
	Handler mAsyncTaskHandler = new Handler();


	/** Manager & Database */
	ContentsDatabase2 cb;


	/** Player Status */
	boolean mPlaying;
	// True only between prepare and the end of setPlayReady; when set, a resume position is loaded
	// without starting playback.
	boolean mPaused;
	boolean mFinished;
	// Set by seekTo and cleared by BUFFERING_END; while true, further seeks are dropped and
	// progress updates are skipped.
	boolean mBuffering;
	// Makes sure PREPARED is sent once per prepared media source, however many times the player
	// becomes ready.
	boolean mPreparedSent;
	boolean mExistSubtitles;
	// Toggled by tapping the duration label; when true the label shows the time remaining instead
	// of the total length.
	boolean mDisplayRemainingTime;


	/** Study Time & DRM */
	long mMaxTime;
	// Seconds of playing time counted by TimesTimerTask and reset after each final report.
	long mStudyTime;
	// Resume position in milliseconds worked out from playCurTime.
	long mPlaySeekPosition;
	// Fast-forward and rewind step in seconds, read from configuration.
	int mSkipTime;
	// Seconds of playing time since the last study-history broadcast, added in 0.2 s steps.
	private float mBaseTime;


	/** View */
	StrokeTextView durationTime;
	StrokeTextView currentTime;
	SurfaceView surfaceView;
	ViewGroup progress_brightness;
	ViewGroup progress_volume;


	/** Header Views */
	View mHeader;
	ImageView mBack;
	ImageView mFinish;

	/** Right Views */
	View mPlayerControlRight;


	View mLoading;

	/** Player Views */
	View mFastRewind;
	ImageView mPlayPause;
	View mFastForward;
	StrokeTextView subtitlesView;
	// True while the header, controls and seek bar are visible.
	boolean mShowing;
	View layout_seek_bar;
	RangeSeekBar<Integer> rangeSeekBar;
	View view_layout;
	// Display size in pixels, refreshed in startPopup and onConfigurationChanged; the gesture
	// maths divides by screenHeight.
	int screenWidth;
	int screenHeight;


	/** Video Info */
	int mVideoWidth;
	int mVideoHeight;
	// Created in initPlayer and created again in surfaceCreated if it is null.
	SimpleExoPlayer player;
	MediaSource mediaSource;
	// Parsed from the content MRL; once it is set, an idle player state is reported as a network
	// problem.
	Uri mediaUri;
	boolean mUseMaxTime;


	PopupWindowResizeMoveMgr mResizeMoveMgr;
	MediaRouter mMediaRouter;
	MediaRouter.SimpleCallback mMediaRouterCallback;
	// Window parameters passed to addView in startPopup; the brightness gesture changes
	// screenBrightness on this object and reapplies it, so it needs startPopup to have run.
	private WindowManager.LayoutParams layoutParams;
	HDMIPluggedReceiver hdmiReceiver;

	// Down position and the brightness or volume captured when a drag begins; changeBrightness and
	// changeVolume lock one drag to a single adjustment until the next ACTION_DOWN.
	private float touchX;
	private float touchY;
	private float gestureDownBrightness;
	private int gestureDownVolume;
	private boolean changeBrightness;
	private boolean changeVolume;


	// Leaves data and mContext unset while init still reads data, so the two-argument constructor
	// is the one that can build a working view.
	public ExoPopupPlayerView(Context context) {
		super(context);

		init();
	}

	// Field initializers such as the listeners, handlers and subtitle objects run after super()
	// and before this body, so they already exist when init wires them up.
	public ExoPopupPlayerView(Context context, ZonePlayerData data) {
		super(context);

		mContext	= context;
		this.data	= data;

		init();
	}


	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		// In popup mode the resize manager keeps the window on screen and resizes it for the new
		// display; the full-screen window is left as it is.
		if (ConfigurationManager.getWindowPlayer(getContext()) == false) {
			mResizeMoveMgr.checkMovingRange();
			mResizeMoveMgr.resizePopupPlayView();
		}


		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			screenWidth = size.x;
			screenHeight = size.y;

			// Landscape uses the larger subtitle size and portrait uses the popup size, the same
			// choice startPopup makes.
			if (size.x > size.y) {
				subtitlesView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.subtitles_text));

			} else {
				subtitlesView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.popup_subtitles_text));

			}
		}

		// Sets the immersive flags again, since a configuration change can bring back the system
		// bars.
		forceFullScreen();
	}




	// In full-screen mode touches adjust brightness or volume; in popup mode they go to the resize
	// manager for move, pinch and tap handling. It always returns true so that every event in the
	// gesture keeps arriving.
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (ConfigurationManager.getWindowPlayer(getContext()) == true) {
			int action = event.getAction() & event.getActionMasked();

			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					touchDragEvent(event);
					break;
				case MotionEvent.ACTION_UP:
					// The resize manager still sees the up event in full-screen mode, and lifting
					// the finger hides both level indicators.
					mResizeMoveMgr.touchUp(event);
					progress_brightness.setVisibility(View.GONE);
					progress_volume.setVisibility(View.GONE);
					break;
			}

		} else {

			int action = event.getAction() & event.getActionMasked();

			switch (action) {
				case MotionEvent.ACTION_DOWN:

					mResizeMoveMgr.touchDown(event);
					break;

				case MotionEvent.ACTION_MOVE:
					mResizeMoveMgr.touchMove(event);
					break;

				case MotionEvent.ACTION_POINTER_DOWN:

					mResizeMoveMgr.touchPointerDown(event);
					break;

				case MotionEvent.ACTION_POINTER_UP:
					mResizeMoveMgr.touchPointerUp(event);
					break;

				case MotionEvent.ACTION_UP:
					mResizeMoveMgr.touchUp(event);
					break;
			}
		}


		return true;
	}

	// Callback from the resize manager; each call flips the overlay between shown and hidden.
	@Override
	public void onEvent(MotionEvent event, int from_x, int from_y, int event_gubun) {

		if (mShowing == false) {
			showOverlay();
		} else {
			hideOverlay();
		}
	}


	// Vertical drags with a dead zone: a drag that starts in the left half of the screen changes
	// window brightness and one in the right half changes music volume, both with level bars.
	// Moving up increases the value.
	void touchDragEvent(MotionEvent event) {

		float mY = event.getX();
		float nowY = event.getY();
		// Positive when the finger has moved down; the adjustments below negate it so that upward
		// movement raises the level.
		float moveVolumeDistance = nowY - touchY;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				touchX = mY;
				touchY = nowY;
				changeVolume = false;
				changeBrightness = false;
				break;
			case MotionEvent.ACTION_MOVE:

				// An adjustment begins only after a vertical move of more than 40 px from a down
				// point more than 40 px away from the top and bottom edges; below that, nothing
				// changes.
				if (changeBrightness == false && changeVolume == false) {

					if (touchX < screenWidth * 0.5f) {
						if (touchY > 40 && touchY < screenHeight - 40) {
							if (Math.abs(moveVolumeDistance) > 40) {
								changeBrightness = true;
								WindowManager.LayoutParams lp = layoutParams;

								// A negative screenBrightness means the window follows the system
								// level, so the 0–255 system setting is used as the start value;
								// otherwise the window's 0–1 value is scaled to 0–255.
								if (lp.screenBrightness < 0) {
									try {
										gestureDownBrightness =
												Settings.System.getInt(getContext().getContentResolver(),
														Settings.System.SCREEN_BRIGHTNESS);

									} catch (Settings.SettingNotFoundException e) {
										e.printStackTrace();
									}

								} else {
									gestureDownBrightness = lp.screenBrightness * 255;
								}
							}
						}

					} else {
						if (touchY > 40 && touchY < screenHeight - 40) {
							if (Math.abs(moveVolumeDistance) > 40) {
								changeVolume = true;
								gestureDownVolume =
										audioManager.getStreamVolume(
												AudioManager.STREAM_MUSIC);
							}
						}
					}
				}

				if (changeVolume == true) {

					progress_volume.setVisibility(View.VISIBLE);

					float distance = -moveVolumeDistance;
					final int max = audioManager.getStreamMaxVolume(
							AudioManager.STREAM_MUSIC);
					// Dragging the full screen height moves the volume by 1.2 times the stream
					// maximum. Example: screenHeight 1080, max 15, drag up 540 px gives
					// (540*15*1.2)/1080 = 9 steps above the start volume, clamped to 0..max.
					final double index = (distance * max * 1.2) / screenHeight;
					int volume = (int) index + gestureDownVolume;
					if (volume > max) {
						volume = max;
					} else if (volume < 0) {
						volume = 0;
					}

					// The bar uses a steeper factor of 1.5 per screen height. Example: start
					// volume 5 of 15 gives 5*100/15 = 33 in integer maths, plus 540*150/1080 = 75,
					// so 108, which is clamped to 100.
					int percent = (int) ((gestureDownVolume * 100 / max) + distance * 1.5 * 100 / screenHeight);
					if (percent > 100) {
						percent = 100;
					} else if (percent < 0) {
						percent = 0;
					}

					// The indicator is half the screen wide and its height is the percentage of
					// the screen height.
					RelativeLayout.LayoutParams lp =
							(RelativeLayout.LayoutParams) progress_volume.getLayoutParams();
					lp.width = (int) screenWidth / 2;
					lp.height = (int) (screenHeight * (percent / 100f));
					progress_volume.setLayoutParams(lp);
					progress_volume.requestLayout();

					// Flag 0 means no system volume UI is shown, so the level bar is the only
					// feedback.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

				} else if (changeBrightness == true) {

					progress_brightness.setVisibility(View.VISIBLE);

					float distance = -moveVolumeDistance;
					// Example: start brightness 128, drag up 270 px on a 1080 px screen gives
					// index (270*255)*1.2/1080 = 76, so (128+76)/255 = 0.8 window brightness.
					int index = (int) ((distance * 255) * 1.2 / screenHeight);
					WindowManager.LayoutParams lp = layoutParams;
					// Results of 1 or more pin to full brightness, and results of 0 or less pin to
					// 0.01 so that the window never goes fully dark.
					if ((gestureDownBrightness + index) / 255 >= 1) {
						lp.screenBrightness = 1f;

					} else if ((gestureDownBrightness + index) / 255 <= 0) {
						lp.screenBrightness = 0.01f;

					} else {

						lp.screenBrightness = (gestureDownBrightness + index) / 255;
					}


					int percent = (int) (gestureDownBrightness * 100f / 255
							+ distance * 1.5 * 100 / screenHeight);
					if (percent > 100) {
						percent = 100;
					} else if (percent < 0) {
						percent = 0;
					}

					RelativeLayout.LayoutParams lp2 =
							(RelativeLayout.LayoutParams) progress_brightness.getLayoutParams();
					lp2.width = (int) screenWidth / 2;
					lp2.height = (int) (screenHeight * (percent / 100f));
					progress_brightness.setLayoutParams(lp2);
					progress_brightness.requestLayout();


					// screenBrightness takes effect only after the changed params are given back
					// to the WindowManager for this view.
					WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
					if (wm != null) {
						wm.updateViewLayout(this, lp);
					}
				}
				break;
		}
	}


	/** 초기화. */
	void init() {
		// Inflates the layout, collects the views and wires their listeners, and creates the
		// resize manager from the content's video size; it also creates the player. The surface is
		// bound to the player later, when surfaceCreated fires.
		inflate(getContext(), R.layout.popup_exo_player, this);

		setLayoutParams(
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		setClickable(true);

		// The resize manager gets this view, the video size and this as its listener, so popup
		// touch handling goes back to onEvent.
		mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

		/** Header Views */
		mHeader = findViewById(R.id.player_header);
		view_layout = findViewById(R.id.view_layout);
		mBack = (ImageView) findViewById(R.id.player_back);
		mFinish = (ImageView) findViewById(R.id.player_finish);

		/** Loading */
		mLoading = findViewById(R.id.player_loading);

		/** Player Control Views */
		mFastRewind = findViewById(R.id.player_fast_rewind);
		mPlayPause = (ImageView) findViewById(R.id.player_play);
		mFastForward = findViewById(R.id.player_fast_forward);

		/** Right Views */
		mPlayerControlRight = findViewById(R.id.player_controller_right);

		/** Rate views */
		mRate = (TextView) findViewById(R.id.player_rate);
		View rate_up = findViewById(R.id.rate_up);
		View rate_down = findViewById(R.id.rate_down);


		/** Sub Titles views */
		subtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);


		/* listeners */
		mBack.setOnClickListener(mBackListener);
		mFinish.setOnClickListener(mFinishListener);
		mFastRewind.setOnClickListener(mFastRewindListener);
		mPlayPause.setOnClickListener(mPlayPauseListener);
		mFastForward.setOnClickListener(mFastForwardListener);
		rate_up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ExoPopupPlayerView.this.onRateUp();
			}
		});
		rate_down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ExoPopupPlayerView.this.onRateDown();
			}
		});

		surfaceView = (SurfaceView) findViewById(R.id.surface_player);

		// When capture is not allowed, a secure surface on API 17+ keeps the video out of
		// screenshots and recordings.
		if (Build.VERSION.SDK_INT >= 17) {
			if (ConfigurationManager.getAllowCapture(getContext()) == false) {
				surfaceView.setSecure(true);
			}
		}

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(mSurfaceCallback);

		/* Setup the on seek bar track listener. */
		layout_seek_bar		= findViewById(R.id.layout_seek_bar);
		currentTime			= (StrokeTextView) findViewById(R.id.player_time);
		rangeSeekBar		= (RangeSeekBar<Integer>) findViewById(R.id.player_seek_bar);
		rangeSeekBar.setOnRangeSeekBarListener(seekBarChangeListener);
		durationTime		= (StrokeTextView) findViewById(R.id.player_length);
		durationTime.setOnClickListener(mRemainingTimeListener);

		progress_brightness = (ViewGroup) findViewById(R.id.progress_brightness);
		progress_volume = (ViewGroup) findViewById(R.id.progress_volume);

		/* study db */
		cb = ContentsDatabase2.getInstance(getContext());

		// Skip step in seconds; the fast-forward and rewind listeners multiply it by 1000.
		mSkipTime = ConfigurationManager.getFastSeekTime(getContext());

		audioManager = (AudioManager) getContext()
				.getSystemService(Context.AUDIO_SERVICE);

		initPlayer();

		mStudyTimePeriod = ConfigurationManager.getStudyTimePeriod(getContext());

		ConfigurationManager.setDebug(getContext(), false);
	}

	// Builds a SimpleExoPlayer with default track selection and attaches the state and video-size
	// listeners; the media source is supplied later in setPlayReady.
	void initPlayer() {
		DefaultTrackSelector mTrackSelector = new DefaultTrackSelector();

		player = ExoPlayerFactory.newSimpleInstance(getContext(), mTrackSelector);
		player.addListener(mPlayerEventListener);
		player.addVideoListener(mVideoListener);
	}


	// Attaches the view to the window and starts playback of data; it does nothing if the
	// WindowManager cannot be obtained.
	public void startPopup() {

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			screenWidth = size.x;
			screenHeight = size.y;

			if (size.x > size.y) {
				subtitlesView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.subtitles_text));

			} else {
				subtitlesView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.popup_subtitles_text));

			}

			// Full-screen mode starts from the manager's params and overrides them to fill the
			// screen, show over the lock screen, stay landscape by sensor and hide the system
			// bars; popup mode uses the manager's params unchanged.
			if (ConfigurationManager.getWindowPlayer(getContext()) == true) {
				layoutParams = mResizeMoveMgr.getLayoutParam();

				layoutParams.format = PixelFormat.RGBA_8888;
				layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_FULLSCREEN |
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

				if (Build.VERSION.SDK_INT >= 19) {
					setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}

			} else {
				layoutParams = mResizeMoveMgr.getLayoutParam();
			}
			// Attaching comes before setContents so that the view and window params exist when
			// playback and gestures begin.
			wm.addView(this, layoutParams);

			setKeepScreenOn(true);

			startHDMIReceiver();
			startMediaRouterCallback();

			// mPaused is true only if a previous session left it set; in that case the loading
			// indicator is shown until setPlayReady finishes.
			if (mPaused == true) {
				startLoadingAnimation();
			}

			if (data != null) {
				setContents(data);
			}
		}
	}

	// Reverses startPopup: saves the rate, detaches the window and unregisters the
	// external-display listeners. It then sends a final study report and stops timers before
	// pausing and rewinding the player, which it keeps for reuse.
	public void stopPopup() {

		ConfigurationManager.setPlayRate(getContext(), mCurrentPlayRate);

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			wm.removeView(this);
		}

		setKeepScreenOn(false);

		stopHDMIReceiver();
		stopMediaRouterCallback();


		// Must come before seekTo(0), because it reads the current position for the final study
		// report.
		stopAllTimerScheduler();
		initVariables();
		if (player != null) {
			player.setPlayWhenReady(false);
			player.seekTo(0);
		}


	}

	// Hides the status and navigation bars in sticky immersive mode on API 19+, and does nothing
	// on older versions.
	public void forceFullScreen() {

		if (Build.VERSION.SDK_INT >= 19) {
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}



	/** 재생 준비. */
	void preparePlayBack(String mrl, String playCurTime){

		// playCurTime is a whole number of seconds; a missing or unparsable value or one of 0 or
		// less starts from 0. Example: "90" becomes 90000 ms.
		long seekTime = 0;
		try {
			seekTime = Long.parseLong(playCurTime);
		} catch (NumberFormatException e) {}
		if (seekTime > 0) {
			mPlaySeekPosition = seekTime * 1000;
		} else {
			mPlaySeekPosition = 0;
		}


		setPlayReady(mrl, mPlaySeekPosition);
	}

	/** maxTime */
	void setMaxTime(long maxTime) {
		// Takes seconds and stores milliseconds, so 300 becomes 300000 ms.
		mUseMaxTime = true;
		mMaxTime = maxTime * 1000;
	}

	void notUseMaxTime() {

		mUseMaxTime = false;
	}




	/** player 준비. */
	void setPlayReady(final String mrl, final long pos) {

		// Builds a progressive (extractor) media source for the MRL, using a user agent built from
		// "zoneplayer" and a bandwidth meter, then prepares the player, restores the rate and
		// seeks to pos. With pos above 0 while mPaused is set, it shows the play icon instead of
		// starting.
		DefaultBandwidthMeter transferListener =
				new DefaultBandwidthMeter();
		DefaultDataSourceFactory contentSource =
				new DefaultDataSourceFactory(
						getContext(),
						Util.getUserAgent(getContext(), "zoneplayer"),
						transferListener);


		mediaUri = Uri.parse(mrl);
		mediaSource = new ExtractorMediaSource.Factory(contentSource).createMediaSource(mediaUri);

		// The media source is built before this check, so it is kept for a later prepare even
		// without a player.
		if (player == null) {return;}

		// Cleared before prepare so that the next ready-and-playing state sends PREPARED for this
		// source.
		mPreparedSent = false;
		player.prepare(mediaSource);



		mRate.setText(Lib.formatRateString(
				mCurrentPlayRate));
		// A rate of 1.0 is the player default, so only other rates are applied.
		if (mCurrentPlayRate != 1.0f) {
			try {
				setPlaybackParams(mCurrentPlayRate);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		/** check pause */
		if (pos > 0) {
			player.seekTo(pos);

			if (mPaused == false) {
				player.setPlayWhenReady(true);

			} else {

				stopLoadingAnimation();

				if (Build.VERSION.SDK_INT >= 23) {
					mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
					((Animatable)mPlayPause.getDrawable()).start();
				} else {
					mPlayPause.setImageResource(R.drawable.vector_play);
				}
			}

		} else {
			player.setPlayWhenReady(true);
		}

		// Pause-on-load applies to this one call only.
		mPaused = false;
	}


	// Sizes the surface to the largest rectangle of the video's aspect ratio that fits this view.
	// Example: a 1920x1080 view with 640x480 video has ratio 1.333 < 1.778, so the width becomes
	// 1080*1.333 = 1440 and the surface is 1440x1080.
	void changeSurfaceView() {

		double viewWidth = getWidth();
		double viewHeight = getHeight();
		double videoRatio = (double)mVideoWidth / (double)mVideoHeight;
		double viewRatio = viewWidth / viewHeight;
		if (viewRatio < videoRatio) {
			viewHeight = viewWidth / videoRatio;
		} else {
			viewWidth = viewHeight * videoRatio;
		}

		ViewGroup.LayoutParams sp = surfaceView.getLayoutParams();
		sp.width = (int)Math.ceil(viewWidth);
		sp.height = (int)Math.ceil(viewHeight);

		surfaceView.setLayoutParams(sp);
	}
	/** Loading */
	void startLoadingAnimation() {
		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}
	}

	void stopLoadingAnimation() {
		if (mLoading != null) {
			mLoading.setVisibility(View.GONE);
		}
	}


	/** 재생. */
	void startPlayBack() {

		// Clearing mPaused lets setOverlayProgress update the seek bar again.
		mPlaying = true;
		mPaused = false;

		if (player != null) {
			player.setPlayWhenReady(true);
		}
	}

	// Seeks with a buffering guard: while a previous seek is still buffering the call is dropped,
	// so repeated taps do not pile up seeks.
	void seekTo(long pos) {

		if (mBuffering == true) {
			return;
		}

		startLoadingAnimation();

		if (player != null) {
			// Targets within the last 10 seconds are moved back 10 seconds. Example: duration
			// 600000 ms and target 595000 ms gives 585000 ms.
			if (pos > player.getDuration() - 10000) {
				pos -= 10000;
			}

			// While mBuffering is set, further seekTo calls are dropped. BUFFERING_END clears it
			// once the player is ready.
			mBuffering = true;

			player.seekTo((int) pos);
		}
	}

	/** 재생/일시정지. */
	void resumePlay() {

		// Acts only when the player is not already set to play, so repeated calls do not restart
		// the icon animation; pausePlay follows the same rule the other way.
		if (player != null && player.getPlayWhenReady() == false) {
			mPlaying = true;

			player.setPlayWhenReady(true);
			// The icon change is posted so that it runs on the view's thread even when this is
			// called from a timer.
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= 23) {
						mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
						((Animatable)mPlayPause.getDrawable()).start();
					} else {
						mPlayPause.setImageResource(R.drawable.vector_pause);
					}
				}
			});
		}
	}

	void pausePlay() {

		if (player != null && player.getPlayWhenReady() == true) {
			mPlaying = false;

			player.setPlayWhenReady(false);
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= 23) {
						mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
						((Animatable)mPlayPause.getDrawable()).start();
					} else {
						mPlayPause.setImageResource(R.drawable.vector_play);
					}
				}
			});
		}
	}



	/** Listeners */
	final View.OnClickListener mBackListener =
			new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Clearing the window-player setting first means the next popup opens as a
					// movable popup again.
					ConfigurationManager.setWindowPlayer(getContext(), false);

					// 플레이 데이터 업데이트
					data.playCurTime = Long.toString(player.getCurrentPosition() / 1000);
					// Position and progress are saved in seconds for the activity that takes over;
					// progressTime is left empty when no maximum applies.
					data.studyTime = Long.toString(mStudyTime);
					if (mUseMaxTime == true) {
						data.progressTime = Long.toString(mMaxTime / 1000);
					} else {
						data.progressTime = "";
					}


					// The popup service is stopped before the activity starts.
					new PopupPlayerService().stopService(getContext());

					// 해당 플레이어로 전환
					Intent intent = null;

					// rateOff "1" selects the basic player; otherwise decoder mode 0 selects the
					// platform-player activity for the API level and any other mode selects the
					// ExoPlayer activity. Each activity gets the content through its static setter
					// before the intent is sent.
					if (StringUtil.equals(data.rateOff, "1") == true) {	// 재생 속도 제어 off
						MediaPlayerActivity.setContentsData(data, null);
						intent = new Intent(mContext, MediaPlayerActivity.class);

					} else {	// 일반 재생
						// exoplayer를 사용하지 않는다면
						if (ConfigurationManager.getDecoderMode(mContext) == 0) {
							if (Build.VERSION.SDK_INT >= 23) {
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
					// Starting an activity from a context that is not an activity requires a new
					// task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			};

	final View.OnClickListener mFinishListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			new PopupPlayerService().stopService(getContext());
		}
	};

	// Only flips the flag; the label changes on the next progress refresh.
	final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			mDisplayRemainingTime = !mDisplayRemainingTime;
		}
	};

	final RangeSeekBar.OnRangeSeekBarChangeListener seekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(RangeSeekBar bar, Object obj) {

			// The seek bar's range is 0..duration, so this value is a position in milliseconds.
			int minutes = (Integer) obj;

			if (mUseMaxTime == true) {
				// When the target is past the allowed maximum, the seek is clamped to mMaxTime and
				// a toast explains why.
				if (minutes > mMaxTime) {
					seekTo((int) mMaxTime);

					toast(
							getResources().getString(R.string.toast_cannot_over_max_time));

				} else {

					seekTo(minutes);
					setOverlayProgress();
					currentTime.setText(Lib.millisToString(minutes));
				}

			} else {

				seekTo(minutes);
				setOverlayProgress();
				currentTime.setText(Lib.millisToString(minutes));
			}
		}

		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {}
	};

	final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The player may have been released elsewhere, so it is recreated before the new
			// surface is attached.
			if (player == null) {
				initPlayer();
			}

			player.setVideoSurfaceHolder(holder);
		}

		@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
		@Override public void surfaceDestroyed(SurfaceHolder holder) {}
	};

	final View.OnClickListener mFastRewindListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Rewind by the configured skip time.
			long milliseconds = (player.getCurrentPosition() - (mSkipTime * 1000));
			// The rewind target is clamped to 0. Example: at 5000 ms with a 10 s step, 5000 -
			// 10000 becomes 0.
			if (milliseconds < 0) {
				milliseconds = 0;
			}
			seekTo(milliseconds);
		}
	};

	final View.OnClickListener mFastForwardListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Forward by the configured skip time.
			long milliseconds = (player.getCurrentPosition() + (mSkipTime * 1000));

			// Like the seek bar, forward seeks are clamped to the furthest allowed position when
			// max time is enforced.
			if (mUseMaxTime == true) {

				if (milliseconds > mMaxTime) {
					seekTo((int) mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));

				} else {
					seekTo(milliseconds);
				}

			} else {

				seekTo(milliseconds);
			}
		}
	};

	final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Same toggle as pausePlay and resumePlay, but it always shows the overlay afterwards
			// so the user sees the new icon.
			if (player.getPlayWhenReady() == true) {
				mPlaying = false;

				player.setPlayWhenReady(false);
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT >= 23) {
							mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
							((Animatable)mPlayPause.getDrawable()).start();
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
						if (Build.VERSION.SDK_INT >= 23) {
							mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
							((Animatable)mPlayPause.getDrawable()).start();
						} else {
							mPlayPause.setImageResource(R.drawable.vector_pause);
						}
					}
				});
			}

			showOverlay();
		}
	};


	final Player.EventListener mPlayerEventListener = new Player.EventListener() {

		@Override public void onPlayerError(ExoPlaybackException error) {}
		@Override public void onPositionDiscontinuity(int reason) {}
		@Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
		@Override public void onSeekProcessed() {}

		// Turns ExoPlayer state changes into handler messages: the first ready-and-playing state
		// of a load sends PREPARED, any ready state ends buffering, idle closes the popup with a
		// message, and ended schedules END_REACHED.
		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			if ((playbackState == Player.STATE_READY) && playWhenReady) {

				// Only the first ready state of a load sends PREPARED, so timers,
				// the seek bar range and DRM checks are set up only once per load.
				if (mPreparedSent == false) {
					mPreparedSent = true;
					mMediaPlayerHandler.sendEmptyMessage(PREPARED);
				}

				mPlaying = true;

				// Clears mBuffering and hides the loading indicator each time the player is ready,
				// including after seeks.
				mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);

				if (Build.VERSION.SDK_INT >= 23) {
					mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
					((Animatable)mPlayPause.getDrawable()).start();
				} else {
					mPlayPause.setImageResource(R.drawable.vector_pause);
				}

			} else if (playbackState == Player.STATE_READY) {

				mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);

			} else if (playbackState == Player.STATE_IDLE) {

				// An idle state after prepare closes the whole popup; the toast asks the user to
				// check the network when a URI was set, and shows a generic media error otherwise.
				new PopupPlayerService().stopService(getContext());

				if (mediaUri != null) {
					Lib.toaster(getContext(), "네트워크 환경이 원할하지 않습니다. 네트워크 연결 상태를 확인해주세요.", 1);

				} else {
					Lib.toaster(getContext(), "media error");
				}

			} else if (playbackState == Player.STATE_ENDED) {
				mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 300);
			}
		}
	};

	final VideoListener mVideoListener = new VideoListener() {

		@Override
		public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

			// Stores the decoded video size that changeSurfaceView uses for its aspect ratio.
			mVideoWidth = width;
			mVideoHeight = height;
			mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
		}

		@Override public void onRenderedFirstFrame() {}
	};


	/** Overlay */
	void showOverlay() {

		// Removes any queued SHOW_OVERLAY before queuing a new one and starts the progress refresh
		// loop.
		mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
		mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);
		mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	void hideOverlay() {

		// Removing SHOW_PROGRESS stops the once-per-second refresh loop while the controls are
		// hidden.
		mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
		mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);
		mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
	}

	// Refreshes the seek bar thumb and time labels and returns the position in ms. It returns 0
	// without changes when there is no player, a load is in progress or a seek is still buffering.
	private int setOverlayProgress() {

		if (player == null || mPaused == true) {
			return 0;
		}

		if (mBuffering == true) {
			return 0;
		}

		int position = (int) player.getCurrentPosition();
		int duration = (int) player.getDuration();

		rangeSeekBar.setCurrentValue(position);

		if (position >= 0) {
			currentTime.setText(Lib.millisToString(position));
		}

		// With the remaining-time toggle on and a known duration, the label shows "- " and the
		// time left. Example: duration 600000 and position 150000 show the string for 450000 ms.
		if (duration >= 0) {
			durationTime.setText(
					mDisplayRemainingTime && duration > 0
							?
							"- " + Lib.millisToString(duration - position)

							: Lib.millisToString(duration));
		}

		return position;
	}


	// Sends a final, not-playing study report for the current position, then cancels every timer
	// and the subtitle loop. The report's thread resets the study counters after sending.
	void stopAllTimerScheduler() {

		if (player != null) {
			long position = player.getCurrentPosition();
			player.getPlayWhenReady();

			startSingleLMSSend(position, false);
		}


		stopDRMSend();
		stopStudyTimer();
		stopDetectCaptureTimer();
		cancelScheduleSubtitle();
		stopRateTimeTimer();
		stopRateStudyTimeTimer();
	}


	// Resets the play-state flags and stores a pause progress of 0 in configuration.
	void initVariables() {

		mPlaying 				= false;
		mFinished 				= false;
		mPaused 				= false;

		ConfigurationManager.setPauseProgress(getContext(), 0);
	}

	/** 데이터 설정. */
	void setContents(ZonePlayerData data) {
		// Runs on the thread pool so that subtitle download and parsing stay off the view's
		// thread.
		new SetContentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
	}

	// Loads subtitles in the background, then on the view's thread restores study time, max time
	// and rate before preparing playback.
	private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {

		ZonePlayerData playerData;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			subtitlesView.setText("");
		}

		@Override
		protected Void doInBackground(ZonePlayerData... contentsDatas) {
			try {
				// Waits one second before loading subtitles.
				Thread.sleep(1000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			playerData = contentsDatas[0];

			// Subtitle loading uses the view's data field, not playerData.
			if (ConfigurationManager.getUseSubtitles(getContext())) {
				setSubtitlesBundles();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// A failed parse leaves mStudyTime and mMaxTime at their previous values.
			try {
				mStudyTime = Long.parseLong(playerData.studyTime);

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// maxTime
			try {
				mMaxTime = Long.parseLong(playerData.progressTime);

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// progressTime is in seconds; setMaxTime converts it to milliseconds, and 0 or less
			// turns the limit off.
			if (mMaxTime > 0) {
				setMaxTime(mMaxTime);

			} else {
				notUseMaxTime();
			}

			// rate
			mCurrentPlayRate = ConfigurationManager.getPlayRate(getContext());

			// Preparation starts only after the rate has been read, so setPlayReady applies the
			// saved rate.
			preparePlayBack(playerData.mrl, playerData.playCurTime);
		}
	}


	/** subtitles */
	PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
	// Parses SMI subtitle files and reports cues back through mMediaTimeProvider.
	MultiSmiTrack mSmiTrack = new MultiSmiTrack();
	SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());

	// Bridge between the SMI track and this view: it starts parsing, marks subtitles as present
	// when parsing succeeds and renders cues. getCurrentTimeUs reports 0, because the
	// SCHEDULE_SUBTITLE loop pushes the position to the track itself.
	class PlayerMediaTimeProvider implements MediaTimeProvider {

		@Override public void cancelNotifications(OnMediaTimeListener listener) {}
		@Override public void notifyAt(long timeUs, OnMediaTimeListener listener) {}
		@Override public void scheduleUpdate(OnMediaTimeListener listener, String mrl, String title, String charset) {

			// Passes the title only when it is non-blank, choosing the matching initialize
			// overload.
			if (StringUtil.isNotBlank(title) == true) {
				listener.initialize(mrl, title, charset);

			} else {
				listener.initialize(mrl, charset);
			}
		}

		@Override
		public void scheduleUpdate(OnMediaTimeListener listener, final ArrayList<SubtitlesData> list) {

			if (listener != null) {
				listener.initialize(list);
			}
		}

		/**
		 * A result of 0 is success; only then does mExistSubtitles become true, and that gates the
		 * subtitle loop.
		 */
		@Override
		public void onPrepared(int result) {

			if (result == 0) {
				mExistSubtitles = true;
			}
		}

		@Override
		public void onPrepared(final int result, final ArrayList<SubtitlesData> parsedData) {

			if (result == 0) {
				mExistSubtitles = true;

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {

						ArrayList<String> arrayList = new ArrayList<>();
						for (int i=0; i<parsedData.size(); i++) {
							SubtitlesData subtitlesData = parsedData.get(i);
							arrayList.add(subtitlesData.subtitlesTitle);
						}
					}
				});

				// Starts the 500 ms subtitle loop once parsed cues are available.
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onData(SmiData data) {

			// Cue text is treated as HTML, so SMI markup such as line breaks and font tags is
			// rendered.
			subtitlesView.setText(Html.fromHtml(data.getText()));
		}

		@Override
		public long getCurrentTimeUs(boolean lockClock, boolean source)
				throws IllegalStateException {
			return 0;
		}
	}

	// Finds the subtitle file and hands it to the SMI track: a local file is used as it is, and a
	// remote URL is downloaded into a cache file first. The saved path is stored in configuration
	// only when the file is usable.
	void setSubtitlesBundles() {

		File subTitlesBundles = null;

		// For local play the file is recorded only if it exists and is not empty.
		if (StringUtil.equals(data.isLocalPlay, "1") == true) {

			if (StringUtil.isNotBlank(data.subtitlesPath) == true) {
				subTitlesBundles = new File(data.subtitlesPath);
				if (subTitlesBundles.exists() == true
						&& subTitlesBundles.length() > 0) {
					ConfigurationManager.setSubTitlesFile(getContext(),
							subTitlesBundles.getAbsolutePath());
				}
			}

		} else {

			if (StringUtil.isNotBlank(data.subtitlesUrl) == true) {

				subTitlesBundles = mSubtitlesFileMgr.createCacheFile(getContext(), data.subtitlesUrl);
				// A return value of 0 from the download means the cache file was filled.
				if (mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesUrl, subTitlesBundles) == 0) {
					ConfigurationManager.setSubTitlesFile(getContext(),
							subTitlesBundles.getAbsolutePath());
				}
			}
		}

		// The track is set up whenever a File object was built, which for remote content happens
		// as soon as a URL is present.
		if (mSmiTrack != null) {
			if (subTitlesBundles != null) {
				mSmiTrack.setTimeProvider(mMediaTimeProvider, data.mrl, subTitlesBundles.getAbsolutePath(), data.subtitlesCharset);
			}
		}
	}




	/** 학습 시간 체크. */
	void startStudyTimer() {

		// Marks playback as active and starts the one-second study timer if it is not already
		// running, so repeated PREPARED messages do not add extra timers.
		mPlaying = true;

		if (timerTimes == null) {
			timerTimes = new Timer();
			timerTimes.schedule(
					new TimesTimerTask(),
					1000,
					1000);
		}
	}

	void stopStudyTimer() {

		if (timerTimes != null) {
			timerTimes.cancel();
			timerTimes = null;
		}
	}


	/** 누적 학습 체크. */
	private void startRateTimeTimer() {

		// A period of 9 seconds or less disables rate tracking entirely.
		if (mStudyTimePeriod <= 9) {
			return;
		}

		// Any running rate timer is cancelled first, so only one RateTimerTask adds to mBaseTime.
		stopRateTimeTimer();

		if (mTimerRateTime == null) {
			mTimerRateTime = new Timer();
			mTimerRateTime.schedule(
					new RateTimerTask(),
					0,
					200);
		}
	}

	private void stopRateTimeTimer() {

		if (mTimerRateTime != null) {
			mTimerRateTime.cancel();
			mTimerRateTime = null;
		}
	}

	private void startRateStudyTimeTimer() {

		if (mStudyTimePeriod <= 9) {
			return;
		}

		if (mTimerRateStudyTime == null) {
			mTimerRateStudyTime = new Timer();
			// The first report comes one full period after start. Example: a period of 30 sends at
			// 30 s, 60 s and so on.
			mTimerRateStudyTime.schedule(
					new RateStudyTimerTask(),
					mStudyTimePeriod * 1000,
					mStudyTimePeriod * 1000);
		}
	}

	private void stopRateStudyTimeTimer() {

		if (mTimerRateStudyTime != null) {
			mTimerRateStudyTime.cancel();
			mTimerRateStudyTime = null;
		}
	}



	/** Capture 체크. */
	void startDetectCaptureTimer() {

		// No polling is done when capture is allowed.
		if (ConfigurationManager.getAllowCapture(getContext()) == true) {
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

	// Schedules DRM polling with delay and period given in seconds. A period of 0 disables it, and
	// any period below 10 is raised to 10. Example: drmAuthTime "5" gives a first check after 5 s
	// and then one every 10 s.
	void startDRMSend(long delay, long period) {

		if (period == 0) {return;}

		// Replaces any earlier DRM timer so that only one poll runs.
		stopDRMSend();

		timerDRM = new Timer();

		period = period < 10 ? 10 : period;

		timerDRM.schedule(
				new DRMTimerTask(),
				delay * 1000,
				period * 1000);
	}

	void stopDRMSend() {

		if (timerDRM != null) {
			timerDRM.cancel();
			timerDRM = null;
		}
	}



	// Bound to the view's thread; the dialog methods post through it so that they can be called
	// from timer threads.
	Handler handler = new Handler();
	/** subtitlesView */
	void scheduleSubtitleListener() {

		// The loop runs only after subtitles have parsed successfully; the subtitle view is shown
		// or hidden according to the current setting.
		if (mExistSubtitles == true) {

			if (ConfigurationManager.getUseSubtitles(getContext()) == true) {
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						subtitlesView.setVisibility(View.VISIBLE);
					}
				});
			} else {
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						subtitlesView.setVisibility(View.GONE);
					}
				});
			}

			// Removing any pending message first keeps a single 500 ms loop running.
			mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
			mMediaPlayerHandler.sendEmptyMessageDelayed(
					SCHEDULE_SUBTITLE,
					0);
		}
	}

	void cancelScheduleSubtitle() {
		if (mExistSubtitles == true) {
			mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
		}
	}

	// Created during field initialization, before init, so player callbacks can post to it from
	// the first prepare.
	final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

	// static 으로 사용해야 Leak 의 위험을 줄일 수 있다... 그리고 내부 객체들을 사용하는데 한계가 있다...
	static class MediaPlayerHandler extends WeakHandler<ExoPopupPlayerView> {
		/**
		 * Holds its owner through WeakHandler, so queued messages do not keep the view reachable
		 * by themselves.
		 */
		MediaPlayerHandler(ExoPopupPlayerView owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {

			ExoPopupPlayerView owner = getOwner();


			switch(msg.what) {

				case FADE_OUT: {
					owner.hideOverlay();
				}
				break;


				// One-time setup when the first load becomes ready: fit the surface in full-screen
				// mode, start playback, and start the study and rate timers with the seek bar
				// range set to 0..duration. It also starts the subtitle loop, capture detection
				// and DRM polling.
				case PREPARED: {

					if (ConfigurationManager.getWindowPlayer(owner.getContext()) == true) {
						owner.changeSurfaceView();
					}

					owner.startPlayBack();
					owner.stopLoadingAnimation();

					if (owner.data != null) {

						owner.startStudyTimer();
						owner.startRateTimeTimer();

						if (owner.player != null) {
							int duration = (int) owner.player.getDuration();
							owner.rangeSeekBar.setRangeValues(0, duration);
						}
						owner.startRateStudyTimeTimer();    // 누적 시간
					}

					owner.scheduleSubtitleListener();
					owner.startDetectCaptureTimer();

					// DRM polling starts only when drmAuthTime is non-blank and not "0"; an
					// unparsable value leaves 0 seconds, which startDRMSend treats as disabled.
					if (StringUtil.isNotBlank(owner.data.drmAuthTime) == true &&
							StringUtil.isNotBlank(owner.data.drmAuthTime) == true && !StringUtil.equals(owner.data.drmAuthTime, "0")) {

						int drmSeconds = 0;
						try {
							drmSeconds = Integer.parseInt(owner.data.drmAuthTime.trim());
						} catch (NumberFormatException e) {}

						owner.startDRMSend(drmSeconds, drmSeconds);
					}
				}
				break;


				case PREPARED_ERROR: {

					if (owner.mPlaying == false) {
						owner.dialogError(100);
					}
				}
				break;


				// Acts only when hidden, so repeated SHOW_OVERLAY messages do not reset the
				// controls; the icon shows the current play state without animation.
				case SHOW_OVERLAY: {
					if (owner.mShowing == false) {
						owner.mShowing = true;

						if (owner.player != null && owner.player.getPlayWhenReady() == true) {
							owner.mPlayPause.setImageResource(R.drawable.vector_pause);

						} else {
							owner.mPlayPause.setImageResource(R.drawable.vector_play);
						}

						owner.mHeader.setVisibility(View.VISIBLE);
						owner.view_layout.setVisibility(View.VISIBLE);
						owner.mPlayerControlRight.setVisibility(View.VISIBLE);
						owner.layout_seek_bar.setVisibility(View.VISIBLE);
					}
				}
				break;


				case HIDE_OVERLAY: {
					if (owner.mShowing == true) {
						owner.mHeader.setVisibility(View.GONE);
						owner.view_layout.setVisibility(View.GONE);
						owner.mPlayerControlRight.setVisibility(View.GONE);
						owner.layout_seek_bar.setVisibility(View.GONE);
						owner.mShowing = false;
					}
				}
				break;


				// Shows the play icon, posts the end-of-content toast and final study report, then
				// stops the popup service.
				case END_REACHED: {

					owner.mPlaying = false;

					if (Build.VERSION.SDK_INT >= 23) {
						owner.mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
						((Animatable)owner.mPlayPause.getDrawable()).start();
					} else {
						owner.mPlayPause.setImageResource(R.drawable.vector_play);
					}

					owner.dialogEndReached();
					new PopupPlayerService().stopService(owner.getContext());
				}
				break;


				// Self-rescheduling refresh loop timed to the next whole second of playback.
				// Example: position 12345 ms gives a delay of 1000 - 345 = 655 ms; a return of 0
				// gives a full second.
				case SHOW_PROGRESS: {
					int position = owner.setOverlayProgress();
					Message message = owner.mMediaPlayerHandler.obtainMessage(SHOW_PROGRESS);
					owner.mMediaPlayerHandler.sendMessageDelayed(message, (1000 - (position % 1000)));
				}
				break;


				case SCHEDULE_SUBTITLE: {
					if (owner.player != null) {
						// Passes the player position in milliseconds to the SMI track, which shows
						// the matching cue through onData.
						owner.mSmiTrack.onTimedEvent(0, owner.player.getCurrentPosition());
					}

					owner.mMediaPlayerHandler.sendEmptyMessageDelayed(
							SCHEDULE_SUBTITLE,
							500);
				}
				break;


				// Ends the seek guard set by seekTo and hides the loading indicator.
				case BUFFERING_END: {
					owner.mBuffering = false;
					owner.stopLoadingAnimation();
				}
				break;
			}
		}
	}




	/** Utils */
	void toast(String message) {
		// Cancelling the previous toast makes a new message replace the old one instead of waiting
		// in the queue.
		if (getContext() == null) {
			return;
		}

		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/** 재생 속도 조절. */
	void setRateDelta(boolean isUp) {

		// Steps the rate up or down by RATE_STEP and applies it if it stays within
		// RATE_MIN..mCurrentRateMax; otherwise the step is undone, so the rate stops at the
		// bounds. Example: at 3.0 an up press gives 3.1, which fails the check, and the rate goes
		// back.
		if (isUp) {
			mCurrentPlayRate += RATE_STEP;
		} else {
			mCurrentPlayRate -= RATE_STEP;
		}

		// The rate is rounded through Lib.formatRateString before it is checked and applied, so
		// float drift from repeated 0.1 steps does not reach the player.
		float rate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));

		if (RATE_MIN <= rate && mCurrentRateMax >= rate) {
			try {

				setPlaybackParams(rate);

				mRate.setText(String.format("%s", rate));

			} catch (Exception e) {
				e.printStackTrace();

				toast(getContext().getString(R.string.toast_speed_fail));
			}

		} else {
			if (isUp) {
				mCurrentPlayRate -= RATE_STEP;
			} else {
				mCurrentPlayRate += RATE_STEP;
			}
		}
	}

	// Both rate buttons show the overlay so that the new rate label stays visible.
	public void onRateUp() {
		setRateDelta(true);
		showOverlay();
	}

	public void onRateDown() {
		setRateDelta(false);
		showOverlay();
	}

	// Applies a rate to the player, swallowing any failure; on API 24+ rates above 1.0 are first
	// lowered by a tiny amount.
	void setPlaybackParams(float rate) {

		/**
		 * 배속 재생 수정.
		 */
		float pbrate = rate;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (pbrate > 1.0f) {
				pbrate -= 0.0000001f;
			}
		}

		try {
			PlaybackParameters playbackParams = new PlaybackParameters(pbrate);
			player.setPlaybackParameters(playbackParams);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** services */
	class TimesTimerTask extends TimerTask {

		/**
		 * Runs on the Timer thread every second: it counts one study second while playing, and
		 * with max time enforced it raises mMaxTime to the furthest position reached.
		 */
		@Override
		public void run() {

			if (mPlaying == true && mFinished == false) {
				mStudyTime += 1;
			}

			if (mUseMaxTime == true) {

				if (mFinished == false) {
					long milliseconds = player.getCurrentPosition();
					if (milliseconds > mMaxTime) {
						mMaxTime = milliseconds;
					}
				}
			}
		}
	}

	private class RateTimerTask extends TimerTask {

		@Override
		public void run() {
			// Adds 0.2 s per 200 ms tick while playing, so mBaseTime follows playing time in
			// seconds.
			if (mPlaying == true	&& mFinished == false) {
				mBaseTime += 0.2;
			}
		}
	}

	// Broadcasts a study-history JSON within this app's package every period, then resets only
	// mBaseTime, so base-time and rate-time cover one period while study time keeps adding up.
	private class RateStudyTimerTask extends TimerTask {

		@Override
		public void run() {

			if (player == null) {
				return;
			}
			if (mStudyTimePeriod <= 9) {
				return;
			}
			// progress-time is sent in milliseconds while current-position is sent in seconds; an
			// empty string means no maximum has been recorded.
			String progressStr = "";
			if (mMaxTime > 0) {
				progressStr = Long.toString(mMaxTime);
			}

			boolean is_playing = player.getPlayWhenReady();

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("course-id", data.courseID);
				jsonObject.put("lecture-id", data.lectureID);
				jsonObject.put("base-time", getBaseTime());
				jsonObject.put("rate-time", getRateTime());
				jsonObject.put("current-position", player.getCurrentPosition() / 1000);
				jsonObject.put("progress-time", progressStr);
				jsonObject.put("bookmark-list", makeBookmarkList());
				jsonObject.put("is-playing", is_playing);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent("action_study_history");
			// Limiting the broadcast to this package keeps the study data inside the app.
			intent.setPackage(getContext().getPackageName());
			intent.putExtra("key_study_history", jsonObject.toString());
			getContext().sendBroadcast(intent);


			mBaseTime = 0.0f;
		}
	}


	// Joins the non-blank bookmark start times with commas and skips null entries. Example: "10",
	// blank and "25" give "10,25"; no usable bookmarks give an empty string.
	String makeBookmarkList() {
		StringBuilder builder = new StringBuilder();
		for (BookmarkData bookmarkData : data.arrayListBookmark) {
			if (bookmarkData == null || StringUtil.isNotBlank(bookmarkData.startTime) == false) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(",");
			}
			try {
				builder.append(bookmarkData.startTime);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return builder.toString();
	}


	class DetectCaptureTask extends TimerTask {

		/**
		 * Package names whose running process counts as screen capture or mirroring.
		 */
		final String[] detectProcess = {
				"com.rsupport",
				"com.ahranta.android.scrd.m",
				"com.samsung.smartviewad",
				"com.samsung.smartview"
		};

		@Override
		public void run() {
			// Each match posts a pause and the capture dialog to the view's thread; that dialog
			// stops this timer and the popup service.
			for (final String strProcess : detectProcess) {
				if (Lib.isRunningProcess(getContext(), strProcess)) {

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

	class DRMTimerTask extends TimerTask {

		@Override
		public void run() {
			if (data == null) {
				return;
			}

			// Runs on the DRM timer thread: a JSON reply goes to parseDRMResponse, any other
			// non-blank reply goes to parseDRMPlainResponse, and a blank reply is ignored.
			String urlDRM = makeDRMURL(data);

			NetworkManager networkManager = new NetworkManager(getContext());
			String response =
					networkManager.httpGet(urlDRM);

			if (StringUtil.isNotBlank(response) == true) {

				JSONObject jsonObj = null;
				try {
					jsonObj = new JSONObject(response);
				} catch (JSONException e) {
					parseDRMPlainResponse(response);
					return;
				}

				parseDRMResponse(jsonObj);
			}
		}
	}

	// Builds the DRM check URL by adding userid, drmauthid, extinfo, deviceinfo, status=1 and MODE
	// (DRM for local play, STREAMING otherwise) to drmAuthUrl. It returns null without a context,
	// user id or auth URL.
	String makeDRMURL(ZonePlayerData data) {

		final Context context = getContext();
		if (context == null) {
			return null;
		}

		String charSet = "UTF-8";

		if (data == null
				|| StringUtil.isNotBlank(data.userId) == false
				|| StringUtil.isNotBlank(data.drmAuthUrl) == false) {

			return null;
		}

		StringBuilder drmUrl = new StringBuilder();

		// When the auth URL already has a query string, parameters are appended with & instead of
		// starting a new one with ?.
		String seperator = "?";
		if (data.drmAuthUrl.contains("?")) {
			seperator = "&";
		}

		String encodeUserId;
		try {
			encodeUserId = URLEncoder.encode(data.userId, charSet);
		} catch (UnsupportedEncodingException e) {
			encodeUserId = data.userId;
		}

		// An optional value that is blank is sent as an empty parameter, so every name is always
		// present in the URL.
		String encodeDrmAuthId = "";
		if (StringUtil.isNotBlank(data.drmAuthId) == true) {
			try {
				encodeDrmAuthId = URLEncoder.encode(data.drmAuthId, charSet);
			} catch (UnsupportedEncodingException e) {
				encodeDrmAuthId = data.drmAuthId;
			}
		}

		String encodeExtInfo = "";
		if (StringUtil.isNotBlank(data.extInfo) == true) {
			try {
				encodeExtInfo = URLEncoder.encode(data.extInfo, charSet);
			} catch (UnsupportedEncodingException e) {
				encodeExtInfo = data.extInfo;
			}
		}

		drmUrl
				.append(data.drmAuthUrl).append(seperator)
				.append("userid").append("=").append(encodeUserId).append("&")
				.append("drmauthid").append("=").append(encodeDrmAuthId).append("&")
				.append("extinfo").append("=").append(encodeExtInfo).append("&")
				.append("deviceinfo").append("=").append(Lib.getAndroidID(getContext())).append("&")
				.append("status").append("=1&")
				.append("MODE").append("=").append(StringUtil.equals(data.isLocalPlay, "1") ? "DRM" : "STREAMING");

		return drmUrl.toString();
	}

	private void parseDRMPlainResponse(String response) {
		// A plain reply of "0" after trimming means authorization was refused; it leads to the
		// generic DRM error, which pauses and closes the popup.
		if (response != null && response.trim().equals("0")) {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					dialogDRMError(null);
				}
			});
		}
	}

	void parseDRMResponse(JSONObject json) {

		if (json != null) {
			try {
				String code =
						json.has("code") ? json.getString("code") : null;
				String message =
						json.has("message") ? json.getString("message") : null;

				// A code of "0" pauses playback. With a server message, dialogDRMError only shows
				// that message; without one, it also stops the popup service.
				if (StringUtil.equals(code, "0") == true) {

					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() {
							pausePlay();
						}
					});
					dialogDRMError(message);
				}

			} catch (JSONException e) {
				Lib.log("drm auth response json fail: " + json.toString());
			}
		}
	}

	// Rounds up to one decimal and formats with a dot whatever the device locale. Example: 1.5833
	// gives ceil(15.833)/10 = 1.6, sent as "1.6".
	private String getFormatDouble(double time) {
		double roundTo = 0.1;
		double temp = 1.0 / roundTo;
		time = Math.ceil(time * temp) / temp;
		return String.format(Locale.US, "%.1f", time);
	}

	// Playing time since the last report in minutes. Example: mBaseTime 95 s gives "1.6".
	private String getBaseTime() {
		return getFormatDouble(mBaseTime / 60.0f);
	}

	// Playing time weighted by the current rate, in minutes. Example: 95 s at rate 1.5 gives
	// 142.5/60 = 2.375, rounded up to "2.4".
	private String getRateTime() {
		return getFormatDouble(mCurrentPlayRate * mBaseTime / 60.0f);
	}





	// Dialogs
	void dialogDRMError(final String message) {
		// A server message is only shown as a toast; with no message the generic DRM error is
		// shown, playback pauses and the popup service stops.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (StringUtil.isNotBlank(message) == true) {
					toast(message);

				} else {
					toast(getResources().getString(R.string.dialog_message_drm_error));
					pausePlay();
					new PopupPlayerService().stopService(getContext());
				}
			}
		});
	}


	// Shared response to an external display from HDMI or MediaRouter: toast, pause and close the
	// popup.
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

	void dialogCaptureDetect() {

		handler.post(new Runnable() {
			@Override
			public void run() {

				toast(getResources().getString(R.string.dialog_message_detect_capture));
				// The capture timer is stopped first so that a process that is still running does
				// not post the dialog again.
				stopDetectCaptureTimer();
				pausePlay();

				new PopupPlayerService().stopService(getContext());
			}
		});
	}

	// Shows the end-of-content toast and sends the final study report from the position where
	// playback ended.
	void dialogEndReached() {

		handler.post(new Runnable() {
			@Override
			public void run() {
				toast(getResources().getString(R.string.dialog_message_end_reached));

				if (player != null) {

					long position = player.getCurrentPosition();
					player.getPlayWhenReady();

					startSingleLMSSend(position, false);
				}
			}
		});
	}

	void dialogError(final int errCode){
		handler.post(new Runnable() {
			@Override
			public void run() {
				toast(errCode + " " + getResources().getString(R.string.dialog_message_error_finish));
			}
		});
	}


	/** services Utils */
	// study
	void startSingleLMSSend(final long curPos, final boolean is_playing) {

		// Runs on a new thread: it saves progress to the local database, broadcasts the
		// study-history JSON and resets the base time, study time and max time, so the next report
		// counts from zero.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The database gets the position and the maximum in seconds and the study time in
				// seconds.
				saveLMSInfoToLocalDB(curPos / 1000, mStudyTime, mMaxTime / 1000);

				if (data == null) {
					return;
				}

				String progressStr = "";
				if (mMaxTime > 0) {
					progressStr = Long.toString(mMaxTime);
				}

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("course-id", data.courseID);
					jsonObject.put("lecture-id", data.lectureID);
					jsonObject.put("base-time", getBaseTime());
					jsonObject.put("rate-time", getRateTime());
					// current-position is sent in seconds, while progress-time is mMaxTime in
					// milliseconds as a string, or empty when it is 0.
					jsonObject.put("current-position", curPos / 1000);
					jsonObject.put("progress-time", progressStr);
					jsonObject.put("bookmark-list", makeBookmarkList());
					jsonObject.put("is-playing", is_playing);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				Intent intent = new Intent("action_study_history");
				intent.setPackage(getContext().getPackageName());
				intent.putExtra("key_study_history", jsonObject.toString());
				getContext().sendBroadcast(intent);

				// reset
				mBaseTime = 0;
				mStudyTime = 0;
				mMaxTime = 0;
			}
		}).start();
	}


	// Saves progress only for local play with a file id; a maximum of 0 or less is stored as null
	// so that no progress limit is recorded.
	private void saveLMSInfoToLocalDB(long pos, long time, long max) {

		if (data == null) {
			return;
		}

		if (StringUtil.equals(data.isLocalPlay, "1") == true
				&& StringUtil.isNotBlank(data.fileId) == true) {

			if (max > 0) {
				cb.saveStudyProgress(data.fileId,
						Long.toString(pos), Long.toString(time), Long.toString(max));

			} else {
				cb.saveStudyProgress(data.fileId,
						Long.toString(pos), Long.toString(time), null);
			}
		}
	}


	/** Miracast */
	/** HDMIPluggedReceiver */
	class HDMIPluggedReceiver extends BroadcastReceiver {

		/**
		 * Reacts to the standard HDMI plug action and a vendor-specific one; a true "state" extra
		 * pauses playback if it is running and then closes the popup.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				String action = intent.getAction();

				if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
						|| StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {

					boolean state = intent.getBooleanExtra("state", false);

					if (state == true) {
						if (player != null
								&& player.getPlayWhenReady() == true) {
							pausePlay();
						}
						dialogMiracastDetect();
					}
				}
			}
		}
	}

	void startHDMIReceiver() {
		// Registers at most once, and only when Miracast is not allowed; stopHDMIReceiver clears
		// the field so that a later start can register again.
		if (hdmiReceiver != null) {
			return;
		}

		if (ConfigurationManager.getAllowMiracast(getContext()) == false) {

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
			intentFilter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");

			hdmiReceiver = new HDMIPluggedReceiver();
			getContext()
					.registerReceiver(hdmiReceiver, intentFilter);
		}
	}

	void stopHDMIReceiver() {
		if (hdmiReceiver != null) {
			getContext().unregisterReceiver(hdmiReceiver);
			hdmiReceiver = null;
		}
	}

	/** Miracast */
	void startMediaRouterCallback() {

		// API 버전에 따른 분기.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}

		// Already set up once both router and callback exist; stopMediaRouterCallback clears only
		// the callback, so a later start registers again.
		if (mMediaRouter != null && mMediaRouterCallback != null) {
			return;
		}

		if (ConfigurationManager.getAllowMiracast(getContext()) == false) {
			mMediaRouter =
					(MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);

			// Checks the route that is already selected on start, so a presentation display
			// connected before the popup opened is caught, not only later changes.
			if (mMediaRouter != null) {
				MediaRouter.RouteInfo routeInfo =
						mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
				if (routeInfo.getPresentationDisplay() != null) {
					// presentation 인경우
					if (player != null
							&& player.getPlayWhenReady() == true) {

						player.setPlayWhenReady(false);
					}
					dialogMiracastDetect();
				}
			}

			// Any later change that gives the live-video route a presentation display pauses
			// playback and closes the popup.
			mMediaRouterCallback = new MediaRouter.SimpleCallback() {
				@Override
				public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
					if (route.getPresentationDisplay() != null) {
						if (player != null
								&& player.getPlayWhenReady() == true) {

							player.setPlayWhenReady(false);
						}
						dialogMiracastDetect();
					}
				}
			};
			mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
		}
	}

	// Removes the route callback registered by startMediaRouterCallback and does nothing on API
	// levels below 17 or when none is registered.
	void stopMediaRouterCallback() {

		// API 버전에 따른 분기.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}

		if (mMediaRouter == null || mMediaRouterCallback == null) {
			return;
		}

		mMediaRouter.removeCallback(mMediaRouterCallback);
		mMediaRouterCallback = null;
	}


}
