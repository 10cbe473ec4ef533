/*
 * Shows a video from ZonePlayerData in a window added straight to the WindowManager, played by an
 * ExoPlayer instance, and reports study progress while it plays. The window runs in one of two
 * modes, chosen by ConfigurationManager.getWindowPlayer. In the full-screen simple mode, vertical
 * drags change brightness and volume. Otherwise PopupWindowResizeMoveMgr moves and resizes a
 * floating popup. The call order is: construct with data, then startPopup (adds the window and
 * starts SetContentsTask, which loads subtitles and prepares playback), then the player's READY
 * event posts PREPARED, which starts the study, rate, LMS, DRM and capture-detection timers.
 * stopPopup removes the window, sends one last report and stops every timer; UI changes from timer
 * threads are posted through the main-thread handlers.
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
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is its own window content and also the ResizeMoveMgrListener, so
 * PopupWindowResizeMoveMgr calls back into onEvent with taps on the popup.
 */
public class WindowPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine,  NetworkDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {

	/**
	 * Message codes for mMediaPlayerHandler; every overlay, progress, subtitle and end-of-playback
	 * UI change goes through these so it runs on the handler's thread in order.
	 */
	private static final int FADE_OUT           = 1;
	private static final int SHOW_OVERLAY       = 2;
	private static final int HIDE_OVERLAY       = 3;
	private static final int SHOW_PROGRESS      = 4;

	private static final int SURFACE_SIZE       = 5;
	private static final int PREPARED           = 6;
	private static final int PREPARED_ERROR     = 7;
	private static final int FADE_OUT_INFO      = 8;
	private static final int BUFFERING_END      = 9;
	private static final int END_REACHED        = 12;
	private static final int SCHEDULE_SUBTITLE  = 13;

	public  static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";
	/**
	 * Bounds for setRateDelta; a step that would leave RATE_MIN..mCurrentRateMax is undone.
	 */
	final float RATE_MIN  = 0.5f;
	final float RATE_MAX  = 3.0f;
	float mCurrentRateMax = 3.0f;
	float mCurrentPlayRate = 1.0f;

	/**
	 * A drag must move more than THRESHOLD / 2 = 40 px vertically before it locks into a
	 * brightness or volume gesture.
	 */
	private static final int THRESHOLD = 80;
	private static final int SYSTEM_UI = 40;

	Uri mediaUri;
	MediaSource mediaSource;
	TextView     mRate;

	/**
	 * Both handlers bind to the looper of the thread that builds the view, and timer tasks use
	 * them to get back onto that thread before touching views or the player.
	 */
	Handler      mAsyncTaskHandler = new Handler();
	Handler      handler = new Handler();

	Context      mContext;
	ZonePlayerData data;
	PopupWindowResizeMoveMgr mResizeMoveMgr;

	int  screenWidth;
	int  screenHeight;
	private WindowManager.LayoutParams layoutParams;

	/**
	 * Start point of the current drag, taken on ACTION_DOWN; deltas are measured from here, not
	 * from the previous move event.
	 */
	private float touchY;
	private float touchX;
	/**
	 * Once one of these flags is set, the drag keeps adjusting that same setting until the next
	 * ACTION_DOWN clears both flags.
	 */
	private boolean changeBrightness;
	private boolean changeVolume;
	private float gestureDownBrightness;
	private int gestureDownVolume;
	private AudioManager audioManager;

	// bottom header :: START
	View        mHeader;
	ImageView   mBack;
	ContentsDatabase2         cb;
	// bottom header :: END

	View        view_layout;
	View        layout_seek_bar;
	View        mPlayerControlRight;
	View        mFastRewind;
	ImageView   mPlayPause;
	View        mFastForward;

	// bottom progress :: START
	RangeSeekBar<Integer> rangeSeekBar; //rangeSeekBar
	StrokeTextView currentTime;
	StrokeTextView durationTime;
	// bottom progress :: END

	TextView    playerInfo;
	View        mLoading;
	boolean mDisplayRemainingTime;           // 남은시간 표시 여부

	/**
	 * When mUseMaxTime is true, mMaxTime is the furthest position reached in ms; seeks beyond it
	 * are clamped and TimesTimerTask raises it as playback advances.
	 */
	boolean mUseMaxTime;
	long mMaxTime;

	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	Toast mToast;

	/**
	 * Playback flags shared with the timer threads; TimesTimerTask and RateTimerTask only count
	 * time while mPlaying is true and mFinished and mPaused are false.
	 */
	boolean mPlaying;
	boolean mPaused;
	boolean mBuffering;
	boolean mShowing;
	boolean mFinished;
	int mVideoWidth;
	int mVideoHeight;
	ViewGroup progress_brightness;
	ViewGroup progress_volume;

	/**
	 * Each timer is created by its start method only when null and is cancelled and nulled by its
	 * stop method, so a start after a stop builds a new Timer.
	 */
	Timer timerTimes;
	private Timer mTimerRateTime;
	private Timer mTimerRateStudyTime;
	Timer timerDRM;
	Timer timerDetectCapture;
	Timer timerLMS;
	/**
	 * Seconds of actual playback, incremented once per second by TimesTimerTask and reset to 0
	 * after startSingleLMSSend reports it.
	 */
	long mStudyTime;

	private int mStudyTimePeriod;
	/**
	 * mStudyTimePeriod is in seconds; the rate timers run only when it exceeds 9. mBaseTime counts
	 * playing seconds in 0.2 steps and is cleared after each study-history broadcast.
	 */
	private float mBaseTime;

	Animation fadeOut;
	Animation fadeIn;

	/**
	 * Seconds jumped by the fast-forward and rewind buttons, read from configuration in init.
	 */
	int mSkipTime;
	/**
	 * Resume position in ms computed by preparePlayBack from the seconds in playCurTime.
	 */
	long mPlaySeekPosition;
	/**
	 * Set only by PlayerMediaTimeProvider.onPrepared with a result of 0; gates
	 * scheduleSubtitleListener and cancelScheduleSubtitle.
	 */
	boolean mExistSubtitles;
	StrokeTextView subtitlesView;

	HDMIPluggedReceiver hdmiReceiver;
	MediaRouter mMediaRouter;
	MediaRouter.SimpleCallback mMediaRouterCallback;

	/** Handles overlay, playback and subtitle messages */
	static class MediaPlayerHandler extends WeakHandler<WindowPlayerView> {
		public MediaPlayerHandler(WindowPlayerView owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			// WeakHandler holds the view weakly, so the owner is looked up on every message
			// instead of being kept in a field.
			WindowPlayerView player = getOwner();

			switch (msg.what) {

				case FADE_OUT:
					player.hideOverlay();
					break;

				// Repeated SHOW_OVERLAY messages do nothing while the overlay is up; the
				// play/pause icon is chosen from getPlayWhenReady at the moment it is shown.
				case SHOW_OVERLAY:
					if (player.mShowing)
						break;

					player.mShowing = true;

					if (player.player != null && player.player.getPlayWhenReady())
						player.mPlayPause.setImageResource(R.drawable.vector_pause);
					else
						player.mPlayPause.setImageResource(R.drawable.vector_play);

					player.mHeader.setVisibility(View.VISIBLE);
					player.view_layout.setVisibility(View.VISIBLE);
					player.mPlayerControlRight.setVisibility(View.VISIBLE);
					player.layout_seek_bar.setVisibility(View.VISIBLE);
					break;

				case HIDE_OVERLAY:
					if (!player.mShowing)
						break;

					player.mHeader.setVisibility(View.GONE);
					player.view_layout.setVisibility(View.GONE);
					player.mPlayerControlRight.setVisibility(View.GONE);
					player.layout_seek_bar.setVisibility(View.GONE);
					player.mShowing = false;
					break;

				// Refresh loop that reposts itself, aligned to the next whole second of playback:
				// at position 12340 ms the delay is 1000 - 340 = 660 ms, so the next tick lands at
				// 13000. hideOverlay removes these messages to stop it.
				case SHOW_PROGRESS:
					int pos = player.setOverlayProgress();
					msg = obtainMessage(SHOW_PROGRESS);
					sendMessageDelayed(msg, 1000 - (pos % 1000));
					break;

				case SURFACE_SIZE:
					break;

				// PREPARED is posted each time the player becomes ready with playWhenReady while
				// no seek is pending, so it can run more than once. The study, capture and
				// rate-study timers are created only when null, and the rate timer is restarted;
				// LMS and DRM timers are cancelled and rescheduled with their full initial delay.
				case PREPARED:

					// In simple mode the surface is shrunk to the video's aspect ratio using the
					// size stored by mVideoListener.
					if (ConfigurationManager.getWindowPlayer(player.getContext())) {
						player.changeSurfaceView();
					}

					player.startPlayBack();
					player.stopLoadingAnimation();
					if (player.data != null) {
						player.startStudyTimer();                        // 공부시간 타이머 설정
						player.startRateTimeTimer();
						if(player.player!=null) {
							int durationTime = (int) player.player.getDuration();
							// The seek bar's range is set to the media duration in ms so bar
							// values can be passed directly to seekTo.
							player.rangeSeekBar.setRangeValues(0, durationTime);
						}
						player.startRateStudyTimeTimer();
					}
					player.scheduleSubtitleListener();
					player.startDetectCaptureTimer();
					// 학습 로그 분석을 위한 서버 전송이 필요한 경우 LMS 로그 전송 시작
					if (StringUtil.isNotBlank(player.data.lmsUrl)
							&& StringUtil.isNotBlank(player.data.lmsReqTime)
							&& !StringUtil.equals(player.data.lmsReqTime, "0")) {
						// lmsReqTime is in seconds and serves as both the first delay and the
						// period; "60" sends after 60 s and then every 60 s. A value that does not
						// parse stays 0, which startLMSSend ignores.
						int lmsTimerTime = 0;
						try {
							lmsTimerTime = Integer.parseInt(player.data.lmsReqTime.trim());
						} catch (NumberFormatException e) {
							// ignore
						}
						player.startLMSSend(lmsTimerTime, lmsTimerTime);
					}

					// DRM 인증을 해야하는 경우 DRM 인증 시작
					if (StringUtil.isNotBlank(player.data.drmAuthTime)
							&& StringUtil.isNotBlank(player.data.drmAuthTime)
							&& !StringUtil.equals(player.data.drmAuthTime, "0")) {
						// drmAuthTime follows the same rule as lmsReqTime: seconds used as both
						// delay and period, and 0 when unparsable, which startDRMSend ignores.
						int drmTimerTime = 0;
						try {
							drmTimerTime = Integer.parseInt(player.data.drmAuthTime.trim());
						} catch (NumberFormatException e) {
						}
						player.startDRMSend(drmTimerTime, drmTimerTime);
					}
					break;
				// Reported with code 100 only when playback has not started.
				case PREPARED_ERROR:
					if (!player.mPlaying) {
						player.dialogError(100);
					}
					break;

				case FADE_OUT_INFO:
					player.fadeOutInfo();
					break;

				// Clears the pending-seek flag so seekTo accepts the next seek, and hides the
				// loading indicator shown by seekTo.
				case BUFFERING_END:
					player.mBuffering = false;
					player.stopLoadingAnimation();
					break;

				// Arrives 300 ms after STATE_ENDED. It switches the icon to play, shows the end
				// notice with a final study report, and stops the popup service.
				case END_REACHED:
					player.mPlaying = false;
					if (Build.VERSION.SDK_INT >= 23) {
						player.mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
						((Animatable) player.mPlayPause.getDrawable()).start();
					} else {
						player.mPlayPause.setImageResource(R.drawable.vector_play);
					}
					player.dialogEndReached();
					new PopupPlayerService().stopService(player.getContext());
					break;

				// Polls every 500 ms and pushes the current playback position into the subtitle
				// track. The loop keeps reposting itself until SCHEDULE_SUBTITLE messages are
				// removed.
				case SCHEDULE_SUBTITLE:
					if (player.player != null) {
						player.mSmiTrack.onTimedEvent(0, player.player.getCurrentPosition());
					}
					player.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
					break;
			}
		}
	}
	/**
	 * Built in a field initializer, so it exists before the constructors call init.
	 */
	final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

	/**
	 * Receives callbacks from MultiSmiTrack. The positions for subtitles come from the
	 * SCHEDULE_SUBTITLE polling instead, so the timing hooks here are empty and getCurrentTimeUs
	 * returns 0.
	 */
	class PlayerMediaTimeProvider implements MediaTimeProvider{
		public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, String mrl, String name, String option) {
			// A non-blank track name selects the three-argument initialize; otherwise the name is
			// left out.
			if (StringUtil.isNotBlank(name))
				listener.initialize(mrl, name, option);
			else
				listener.initialize(mrl, option);
		}

		@Override
		public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesDatas) {
			if(null != listener)
				listener.initialize(subtitlesDatas);
		}

		@Override
		public void notifyAt(long arg0, MediaTimeProvider.OnMediaTimeListener listener) {

		}

		@Override
		public void cancelNotifications(MediaTimeProvider.OnMediaTimeListener listener) {

		}

		@Override
		public long getCurrentTimeUs(boolean arg0, boolean arg1) throws IllegalStateException {
			return 0;
		}

		@Override
		public void onPrepared(int result) {
			// Result 0 marks a successful subtitle load and enables the subtitle scheduling
			// methods.
			if(0 == result){
				mExistSubtitles = true;
			}
		}
		@Override
		public void onPrepared(int result, final ArrayList<SubtitlesData> parsedData) {
			if(0 == result) {																					// 자막을 성공적으로 파싱한 경우
				mExistSubtitles = true;

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> tempArray = new ArrayList<>();
						for (int i = 0; i < parsedData.size(); i++) {
							tempArray.add(parsedData.get(i).subtitlesTitle);								// 읽어들인 자막 타이틀을 리스트에 추가
						}

					}
				});
				// Starts the 500 ms subtitle polling as soon as parsing succeeds, which can happen
				// before PREPARED schedules it again.
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onData(SmiData data) {
			// Subtitle text is parsed as HTML so markup in the cue is rendered rather than shown
			// as raw tags.
			subtitlesView.setText(Html.fromHtml(data.getText()));
		}
	}

	MultiSmiTrack mSmiTrack = new MultiSmiTrack();
	PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();

	/* start exoplayer2 */
	SimpleExoPlayer player;

	/* start read subtitle */
	SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());
	/* end read subtitle */

	public WindowPlayerView(Context context) {
		super(context);
		init();
	}

	/**
	 * mContext and data must be set before init, because init reads data.videoWidth and
	 * data.videoHeight for the resize manager.
	 */
	public WindowPlayerView(Context context, ZonePlayerData data) {
		super(context);
		mContext = context;
		this.data = data;
		init();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		// In popup mode, the popup's position and size are clamped again for the new screen
		// dimensions.
		if (!ConfigurationManager.getWindowPlayer(getContext())) {
			mResizeMoveMgr.checkMovingRange();
			mResizeMoveMgr.resizePopupPlayView();
		}
		// The screen size is read again because the drag gestures scale their deltas by
		// screenWidth and screenHeight. The subtitle text size depends on whether the display is
		// now wider than it is tall.
		WindowManager wm = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
		if (wm != null) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);

			screenWidth = size.x;
			screenHeight = size.y;

			if (size.x > size.y) {
				subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));                        // 가로모드에서 자막 글자 크기 적용
			} else {
				subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
			}
		}

		forceFullScreen();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// In simple mode, down and move events drive the brightness and volume drag, and ACTION_UP
		// also goes to the resize manager, which decides whether it was a tap. Popup mode hands
		// every event, including second-finger events, to the resize manager. Returning true
		// consumes the whole gesture.
		if (ConfigurationManager.getWindowPlayer(getContext())){

			switch (event.getAction() & event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
					mResizeMoveMgr.touchUp(event);
					progress_brightness.setVisibility(GONE);
					progress_volume.setVisibility(GONE);
					break;
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					touchDragEvent(event);
					break;
			}

		}else {
			switch (event.getAction() & event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
					mResizeMoveMgr.touchUp(event);
					break;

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
			}
		}

		return true;
	}

	@Override
	public void onEvent(MotionEvent event, int startX, int startY, int endY) {

		if (!mShowing)

			showOverlay();
		else

			hideOverlay();
	}

	/**
	 * The left half of the screen adjusts window brightness and the right half adjusts
	 * music-stream volume. Dragging up raises the value, because deltaY is negated in the
	 * formulas.
	 */
	void touchDragEvent(MotionEvent event){

		float downX = event.getX();
		float downY = event.getY();

		float deltaY = downY - touchY;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchX = downX;
				touchY = downY;
				changeVolume = false;
				changeBrightness = false;

				break;
			case MotionEvent.ACTION_MOVE:
				if (!changeBrightness && !changeVolume) {

					if (touchX < (screenWidth*0.5)) { // brightness
						// The drag must start more than 40 px from the top and bottom edges, which
						// keeps it clear of the system bars, and must move more than 40 px before
						// it locks.
						if (touchY > 40 && touchY < screenHeight - 40 && Math.abs(deltaY) > THRESHOLD / 2) {

							changeBrightness = true;
							// A negative screenBrightness means the window follows the system
							// setting, so the starting value comes from Settings on its 0-255
							// scale; otherwise the window's own 0..1 value is scaled to 0-255.
							if (layoutParams.screenBrightness < 0) {
								try {
									gestureDownBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
								} catch (Settings.SettingNotFoundException e) {
									e.printStackTrace();
								}
							} else {
								gestureDownBrightness = layoutParams.screenBrightness * 255;
							}
						}
					} else {
						if (touchY > 40 && touchY < screenHeight - 40 && Math.abs(deltaY) > THRESHOLD / 2) {

							changeVolume = true;
							gestureDownVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						}
					}

				}
				if (changeVolume) {

					progress_volume.setVisibility(VISIBLE);

					final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Example: max 15, screenHeight 1080, drag up 540 px gives 15 * 540 * 1.2 /
					// 1080 = 9 steps, so a start volume of 5 becomes 14, then is clamped to
					// 0..max.
					final int deltaVolume = (int) (max * (-deltaY) * 1.2 / screenHeight);
					int index = gestureDownVolume + deltaVolume;

					if (index > max)
						index = max;
					else if (index < 0)
						index = 0;

					// The bar uses its own 1.5 scale: from volume 5 of 15 the start is 33 %, and
					// the same 540 px drag adds 75, giving 108, which is clamped to 100.
					final int vol = gestureDownVolume * 100 / max;

					final int volumeDelta = (int) (vol + (-deltaY) * 1.5 * 100.0 / screenHeight);

					int percent = volumeDelta;
					if (percent >100){
						percent = 100;
					}else if (percent<0){
						percent = 0;
					}

					// The volume bar is a fixed half-screen-wide box whose height is that
					// percentage of the screen height.
					RelativeLayout.LayoutParams masterParams = (RelativeLayout.LayoutParams)progress_volume.getLayoutParams();
					masterParams.width = screenWidth/2;
					masterParams.height= (int)(screenHeight *(percent/100f));
					progress_volume.setLayoutParams(masterParams);
					progress_volume.requestLayout();

					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,index,0);

				} else if (changeBrightness) {

					progress_brightness.setVisibility(VISIBLE);

					// Example: screenHeight 1080 and a 300 px upward drag add (int)(300 * 255 *
					// 1.2 / 1080) = 85 to the starting 0-255 brightness.
					final int deltaBrightness = (int) ((-deltaY) * 255 * 1.2 / screenHeight);
					final float brightness = gestureDownBrightness + deltaBrightness;
					if (brightness / 255 >= 1) { 	//1이면 최대 밝기 1보다 크면 변화 없음
						layoutParams.screenBrightness = 1;
					} else if (brightness / 255 <= 0) {  //0이면 최소 밝기
						// The floor is 0.01 rather than 0, so the window never goes fully dark.
						layoutParams.screenBrightness = 0.01f;
					} else {
						layoutParams.screenBrightness = brightness / 255;
					}

					int brightPercent = (int) (gestureDownBrightness * 100 / 255 + (-deltaY) * 1.5 * 100.0 / screenHeight);

					if (brightPercent >100){
						brightPercent = 100;
					}else if (brightPercent<0){
						brightPercent = 0;
					}

					RelativeLayout.LayoutParams brightnessParam = (RelativeLayout.LayoutParams)progress_brightness.getLayoutParams();
					brightnessParam.width = screenWidth/2;
					brightnessParam.height= (int)(screenHeight *(brightPercent/100f));
					progress_brightness.setLayoutParams(brightnessParam);
					progress_brightness.requestLayout();

					// Changing layoutParams alone has no effect; updateViewLayout pushes the new
					// brightness to the live window.
					WindowManager wm = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
					if (wm != null) {
						wm.updateViewLayout(this, layoutParams);
					}
				}
				break;
			default:
				break;
		}
	}


	void init() {
		// Inflates the layout into this view, wires every control, and creates the player before
		// any surface exists; mSurfaceCallback attaches the surface later.
		inflate(getContext(), R.layout.window_player, this);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setClickable(true);

		mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

		// bottom header :: START
		mHeader = findViewById(R.id.player_header);
		view_layout = findViewById(R.id.view_layout);
		mBack = (ImageView) findViewById(R.id.player_back);

		// The switch only stores the mode. onTouchEvent, onConfigurationChanged and PREPARED read
		// it on each call, but the window layout chosen in startPopup stays until the popup is
		// started again.
		Switch sw = (Switch) findViewById(R.id.sw_simple_mode);
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ConfigurationManager.setWindowPlayer(getContext(), isChecked);

				String msg = "";

				if (true == isChecked) {
					msg = "심플 플레이어 모드가 설정되었습니다.";
				} else {
					msg = getResources().getString(R.string.message_change_basic_mode);
				}
				showInfo(msg, 3000);
			}
		});

		mLoading = findViewById(R.id.player_loading);
		playerInfo = (TextView) findViewById(R.id.player_info);
		mFastRewind = findViewById(R.id.player_fast_rewind);
		mPlayPause = (ImageView) findViewById(R.id.player_play);
		mFastForward = findViewById(R.id.player_fast_forward);
		mPlayerControlRight = findViewById(R.id.player_controller_right);
		mRate = (TextView) findViewById(R.id.player_rate);
		View rateUp = findViewById(R.id.rate_up);
		View rateDown = findViewById(R.id.rate_down);

		subtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

		mBack.setOnClickListener(mFinishListener);
		mFastRewind.setOnClickListener(mFastRewindListener);
		mPlayPause.setOnClickListener(mPlayPauseListener);
		mFastForward.setOnClickListener(mFastForwardListener);
		rateUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRateUp();
			}
		});
		rateDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRateDown();
			}
		});

		surfaceView = (SurfaceView) findViewById(R.id.surface_player);
		/** Block screen capture of the video unless capture is allowed */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// With capture disallowed, the secure flag keeps the surface's content out of
			// screenshots and recordings.
			if (!ConfigurationManager.getAllowCapture(getContext()))
				surfaceView.setSecure(true);
		}
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(mSurfaceCallback);

		layout_seek_bar = findViewById(R.id.layout_seek_bar);
		currentTime = (StrokeTextView) findViewById(R.id.player_time);
		rangeSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.player_seek_bar);
		rangeSeekBar.setOnRangeSeekBarListener(seekBarChangeListener);
		durationTime = (StrokeTextView) findViewById(R.id.player_length);
		durationTime.setOnClickListener(mRemainingTimeListener);

		progress_brightness = (ViewGroup)findViewById(R.id.progress_brightness);
		progress_volume = (ViewGroup)findViewById(R.id.progress_volume);

		cb = ContentsDatabase2.getInstance(getContext());

		mSkipTime = ConfigurationManager.getFastSeekTime(getContext());
		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

		initAnimation();
		// The player must exist before the surface is created, because surfaceCreated hands the
		// holder to it.
		initPlayer();

		mStudyTimePeriod = ConfigurationManager.getStudyTimePeriod(getContext());
		ConfigurationManager.setDebug(getContext(), false);
	}

	/* Start Listener */
	final OnClickListener mBackListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			ConfigurationManager.setWindowPlayer(getContext(),false);

			// Positions are stored in data as seconds; the player reports ms.
			data.playCurTime = Long.toString(player.getCurrentPosition() / 1000);
			data.studyTime = Long.toString(mStudyTime);
			if (mUseMaxTime)
				data.progressTime = Long.toString(mMaxTime / 1000);
			else
				data.progressTime = "";


			PopupPlayerService service = new PopupPlayerService();
			service.stopService(getContext());

			Intent intent;

			if (StringUtil.equals(data.rateOff, "1")) {
				MediaPlayerActivity.setContentsData(WindowPlayerView.this.data, null);
				intent = new Intent(mContext, MediaPlayerActivity.class);
			} else {
				if (ConfigurationManager.getDecoderMode(mContext) == 0) {
					if (Build.VERSION.SDK_INT >= 23) {
						MediaPlayer2Activity.setContentsData(WindowPlayerView.this.data, null);
						intent = new Intent(mContext, MediaPlayer2Activity.class);
					} else {
						MediaPlayerActivity.setContentsData(WindowPlayerView.this.data, null);
						intent = new Intent(mContext, MediaPlayerActivity.class);
					}
				} else {
					ExoPlayer2Activity.setContentsData(WindowPlayerView.this.data, null);
					intent = new Intent(mContext, ExoPlayer2Activity.class);
				}
			}

			intent.setAction(ACTION_RETURN_FROM_POPUP);
			// The context here is not required to be an Activity, and starting an activity from a
			// non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	};

	final OnClickListener mFinishListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			PopupPlayerService service = new PopupPlayerService();
			service.stopService(getContext());
		}
	};

	final OnClickListener mRemainingTimeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Takes effect on the next SHOW_PROGRESS tick, when setOverlayProgress formats the
			// duration label.
			mDisplayRemainingTime = !mDisplayRemainingTime;
		}
	};

	final RangeSeekBar.OnRangeSeekBarChangeListener seekBarChangeListener =  new RangeSeekBar.OnRangeSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(RangeSeekBar rangeSeekBar, Object position) {
			// Bar values are ms because PREPARED set the range to 0..duration.
			int value = (int) position;

			//프로그래스타임이 있을때
			if (mUseMaxTime) {
				// When progress limiting is on, dragging past the furthest reached point seeks to
				// that point and shows a toast instead.
				if (value > mMaxTime) {
					seekTo((int)mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				} else {
					seekTo(value);
					setOverlayProgress();
					currentTime.setText(Lib.millisToString(value));
				}
			}else{		//프로그래스타임 없을때

				seekTo(value);
				setOverlayProgress();
				currentTime.setText(Lib.millisToString(value));
			}
		}

		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, Object startValue, Object endValue) {

		}
	};
	/* End Listener */

	final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Re-creates the player if none exists before binding it to the new surface.
			if(null == player) {
				initPlayer();
			}
			player.setVideoSurfaceHolder(holder);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	};

	final OnClickListener mFastRewindListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// mSkipTime is in seconds; the target is clamped at 0 so rewinding near the start
			// lands at the beginning.
			long curr = player.getCurrentPosition() - mSkipTime * 1000;
			if (curr < 0)
				curr = 0;
			seekTo(curr);
		}
	};

	final OnClickListener mFastForwardListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// No end clamp here: seekTo pulls targets in the last 10 s back, and the max-time
			// limit applies only when mUseMaxTime is set.
			long curr = player.getCurrentPosition() + mSkipTime * 1000;
			if (mUseMaxTime) {
				if(curr > mMaxTime) {
					seekTo((int)mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				} else {
					seekTo(curr);
				}
			}else{
				seekTo(curr);
			}
		}
	};

	final OnClickListener mPlayPauseListener = new OnClickListener() {
		@Override

		public void onClick(View v) {
			// Toggles playWhenReady and posts the icon change to the main thread. API 23 and above
			// play a morph animation from an animated vector drawable; older versions set a static
			// icon.
			if (player.getPlayWhenReady()) {
				// 재생 -> 일시정지
				mPlaying = false;
		 		player.setPlayWhenReady(false);
					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() {
							if (Build.VERSION.SDK_INT >= 23) {
								mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
								((Animatable) mPlayPause.getDrawable()).start();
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
								((Animatable) mPlayPause.getDrawable()).start();
							} else {
								mPlayPause.setImageResource(R.drawable.vector_pause);
							}
						}
					});

			}
			// Showing the overlay also restarts the progress refresh loop.
			showOverlay();
		}
	};

	// Exoplayer2 Listeners ::START
	final Player.EventListener mPlayerEventListener = new Player.EventListener() {
		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			// A READY state reached while mBuffering is true is the end of a seek, so PREPARED is
			// skipped and only BUFFERING_END runs.
			if (playbackState == Player.STATE_READY && playWhenReady) {
				if (!mBuffering) {
					mMediaPlayerHandler.sendEmptyMessage(PREPARED);
				}
				mPlaying = true;
				mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
				if (Build.VERSION.SDK_INT >= 23) {
					mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
					((Animatable) mPlayPause.getDrawable()).start();
				} else {
					mPlayPause.setImageResource(R.drawable.vector_pause);
				}
			} else if (playbackState == Player.STATE_READY) {
				// A seek made while paused is also finished once the player is ready.
				mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
			} else if (playbackState == Player.STATE_IDLE) {
				// IDLE is handled as a playback failure: the service is stopped, and the toast
				// differs depending on whether a media URI had been set.
				PopupPlayerService service = new PopupPlayerService();
				service.stopService(getContext());

				if(null != mediaUri) {
					Lib.toaster(getContext(),"네트워크 환경이 원할하지 않습니다. 네트워크 연결 상태를 확인해주세요.", Toast.LENGTH_LONG);
				}else{
					Lib.toaster(getContext(),"media error");
				}
			} else if (playbackState == Player.STATE_ENDED) {
				// The 300 ms delay gives the final position time to settle before END_REACHED
				// reads it for the last report.
				mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 300);
			}
		}

		@Override
		public void onPositionDiscontinuity(int reason) {
		}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
		}

		@Override
		public void onSeekProcessed() {
		}
	};

	final VideoListener mVideoListener = new VideoListener() {
		@Override
		public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

			// Stored for changeSurfaceView, which computes the aspect ratio from these two fields.
			mVideoWidth = width;
			mVideoHeight = height;
			mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
		}

		@Override
		public void onRenderedFirstFrame() {

		}
	};
	// Exoplayer2 Listeners ::END

	private void initAnimation() {
		fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
	}
	void initPlayer() {
		// Each call builds a new player with default track selection and registers both listeners
		// on it.
		DefaultTrackSelector trackSelector = new DefaultTrackSelector();
		player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
		player.addListener(mPlayerEventListener);
		player.addVideoListener(mVideoListener);
	}

	public void startPopup() {

		// The window is added only when the WindowManager service is available, and the display
		// size it reads feeds the gesture math.
		WindowManager wm = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
		if (wm != null) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);

			screenWidth = size.x;
			screenHeight = size.y;

			if (size.x > size.y) {
				subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));                        // 가로모드에서 자막 글자 크기 적용
			} else {
				subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
			}

			// Simple mode turns the popup's parameters into a full-screen landscape window that
			// follows the sensor, shows over the lock screen and hides the system bars.
			if (ConfigurationManager.getWindowPlayer(getContext())) {
				layoutParams = mResizeMoveMgr.getLayoutParam();
				layoutParams.format = PixelFormat.RGBA_8888;
				layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.screenOrientation =  ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}
			}else{
				layoutParams = mResizeMoveMgr.getLayoutParam();
			}
			// The view must be in a window before setContents, so the later playback and subtitle
			// updates have a surface and attached views.
			wm.addView(this, layoutParams);

			setKeepScreenOn(true);

			startHDMIReceiver();
			startMediaRouterCallback();

			// If the view was left paused, the loading indicator stays up until setPlayReady
			// handles the resume.
			if (mPaused) {
				startLoadingAnimation();
			}

			if (null != data) {
				setContents(data);
			}
		}
	}

	public void stopPopup() {

		// The current speed is saved so the next session's SetContentsTask starts at the same
		// rate.
		ConfigurationManager.setPlayRate(getContext(), mCurrentPlayRate);

		WindowManager wm = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
		if (wm != null) {
			wm.removeView(this);
		}

		setKeepScreenOn(false);

		stopHDMIReceiver();
		stopMediaRouterCallback();

		// Timers stop before the player is rewound: stopAllTimerScheduler sends a final report
		// that reads the current position, which would be 0 after seekTo(0).
		stopAllTimerScheduler();									// 스터디 타이머 정지
		initVariables();

		// The player is paused and rewound but not released, so the same instance can be prepared
		// again.
		if(null != player) {
			player.setPlayWhenReady(false);
			player.seekTo(0);
		}
	}

	public void forceFullScreen() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Sticky immersive flags let the system bars show briefly after a swipe and then hide
			// them again.
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	// 재생 시작 위치를 계산한 뒤 재생 준비
	void preparePlayBack(String mrl, String playcurrtime) {

		long timePlaycurtime = 0L;
		try {
			timePlaycurtime = Long.parseLong(playcurrtime);
		} catch (NumberFormatException e) {
			// ignore
		}

		if (timePlaycurtime > 0L) {
			mPlaySeekPosition = timePlaycurtime * 1000L;
		} else {
			mPlaySeekPosition = 0L;
		}
		setPlayReady(mrl, mPlaySeekPosition);
	}

	void setMaxTime(long maxSeconds){
		// Takes seconds and stores ms, and turns progress limiting on for seeks and fast-forward.
		mUseMaxTime = true;
		mMaxTime = maxSeconds * 1000L;
	}

	void notUseMaxTime(){
		mUseMaxTime = false;
	}

	void setPlayReady(String mrl, long playPosition) {

		// ExtractorMediaSource plays a single progressive file or stream from the URI, loaded
		// through the default data source with this app's user agent.
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		// Produces DataSource instances through which media data is loaded.
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
				getContext(), Util.getUserAgent(getContext(), "zoneplayer"), bandwidthMeter);
		// This is the MediaSource representing the media to be played.
		mediaUri = Uri.parse(mrl);
		mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
				.createMediaSource(mediaUri);
		// The media source is built and stored even when there is no player to prepare it.
		if(null == player) {
			return;
		}
		// Prepare the player with the source.
		player.prepare(mediaSource);
		mRate.setText(Lib.formatRateString(mCurrentPlayRate));
		// The saved rate is applied before playback starts; at exactly 1.0 the default parameters
		// are left alone.
		if (mCurrentPlayRate != 1.00f) {
			try {
				setPlaybackParams(mCurrentPlayRate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The player's own seekTo is used, not this.seekTo, so mBuffering stays false and the
		// first READY event still posts PREPARED.
		if (playPosition > 0L) {
			player.seekTo(playPosition);
			if (!mPaused) {
				player.setPlayWhenReady(true);
			} else {
				stopLoadingAnimation();
				if (Build.VERSION.SDK_INT >= 23) {
					mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
					((Animatable) mPlayPause.getDrawable()).start();
				} else {
					mPlayPause.setImageResource(R.drawable.vector_play);
				}
			}
		} else {
			player.setPlayWhenReady(true);
		}
		// mPaused only suppresses autoplay for this one preparation.
		mPaused = false;
	}

	void changeSurfaceView() {

		// Fits the video's aspect ratio inside the view. Example: a 1920x1080 view (ratio 1.78)
		// with 4:3 video (1.33) keeps the height, and the width becomes 1080 * 1.333 = 1440. Sizes
		// are rounded up.
		double width = getWidth();
		double height = getHeight();
		double videoRatio = (double) mVideoWidth / (double) mVideoHeight;

		// Fit the video aspect ratio inside the view
		if (width / height < videoRatio) {
			height = width / videoRatio;
		} else {
			width = height * videoRatio;
		}

		// Setup surface view layout params
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.width = (int) Math.ceil(width);
		lp.height = (int) Math.ceil(height);
		surfaceView.setLayoutParams(lp);
	}

	void startLoadingAnimation() {

		if (null != mLoading) {
			mLoading.setVisibility(View.VISIBLE);
		}
	}

	void stopLoadingAnimation() {

		if (null != mLoading) {
			mLoading.setVisibility(View.GONE);
		}
	}

	void startPlayBack() {
		mPlaying = true;
		mPaused = false;

		if(null != player) {
			player.setPlayWhenReady(true);
		}
	}

	void seekTo(long value) {

		// A seek is ignored while an earlier one is still pending, until BUFFERING_END clears
		// mBuffering.
		if (mBuffering) {
			return;
		}

		startLoadingAnimation();

		if(null != player) {
			// Targets within the last 10 s are pulled back by 10 s: with a 600000 ms duration, a
			// seek to 595000 goes to 585000.
			if(value > player.getDuration() - 10 * 1000L) {
				value = value - 10*1000L;
			}
			mBuffering = true;
			player.seekTo((int) value);
		}
	}

	void resumePlay() {
		if(null != player) {
			// Acts only when the player is paused, so repeated calls don't restart the icon
			// animation.
			if (!player.getPlayWhenReady()) {
				mPlaying = true;
				player.setPlayWhenReady(true);
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT >= 23) {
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

	void pausePlay() {

		if(null != player) {
			// Mirror of resumePlay: acts only when playWhenReady is true. The timer threads call
			// it through posted runnables.
			if (player.getPlayWhenReady()) {
				// 재생 -> 일시정지
				mPlaying = false;
				player.setPlayWhenReady(false);
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT >= 23) {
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

	void showOverlay() {
		// Pending SHOW_OVERLAY messages are removed so only one is queued. SHOW_PROGRESS is sent
		// as well to start the once-a-second refresh.
		mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
		mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);
		mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	void hideOverlay() {
		mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
		mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);
		// Removing SHOW_PROGRESS stops the refresh loop while the controls are hidden.
		mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
	}

	/**
	 * Returns the position in ms used to align the next refresh. It returns 0 when there is no
	 * player, while paused, and during a pending seek, so the next tick then comes after a full
	 * second.
	 */
	private int setOverlayProgress() {
		int position = 0;
		int current = 0;
		if (null != player) {
			if (!mPaused) {
				if (mBuffering)
					return current;

				// Update all view elements
				position = (int) player.getCurrentPosition();
				int duration = (int) player.getDuration();
				rangeSeekBar.setCurrentValue(position);
				if (position >= 0){
					currentTime.setText(Lib.millisToString(position));
				}
				if (duration >= 0) {
					// In remaining-time mode with duration 600000 and position 150000, the label
					// shows "- " followed by 450000 ms formatted.
					durationTime.setText(mDisplayRemainingTime && duration > 0 ?
							"- " + Lib.millisToString(duration - position) : Lib.millisToString(duration));
				}
			}

			current = position;
		}
		return current;
	}

	/** Start Life Cycle */
	void stopAllTimerScheduler() {

		// The final report runs on its own thread and reads the player's position here, before any
		// timer is stopped.
		if (null != player) {
			startSingleLMSSend(player.getCurrentPosition(), player.getPlayWhenReady());                        // LMS 발송
		}
		stopDRMSend();                                                    // DRM 인증 정지
		stopLMSSend();                                                    // LMS 서버 전송 정지
		stopStudyTimer();                                                // 공부시간 타이머 정지
		cancelScheduleSubtitle();                                        // 자막 스케줄 취소
		stopRateTimeTimer();
		stopRateStudyTimeTimer();
		stopDetectCaptureTimer();
	}

	void initVariables() {
		mPlaying = false;
		mFinished = false;
		mPaused = false;
		// Also clears the stored pause progress.
		ConfigurationManager.setPauseProgress(getContext(), 0L);
	}

	/**
	 * Loads subtitles off the main thread, then prepares playback on the main thread with the
	 * stored resume point, study time, progress limit and rate.
	 */
	private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {

		ZonePlayerData pData;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			subtitlesView.setText("");
		}
		@Override
		protected Void doInBackground(ZonePlayerData... params) {
			try {
				// Waits one second before the subtitle work and before playback is prepared.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pData = params[0];

			// STC
			if (ConfigurationManager.getUseSubtitles(getContext())) {
				setSubtitlesBundles();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			try {
				// studyTime and progressTime arrive as second strings; when one fails to parse,
				// the field keeps its previous value.
				mStudyTime = Long.parseLong(pData.studyTime);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			try {
				mMaxTime = Long.parseLong(pData.progressTime);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// A positive progressTime turns on the seek limit and is converted from seconds to ms
			// by setMaxTime; otherwise the limit is turned off.
			if (mMaxTime > 0L){
				setMaxTime(mMaxTime);
			}else{
				notUseMaxTime();
			}

			mCurrentPlayRate = ConfigurationManager.getPlayRate(getContext());
			preparePlayBack(pData.mrl, pData.playCurTime);
		}
	}

	void setContents(ZonePlayerData data){
		SetContentsTask task = new SetContentsTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
	}

	/**
	 * Runs on the background thread. Local play ("1") uses the file at subtitlesPath; otherwise
	 * subtitlesUrl is downloaded into a cache file. The path is recorded in configuration only for
	 * a non-empty local file or a download that returned 0.
	 */
	void setSubtitlesBundles() {
		File cFile = null;
		if(StringUtil.equals(data.isLocalPlay, "1")) {
			if (StringUtil.isNotBlank(data.subtitlesPath)) {
				cFile = new File(data.subtitlesPath);
				if (cFile.exists() && cFile.length() > 0L)
					ConfigurationManager.setSubTitlesFile(getContext(), cFile.getAbsolutePath());
			}
		} else {
			if (StringUtil.isNotBlank(data.subtitlesUrl)) {
				cFile = mSubtitlesFileMgr.createCacheFile(getContext(), data.subtitlesUrl);
				if (0 == mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesUrl, cFile))
					ConfigurationManager.setSubTitlesFile(getContext(), cFile.getAbsolutePath());
			}
		}

		// The track gets the file whenever a path was built; subtitles appear only if the provider
		// later reports a successful parse.
		if(null != mSmiTrack) {
			if(null != cFile) {
				mSmiTrack.setTimeProvider(mMediaTimeProvider, data.mrl, cFile.getAbsolutePath(),data.subtitlesCharset);
			}
		}
	}

	class TimesTimerTask extends TimerTask {
		/**
		 * Runs once a second on the Timer thread: it counts study seconds and raises mMaxTime as
		 * playback moves past it.
		 */
		@Override
		public void run() {
			if (mPlaying && !mFinished && !mPaused)
				mStudyTime++;
			if (mUseMaxTime && !mFinished && !mPaused){
				long curTime = player.getCurrentPosition();
				if (curTime > mMaxTime){
					mMaxTime = curTime;
				}
			}
		}
	}

	/** Study Time Scheduler */
	void startStudyTimer() {
		// Marks playback as running and schedules the one-second task, with a one-second first
		// delay, only if no timer exists yet.
		mPlaying = true;
		if (null == timerTimes) {
			timerTimes = new Timer();
			timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
		}
	}

	void stopStudyTimer() {
		if (null != timerTimes) {
			timerTimes.cancel();
			timerTimes = null;
		}
	}

	private class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			// Adds 0.2 every 200 ms while playing, so mBaseTime tracks playing seconds between
			// broadcasts.
			if (mPlaying && !mFinished && !mPaused)
				mBaseTime += 0.2;
		}
	}

	private void startRateTimeTimer() {
		// Only runs when the reporting period exceeds 9 s. Any running timer is stopped first, so
		// the count restarts from a fresh timer.
		if (mStudyTimePeriod > 9) {
			stopRateTimeTimer();
			if (null == mTimerRateTime) {
				mTimerRateTime = new Timer();
				mTimerRateTime.schedule(new RateTimerTask(), 0, 200);
			}
		}
	}

	private void stopRateTimeTimer() {
		if (null != mTimerRateTime) {
			mTimerRateTime.cancel();
			mTimerRateTime = null;
		}
	}

	/**
	 * Every mStudyTimePeriod seconds it broadcasts a JSON study record to this app's own package
	 * and then clears mBaseTime. Example: 30 s played at 1.5x gives base-time "0.5" and rate-time
	 * "0.8" (0.75 rounded up).
	 */
	private class RateStudyTimerTask extends TimerTask {
		@Override
		public void run() {
			if (null == player || mStudyTimePeriod <= 9)
				return;

			String progressTime = "";

			// progress-time carries mMaxTime in ms, while current-position is sent in seconds.
			if(mMaxTime>0){
				progressTime = Long.toString(mMaxTime);
			}else{
				progressTime = "";
			}

			boolean isPlaying = player.getPlayWhenReady();
			JSONObject studyHistory = new JSONObject();
			try {
				studyHistory.put("course-id", data.courseID);
				studyHistory.put("lecture-id", data.lectureID);
				studyHistory.put("base-time", getBaseTime());
				studyHistory.put("rate-time", getRateTime());
				studyHistory.put("current-position", player.getCurrentPosition() / 1000L);
				studyHistory.put("progress-time", progressTime);
				studyHistory.put("bookmark-list", makeBookmarkList());
				studyHistory.put("is-playing", isPlaying);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent("action_study_history");
			// setPackage restricts delivery of the broadcast to receivers in this app.
			intent.setPackage(getContext().getPackageName());
			intent.putExtra("key_study_history", studyHistory.toString());
			getContext().sendBroadcast(intent);
			mBaseTime = 0;
		}
	}

	private void startRateStudyTimeTimer() {
		// Runs only when the period exceeds 9 s, first after one period and then every period, and
		// is never started twice.
		if (mStudyTimePeriod > 9 && null == mTimerRateStudyTime) {
			mTimerRateStudyTime = new Timer();
			mTimerRateStudyTime.schedule(new RateStudyTimerTask(), mStudyTimePeriod * 1000, mStudyTimePeriod * 1000);
		}
	}

	private void stopRateStudyTimeTimer() {
		if (null != mTimerRateStudyTime) {
			mTimerRateStudyTime.cancel();
			mTimerRateStudyTime = null;
		}
	}

	// LMS Send Scheduler
	class LMSTimerTask2 extends TimerTask {
		@Override
		public void run() {
			if(null != player) {
				if (!mPaused && !mFinished) {
					long duration = player.getDuration();
					long currPosition = player.getCurrentPosition();
					boolean playState = player.getPlayWhenReady();

					if(null != data) {
						saveLMSInfoToLocalDB(currPosition / 1000L, mStudyTime, mMaxTime / 1000L);
						HashMap<String, String> requestBundle = new HashMap<String, String>();
						String extInfo = null;
						if (StringUtil.isNotBlank(data.extInfo)) {
							try {
								// If UTF-8 encoding throws, the raw extInfo is sent.
								extInfo = URLEncoder.encode(data.extInfo, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								extInfo = data.extInfo;
							}
						}
						requestBundle.put("mode", "play");
						requestBundle.put("SiteID", data.siteId);
						requestBundle.put("UserID", data.userId);
						requestBundle.put("PID", data.playId);
						requestBundle.put("PlayCurTime", String.valueOf(currPosition / 1000L));
						requestBundle.put("ProgressTime", String.valueOf(mMaxTime / 1000L));
						requestBundle.put("StudyTime", String.valueOf(mStudyTime));
						requestBundle.put("BookmarkList", makeBookmarkList());
						requestBundle.put("extinfo", extInfo);

						requestBundle.put("deviceinfo", Lib.getAndroidID(getContext()));
						int lmsTimerTime = 0;
						try {
							lmsTimerTime = Integer.parseInt(data.lmsReqTime);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

						// When the interval is over 30 s, up to 5 attempts are made, one second
						// apart, stopping once the response body contains "1". Shorter intervals
						// send once without checking the reply.
						if (lmsTimerTime > 30) {
							int errorCnt = 0;
							// retry up to 5 times until the server answers with "1"
							while (errorCnt < 5) {
								SimpleHttpResponse simpleHttpResp = HttpUtil.getInstance().get(data.lmsUrl, null, requestBundle);
								if (null != simpleHttpResp && null != simpleHttpResp.getHttpResponseBody()) {
									String decodeResponse = new String(simpleHttpResp.getHttpResponseBody());
									if (StringUtil.contains(decodeResponse, "1")) {
										break;
									}
								}
								errorCnt++;
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							HttpUtil.getInstance().get(data.lmsUrl, null, requestBundle);
						}
					}
				}
			}
		}
	}

	/**
	 * Delay and period are seconds. A period of 0 disables sending, and periods under 10 are
	 * raised to 10: delay 5 and period 5 send at 5 s and then every 10 s. Any running LMS timer is
	 * replaced.
	 */
	void startLMSSend(long lms_time, long taskPeriod) {
		if(0L == taskPeriod)
			return;

		if (null != timerLMS) {
			timerLMS.cancel();
			timerLMS = null;
		}

		timerLMS = new Timer();
		if(taskPeriod < 10L)
			taskPeriod = 10L;
		timerLMS.schedule(new LMSTimerTask2(), lms_time * 1000L, taskPeriod * 1000L);
	}

	void stopLMSSend() {
		if (null != timerLMS) {
			timerLMS.cancel();
			timerLMS = null;
		}
	}

	/**
	 * Every 3 s it checks whether any process in the fixed list is running. For each match it
	 * posts a pause and the capture notice to the main thread.
	 */
	class DetectCaptureTask extends TimerTask {

		final String[] detectProcess = new String[] {
				"com.rsupport",
				"com.ahranta.android.scrd.m",
				"com.samsung.smartviewad",
				"com.samsung.smartview"
		};
		@Override
		public void run() {
			for (final String name : detectProcess) {
				if (Lib.isRunningProcess(getContext(), name)) {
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

	void startDetectCaptureTimer() {

		// When capture is allowed, no detection runs.
		if (ConfigurationManager.getAllowCapture(getContext())) {
			return;
		}

		if (null == timerDetectCapture) {
			timerDetectCapture = new Timer();
			timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
		}
	}

	void stopDetectCaptureTimer() {
		if (null != timerDetectCapture) {
			timerDetectCapture.cancel();
			timerDetectCapture = null;
		}
	}

	class DRMTimerTask extends TimerTask {
		/**
		 * Runs on the DRM timer thread. The reply is tried as JSON first and handled as plain text
		 * when it does not parse.
		 */
		@Override
		public void run() {
			if(null != data) {
				String drmUrl = makeDRMURL(data);
				String resp = new NetworkManager(getContext()).httpGet(drmUrl);
				if(StringUtil.isNotBlank(resp)) {
					JSONObject jsonResp = null;
					try {
						jsonResp = new JSONObject(resp);		// JSON 일 경우
					} catch(JSONException e) {
						parseDRMPlainResponse(resp);	    	// plainText 일 경우
						return;
					}
					parseDRMResponse(jsonResp);
				}
			}
		}
	}

	/**
	 * Same timing rules as startLMSSend: seconds, 0 disables, a period under 10 becomes 10, and an
	 * existing DRM timer is stopped first.
	 */
	void startDRMSend(long startTime, long taskPeriod) {

		if(0L == taskPeriod)
			return;

		stopDRMSend();

		timerDRM = new Timer();
		if(taskPeriod < 10L)
			taskPeriod = 10L;
		timerDRM.schedule(new DRMTimerTask(), startTime * 1000L, taskPeriod * 1000L);
	}

	void stopDRMSend() {
		if (null != timerDRM) {
			timerDRM.cancel();
			timerDRM = null;
		}
	}

	void scheduleSubtitleListener() {
		// Nothing happens until subtitles have parsed. Visibility follows the current subtitle
		// setting, and the polling loop is restarted so only one SCHEDULE_SUBTITLE message is
		// queued.
		if (mExistSubtitles) {
			if (ConfigurationManager.getUseSubtitles(getContext())) {
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						subtitlesView.setVisibility(View.VISIBLE);
					}
				});
			}else {
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						subtitlesView.setVisibility(View.GONE);
					}
				});
			}
			mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
			mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
		}
	}

	void cancelScheduleSubtitle() {
		// Removes the 500 ms polling; it is started again only through scheduleSubtitleListener.
		if (mExistSubtitles) {
			mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
		}
	}

	/**
	 * Sends one study record on a new thread with the position and play state captured by the
	 * caller. It then zeroes mBaseTime, mStudyTime and mMaxTime, so the next session's counts
	 * start from zero.
	 */
	void startSingleLMSSend(long currentPosition, boolean isPlaying) {

		Thread run = new Thread(new Runnable() {
			public void run() {

				// The local save runs before the data check; saveLMSInfoToLocalDB makes its own
				// null check.
				saveLMSInfoToLocalDB(currentPosition/1000, mStudyTime, mMaxTime/1000);

				if(null == data) {
					return;
				}

				String progressTime = "";

				if(mMaxTime>0){
					progressTime = Long.toString(mMaxTime);
				}else{
					progressTime = "";
				}

				JSONObject lmsInfo = new JSONObject();
				try {
					lmsInfo.put("course-id", data.courseID);
					lmsInfo.put("lecture-id", data.lectureID);
					lmsInfo.put("base-time", getBaseTime());
					lmsInfo.put("rate-time", getRateTime());
					lmsInfo.put("current-position", currentPosition / 1000L);
					lmsInfo.put("progress-time", progressTime);
					lmsInfo.put("bookmark-list", makeBookmarkList());
					lmsInfo.put("is-playing", isPlaying);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent("action_study_history");
				intent.setPackage(getContext().getPackageName());
				intent.putExtra("key_study_history", lmsInfo.toString());
				getContext().sendBroadcast(intent);

				mBaseTime = 0;
				mStudyTime = 0;
				mMaxTime = 0;
			}
		});

		run.start();
	}

	/**
	 * Joins the non-blank bookmark start times with commas, for example "12,340"; with no
	 * bookmarks the result is an empty string.
	 */
	String makeBookmarkList(){
		StringBuilder bookmarks = new StringBuilder();

		for (BookmarkData bookmark : data.arrayListBookmark) {
			if (null != bookmark) {
				if (StringUtil.isNotBlank(bookmark.startTime)) {
					if (bookmarks.length() > 0) {
						bookmarks.append(",");
					}
					try {
						bookmarks.append(bookmark.startTime);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bookmarks.toString();
	}

	/**
	 * Writes only for local play ("1") with a file id. A progress of 0 is stored as null rather
	 * than "0".
	 */
	private void saveLMSInfoToLocalDB(final long playCurTime, final long studyTime, final long progressTime) {
		if (null == data) {
			return;
		}

		if (!StringUtil.equals(data.isLocalPlay, "1")) {
			return;
		}

		// 로컬 재생
		if (StringUtil.isBlank(data.fileId))
			return;
		if (progressTime > 0L)
			cb.saveStudyProgress(data.fileId, Long.toString(playCurTime), Long.toString(studyTime), Long.toString(progressTime));
		else
			cb.saveStudyProgress(data.fileId, Long.toString(playCurTime), Long.toString(studyTime), null);
	}

	/**
	 * True only when the reply is JSON whose "code" is "1". Blank input and non-JSON replies
	 * return false.
	 */
	boolean parseLMSResponse(String resp) {
		if (StringUtil.isNotBlank(resp)) {
			boolean isPlayResult = false;
			try {
				JSONObject jsonObj = new JSONObject(resp);
				if (jsonObj.has("code")
						&& StringUtil.equals(jsonObj.getString("code"), "1")) {
					isPlayResult = true;
				}
			} catch (JSONException e) {
				return false; // json 아니면 그냥 처리
			}

			if (!isPlayResult) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers only when Miracast is disallowed and no receiver is held, so repeated starts don't
	 * register twice. Two HDMI plug actions are listened for.
	 */
	void startHDMIReceiver(){
		if(null != hdmiReceiver)
			return;

		if (!ConfigurationManager.getAllowMiracast(getContext())) {
			IntentFilter hdmiFilter = new IntentFilter();
			hdmiFilter.addAction("android.intent.action.HDMI_PLUGGED");
			hdmiFilter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
			hdmiReceiver = new HDMIPluggedReceiver();
			getContext().registerReceiver(hdmiReceiver, hdmiFilter);
		}
	}

	void stopHDMIReceiver(){
		// Unregisters only while Miracast is still disallowed, matching the condition used at
		// registration.
		if (!ConfigurationManager.getAllowMiracast(getContext())) {
			if(null != hdmiReceiver) {
				getContext().unregisterReceiver(hdmiReceiver);
				hdmiReceiver = null;
			}
		}
	}

	/**
	 * Needs API 17 for presentation displays. A route already showing on an external display
	 * pauses playback right away, and the callback handles displays that appear later.
	 */
	void startMediaRouterCallback(){

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}

		if (null != mMediaRouter && null != mMediaRouterCallback) {
			return;
		}

		if (!ConfigurationManager.getAllowMiracast(getContext())) {
			mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
			if (null != mMediaRouter) {
				MediaRouter.RouteInfo info = mMediaRouter.getSelectedRoute(
						MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
				if (info.getPresentationDisplay() != null) {
					if(null != player) {
						if (player.getPlayWhenReady()) {
							player.setPlayWhenReady(false);
						}
					}
					dialogMiracastDetect();
				}
			}
			mMediaRouterCallback = new MediaRouter.SimpleCallback() {
				@Override
				public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
					if (info.getPresentationDisplay() != null) {
						if(null != player) {
							if (player.getPlayWhenReady()) {
								player.setPlayWhenReady(false);
							}
						}
						dialogMiracastDetect();
					}
				}
			};
			mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
		}
	}

	void stopMediaRouterCallback(){

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}

		// Returns early when no callback was registered. After removal the callback is nulled but
		// the router is kept.
		if (null == mMediaRouter || null == mMediaRouterCallback) {
			return;
		}

		if (!ConfigurationManager.getAllowMiracast(getContext())) {
			mMediaRouter.removeCallback(mMediaRouterCallback);
			mMediaRouterCallback = null;
		}
	}

	/**
	 * An HDMI plug event whose "state" extra is true pauses playback and shows the
	 * external-display notice, which also stops the popup service.
	 */
	class HDMIPluggedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (null == intent) {
				return;
			}

			String action = intent.getAction();
			if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
					|| StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
				boolean plugged = intent.getBooleanExtra("state", false);
				if (plugged) {
					if(null != player) {
						if (player.getPlayWhenReady()) {
							pausePlay();
						}
					}

					dialogMiracastDetect();
				}
			}
		}
	}

	/** base url, authentication */
	String makeDRMURL(ZonePlayerData data) {

		if(null ==getContext()) {
			return null;
		}

		StringBuilder url = null;
		String authIdEncoded = "";
		String extInfoEncoded = "";
		String operator = "?";

		if (null != data) {
			if (StringUtil.isNotBlank(data.userId)
					&& StringUtil.isNotBlank(data.drmAuthUrl)) {
				if (data.drmAuthUrl.contains("?"))
					operator = "&";

				if (StringUtil.isNotBlank(data.drmAuthId)) {
					try {
						authIdEncoded = URLEncoder.encode(data.drmAuthId, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						authIdEncoded = data.drmAuthId;
					}
				}

				if (StringUtil.isNotBlank(data.extInfo)) {
					try {
						extInfoEncoded = URLEncoder.encode(data.extInfo, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						extInfoEncoded = data.extInfo;
					}
				}

				url = new StringBuilder();
				url.append(data.drmAuthUrl)                                    //drm auth url
						.append(operator).append("userid").append("=").append(Uri.encode(data.userId))        //파라미터 : 사용자아이디
						.append("&")
						.append("drmauthid").append("=").append(authIdEncoded)    //파라미터 : DRM 인증아이디
						.append("&")
						.append("extinfo").append("=").append(extInfoEncoded)    //파라미터 : 기타 정보
						.append("&")
						.append("deviceinfo").append("=").append(Lib.getAndroidID(getContext()))    //파라미터 : 프로그램별 단말 기기 정보
						.append("&")
						.append("status").append("=1&")
						.append("MODE").append("=")
						.append(StringUtil.equals(data.isLocalPlay, "1") ? "DRM" : "STREAMING"); // 로컬재생 여부에 따라 DRM, STREAMING 입력
			}
		}
		return (null != url) ? url.toString() : null;
	}

	/**
	 * <pre> DRM Auth 실패시 JSON 파싱하여 처리 시작 </pre>
	 */
	void parseDRMResponse(JSONObject resp) {
		// Only code "0" counts as a failure. It pauses playback on the main thread and shows the
		// message; with a server message only the toast appears, and without one dialogDRMError
		// also stops the popup.
		if(null != resp) {
			String code = null;
			String message = null;
			try {
				if (resp.has("code")) {
					code = resp.getString("code");
				}

				if (resp.has("message")) {
					message = resp.getString("message");
				}
				if (StringUtil.equals(code, "0")) {
					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() {
							pausePlay();
						}
					});
					dialogDRMError(message);
				}
			} catch (JSONException e) {
				Lib.log("drm auth response json fail: " + resp.toString());
			}
		}
	}

	/**
	 * A plain reply that trims to "0" is treated as a failure with no message, which pauses
	 * playback and stops the popup service.
	 */
	private void parseDRMPlainResponse(String resp) {
		if(null != resp) {
			if(resp.trim().equals("0")) {
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						dialogDRMError(null);
					}
				});
			}
		}
	}
/** End Life Cycle */

	/* start Toast */
	void toast(String msg){
		if(null == getContext()) {
			return;
		}

		// The previous toast is cancelled so quick repeats replace it rather than queue up.
		if(null != mToast) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
		mToast.show();
	}
	/* end Toast */

	/* start Player Speed Control */
	void setRateDelta(boolean up){
		if (up) {
			mCurrentPlayRate += 0.1f;
		} else {
			mCurrentPlayRate -= 0.1f;
		}
		float rate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));
		if (RATE_MIN <= rate && mCurrentRateMax >= rate) {
			try {
				setPlaybackParams(rate);
				mRate.setText(String.format("%s",rate));
			} catch (Exception e) {
				e.printStackTrace();
				toast(getContext().getString(R.string.toast_speed_fail));
			}
		} else {
			if (up) {
				mCurrentPlayRate -= 0.1f;
			} else {
				mCurrentPlayRate += 0.1f;
			}
		}
	}

	/** PALYBACK SPEED */
	public void onRateUp() {
		setRateDelta(true);
		showOverlay();
	}

	public void onRateDown() {
		setRateDelta(false);
		showOverlay();
	}

	void setPlaybackParams(float rate) {

		// On API 24 and above, rates above 1.0 are passed 0.0000001 lower; other rates are passed
		// unchanged.
		float secureRate = (Build.VERSION.SDK_INT >= 24 && rate > 1.0f) ? (rate - 0.0000001f) : rate;
		try {
			PlaybackParameters pbp = new PlaybackParameters(secureRate);
			player.setPlaybackParameters(pbp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/* end Player Speed Control */

	/* start Dialog */
	void dialogDRMError(final String msg){
		// Posted to the main-thread handler so timer threads can call it. A non-blank message is
		// only shown, while a blank one also pauses playback and stops the popup service.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(StringUtil.isNotBlank(msg)) {
					toast(msg);
				}else{
					toast(getResources().getString(R.string.dialog_message_drm_error));
					pausePlay();
					PopupPlayerService service = new PopupPlayerService();
					service.stopService(getContext());
				}
			}
		});
	}

	/**
	 * Shows the external-display notice, pauses playback and stops the popup service, all on the
	 * main thread.
	 */
	void dialogMiracastDetect(){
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

	void dialogCaptureDetect(){
		// Also stops the detection timer, so later ticks don't post the notice again.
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

	void dialogEndReached(){
		// Shows the end notice and sends the final study report with the player's current
		// position.
		handler.post(new Runnable() {
			@Override
			public void run() {
				toast(getResources().getString(R.string.dialog_message_end_reached));

				if(null != player) {
					long playCurPosition = player.getCurrentPosition();
					boolean isPlaying = player.getPlayWhenReady();
					startSingleLMSSend(playCurPosition, isPlaying);
				}
			}
		});
	}

	/**
	 * Shows the numeric code in front of the finish message; it does not stop playback.
	 */
	void dialogError(final int code){
		handler.post(new Runnable() {
			@Override
			public void run() {
				toast(code + " " + getResources().getString(R.string.dialog_message_error_finish));
			}
		});
	}

	/**
	 * Shows the text and hides it after duration ms through FADE_OUT_INFO, replacing any pending
	 * hide. Blank text is ignored.
	 */
	public void showInfo(String text, int duration) {
		if (StringUtil.isBlank(text))
			return;
		playerInfo.setVisibility(VISIBLE);
		playerInfo.setText(text);
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}

	/**
	 * Shows the text with no timed hide; hideInfo or a later showInfo with a duration removes it.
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
	 * INVISIBLE rather than GONE keeps the label's space in the layout while it fades.
	 */
	private void fadeOutInfo() {
		if (playerInfo.getVisibility() == View.VISIBLE) {
			playerInfo.startAnimation(fadeOut);
			playerInfo.setVisibility(View.INVISIBLE);
		}
	}
	/* end Dialog */

	private String getFormatDouble(double value) {
		double finalValue = Math.ceil(value*10.0) / 10.0;
		return String.format(Locale.US, "%.1f", finalValue);
	}

	/**
	 * mBaseTime is in seconds, so dividing by 60 reports minutes.
	 */
	private String getBaseTime() {
		return getFormatDouble(mBaseTime / 60f);
	}

	/**
	 * Playing time scaled by the current speed: 60 s at 1.5x gives "1.5".
	 */
	private String getRateTime() {
		return getFormatDouble((mCurrentPlayRate * mBaseTime) / 60f);
	}
}
