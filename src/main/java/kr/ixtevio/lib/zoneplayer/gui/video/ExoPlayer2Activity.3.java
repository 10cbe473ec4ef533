package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.ComponentName;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BaseSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	private Handler mAsyncTaskHandler;
	private ContentsDatabase2 cb;
	private DisplayMetrics mScreen;

	private int mScreenWidth;
	private int mScreenHeight;
	private View mRatePlus;
	private View mRateMinus;
	private int mOverlayTimeout;
	private boolean mShowing;
	private ImageView mPlayPause;
	private boolean mLocked;

	private boolean mPaused;
	private boolean mPlaying;

	private SurfaceView mSurfaceView;
	private View mBackgroundLayout;


	private boolean mNetworkChangeAlert;
	private boolean mPlayCompleteDialog;

	private MediaRouter mMediaRouter;


	private String mCurrentSourceURL;

	private float mCurrentBrightness;
	private float mCurrentPlayRate;

	private static boolean PRESSED_SPACE_BAR;
	private boolean isMultiTouch;
	private boolean isViewScale;


	private static ZonePlayerData data;

	private AudioManager mAudioManager;

	private ComponentName mMediaButtonReceiverComponent;

	private int mAudioMax;
	private float mVol;
	private BaseSeekBar mSeekBar;
	private float mTouchY, mTouchX;
	private int mSurfaceYDisplayRange;
	private float mBaseTime;
	private int mTouchAction;

	private final Handler mMediaPlayerHandler;
	private View m10before;
	private View m10next;

	private PopupWindow mPwMoreMenu;

	private SimpleExoPlayer player;

	/**
	 * The data is static, so it must be set before the activity starts, and it is shared by every
	 * instance. onDialog reads playCurTime from it.
	 */
	public static void setContentsData(ZonePlayerData _data, CustomPlayer.StudyTimeListener l) {
		data = _data;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setContentView(R.layout.activity_media_player_2);

		} else {
			setContentView(R.layout.activity_ffmpeg_player);
		}


		initView();
		initAnimation();
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mMediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
		// This registration lets headset buttons reach MediaButtonIntentReceiver.
		// setVolumeControlStream makes the hardware volume keys adjust the music stream.
		mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		cb = ContentsDatabase2.getInstance(getApplicationContext());
	}


	@Override
	protected void onPause() {
		super.onPause();

		// The route callback is removed here and added again in onResume, keeping the calls
		// paired.
		if (mMediaRouter != null) {
			mediaRouterAddCallback(false);
		}

		// Without a player, the saved pause progress is 0 and the reported state is not playing.
		long _pauseProgress = 0;
		boolean isPlaying = false;
		if (player != null) {

			player.getDuration();
			// The position must be read here, before the player is rewound with seekTo(0) below.
			// Otherwise 0 would be saved as the pause progress.
			_pauseProgress = player.getCurrentPosition();
			isPlaying = player.getPlayWhenReady();
		}

		ConfigurationManager.setPauseProgress(getApplicationContext(), _pauseProgress);
		ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);
		ConfigurationManager.setPlayBrightness(getApplicationContext(), mCurrentBrightness);

		// This report is sent before the timers and senders are stopped below, so it still carries
		// the last position and play state.
		startSingleLMSSend(_pauseProgress, isPlaying);
		mPaused = true;
		mPlaying = false;


		if (mSurfaceView != null) {
			mSurfaceView.setVisibility(View.GONE);
		}


		// Playback is stopped and rewound to 0. After this the paused position survives only in
		// the stored pause progress.
		if (player != null) {
			player.setPlayWhenReady(false);
			player.seekTo(0);
		}

		stopLMSSend();
		stopAuth();
		stopDRMSend();
		stopStudyTimer();
		stopRateTimeTimer();
		stopRateStudyTimeTimer();
		stopDetectCaptureTimer();

		// Clearing the flag lets the screen sleep while paused.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadInitializer();

		if (mMediaRouter != null) {
			mediaRouterAddCallback(true);
		}

		mScreen = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(mScreen);

		// The size is read again on every configuration change, because rotation swaps width and
		// height.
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
		if (!mLocked) {
			dialogFinishDialog();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (!isViewScale) {
			initSurfaceScale();
		}

		mMediaPlayerHandler.sendEmptyMessage(3);

		if (null != mPwMoreMenu && mPwMoreMenu.isShowing()) {
			mPwMoreMenu.dismiss();
		}


		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		showOverlay(mOverlayTimeout);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_ESCAPE:
				dialogFinishDialog();
				return true;
			case KeyEvent.KEYCODE_SPACE:
				// Space bar toggles play/pause; repeated presses are blocked until the handler resets the flag
				if (!PRESSED_SPACE_BAR && event.getScanCode() == 57) {
					PRESSED_SPACE_BAR = true;
					// Any pending reset is dropped first, so only one is queued. Further space
					// presses within the 4000 ms are ignored.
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
				// Ctrl or Shift with up/down is handled in onKeyDown as brightness or rate. It is
				// swallowed here so the same press does not also change volume.
				if (event.isCtrlPressed() || event.isShiftPressed()) {
					return true;
				}
				mBackgroundLayout.requestFocus();
				showOverlay(mOverlayTimeout);
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVol--;
				// Volume moves one step and is clamped to 0..mAudioMax. At 0, pressing down gives
				// -1, which is set as 0.
				int volume = (int) Math.min(Math.max(mVol, 0), mAudioMax);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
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
				showOverlay(mOverlayTimeout);
				resetRate();
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back is always consumed. While locked it does nothing.
			case KeyEvent.KEYCODE_BACK:
				if (!mLocked) {
					dialogFinishDialog();
				}

				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (event.isShiftPressed()) {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					// Each press changes brightness by 0.06, clamped to 0.01..1, so the window
					// never goes fully dark. The shown level is round(15 * b): 0.5 shows 8 and 1
					// shows 15. A window with no override holds -1, so the first press lands on
					// 0.01.
					lp.screenBrightness = Math.min(Math.max(lp.screenBrightness - 0.06f, 0.01f), 1);
					mCurrentBrightness = lp.screenBrightness;
					getWindow().setAttributes(lp);
					showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(15 * lp.screenBrightness), 1000);
				} else if (event.isCtrlPressed()) {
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
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float deltaY = 0.0F;
		float deltaX = 0.0F;
		float yyChange = 0.0F;
		// While locked, gestures are ignored and a lift only toggles the overlay.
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
		// This is computed once, from the shorter screen side, and kept for later touches.
		if (mSurfaceYDisplayRange == 0) {
			mSurfaceYDisplayRange = Math.min(dm.widthPixels, dm.heightPixels);
		}
		yyChange = event.getRawY() - mTouchY;
		deltaX = event.getRawX() - mTouchX;

		// This is a slope, not a distance: |dy/dx|. For example, dy 90 and dx 30 give 3, so the
		// move counts as vertical (above 2). With dx 0 the float division gives Infinity, or NaN
		// when dy is also 0, and NaN fails every comparison.
		deltaY = Math.abs(yyChange / deltaX);
		// Horizontal travel in centimetres: pixels divided by dots per inch, times 2.54. For
		// example, 320 px at 160 xdpi gives 5.08 cm.
		float xgesturesize = (((deltaX / dm.xdpi) * 2.54F));

		// Once two pointers are seen, the gesture stays multi-touch until the next ACTION_UP. That
		// UP only clears the flag and does nothing else.
		if (event.getPointerCount() == 2) {
			isMultiTouch = true;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchY = event.getRawY();
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mTouchAction = 0;
				mTouchX = event.getRawX();
				// When the view is scaled, the touch origin is stored relative to the surface
				// position, which the pan handling works from.
				if (isViewScale) {
					mTouchX = mTouchX - mSurfaceView.getX();
					mTouchY = mTouchY - mSurfaceView.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isMultiTouch) {
					isMultiTouch = false;
					break;
				}
				if (mTouchAction == 0) {
					// user has not seeked, show the controls
					// overlay
					if (!mShowing) {
						showOverlay(mOverlayTimeout);
					} else {
						hideOverlay();
					}
				}

				if (!isViewScale) {
					doSeekTouch(deltaY, xgesturesize, true);
				}
				break;
			case MotionEvent.ACTION_MOVE:


				if (isMultiTouch) {
					showZoomMode();
					doResizeScale(event);
				} else if (isViewScale) {
					doPanTouch(event);
				} else {
					if (deltaY > 2.0F) {
						// The right half controls volume and the left half brightness. A touch
						// exactly on the middle column changes neither.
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
					doSeekTouch(deltaY, xgesturesize, false);
				}

				break;

		}
		// The event counts as consumed only when mTouchAction is nonzero.
		return mTouchAction != 0;
	}

	@Override
	public void onDialog(int dialogId, int result, int index) {
		if (dialogId == 1) {
			if (index == 1) {
				new InitializeAsyncTask().execute(new String[]{null, null, null});
			} else {
				finishActivity();
			}
		} else if (dialogId == 2) {
			if (index == 1) {
				finishActivity();
			}
		} else if (dialogId == 3) {
			// The flag is cleared before branching, so it resets whichever button was chosen.
			mPlayCompleteDialog = false;
			// Index -1 restarts the same source from 0. The seek bar reset is posted to the
			// handler rather than run here.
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
		} else if (dialogId == 5) {
			if (index == 1) {
				preparePlayBack(this.mCurrentSourceURL, data.playCurTime);
			} else if (index == -1) {
				preparePlayBack(this.mCurrentSourceURL, 0);
			} else {
				finishActivity();
			}
		} else if (dialogId == 7) {
			// The flag is cleared whatever the answer, so a later network change can raise the
			// alert again.
			mNetworkChangeAlert = false;
			if (index == 1) {
				resumePlay();
			} else {
				finishActivity();
			}
		} else if (dialogId == 8) {
			if (index == 1) {
				updateStore();
			} else {
				finishActivity();
			}
		} else if (dialogId == 9) {
			finishActivity();
		} else if (dialogId == 10) {
			finishActivity();
		} else if (dialogId == 11) {
			finishActivity();
		} else if (dialogId == 12) {
			finishActivity();
		} else if (dialogId == 26) {
			finishActivity();
		} else if (dialogId == 21) {
			finishActivity();
		} else if (dialogId == 42) {
			if (index == 1) {
				showOverlayPermissionWindow();
			}
		} else {
			if (index == 1) {
				finishActivity();
			}
		}
	}


	@Override
	public void onAuthorization(String reply) {
		// A blank reply is ignored. A reply that is not JSON goes to the plain-text parser
		// instead.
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
		dialogError(msgId);
	}

	@Override
	public void onParseMessage(int errorType, String msg) {
		dialogError(errorType, msg);
	}


	@Override
	public void onMediaButtonTabbed(String action, int keycode, int repeatcount, int state) {
		// Media button and noisy events are dropped when no player exists.
		if (player == null)
			return;
		if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
			if (player.getPlayWhenReady()) {
				pausePlay();
			}
		} else if (action.equalsIgnoreCase("android.intent.action.MEDIA_BUTTON")) {

			// Only ACTION_DOWN is acted on, so each press toggles once rather than on both down
			// and up.
			if (state != KeyEvent.ACTION_DOWN) {
				return;
			}

			switch (keycode) {
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_HEADSETHOOK:
				// Play and pause keys do not force a state. Like play/pause, each toggles based on
				// getPlayWhenReady.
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

}
