package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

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

/**
 * Needed for registerMediaButtonEventReceiver and getDefaultDisplay, which are deprecated platform
 * calls.
 */
@SuppressWarnings("deprecation")
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    /**
     * Static, so this flag is shared by every instance and survives recreation of the activity;
     * once set, further space presses are ignored until it is cleared.
     */
    private static boolean PRESSED_SPACE_BAR = false;
    /**
     * Static and read later (for example data.playCurTime when resuming), so setContentsData must
     * run before this activity handles those dialogs.
     */
    private static ZonePlayerData data = null;
    //For widget
    private ImageView mPlayPause;
    private View m10before;
    private View m10next;
    //Surface View
    private SurfaceView mSurfaceView;
    //Media Player
    private MediaPlayer player;
    private boolean mPlaying;
    private boolean mPaused;
    //Timeout
    private int mOverlayTimeout;
    private DisplayMetrics mScreen;
    //Seek Bar
    private BaseSeekBar mSeekBar;
    //Touch event
    private float mTouchX;
    private float mTouchY;
    private float mBaseTime;
    private int mTouchAction;
    //Screen
    private int mScreenWidth;
    private int mScreenHeight;
    //Volume control
    private float mVol;
    private AudioManager mAudioManager;
    // Std volume
    private int mAudioMax;
    //Handler
    private Handler mAsyncTaskHandler;
    //Brightness
    private float mCurrentBrightness;
    //Popup Window
    private PopupWindow mPwMoreMenu;
    private boolean mNetworkChangeAlert;
    private boolean mPlayCompleteDialog;
    //Multi touch
    private boolean isMultiTouch;
    private boolean isViewScale;
    //play speed
    private float mCurrentPlayRate;

    private ComponentName mMediaButtonReceiverComponent;
    private int mSurfaceYDisplayRange;
    private MediaRouter mMediaRouter;
    private ContentsDatabase2 cb;
    private boolean mShowing;
    private final Handler mMediaPlayerHandler;
    private boolean mLocked;
    private View mBackgroundLayout;
    private View mRateMinus;
    private View mRatePlus;
    private String mCurrentSourceURL;

    public static void setContentsData(ZonePlayerData d, CustomPlayer.StudyTimeListener studyTimeListener) {
        data = d;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);
        initView();
        initAnimation();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Headset and media keys reach onMediaButtonTabbed through this receiver component.
        mMediaButtonReceiverComponent = new ComponentName(this.getPackageName(), MediaButtonIntentReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        cb = ContentsDatabase2.getInstance(getApplicationContext());

        ConfigurationManager.setDebug(getApplicationContext(), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The route callback is removed here and added again in onResume, so it is registered only
        // while the activity is in the foreground.
        if (mMediaRouter != null) {
            mediaRouterAddCallback(false);
        }
        // Defaults used when no player exists: position 0 and "not playing" are saved and
        // reported.
        long currTime = 0L;
        boolean playing = false;
        // Position and play state must be read before stop/release below, because the player is
        // nulled afterwards.
        if (player != null) {
            player.getDuration();
            currTime = player.getCurrentPosition();
            playing = player.isPlaying();
        }

        ConfigurationManager.setPauseProgress(getApplicationContext(), currTime);
        ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);
        ConfigurationManager.setPlayBrightness(getApplicationContext(), mCurrentBrightness);
        // The final report uses the captured values and has to run before stopLMSSend.
        startSingleLMSSend(currTime, playing);

        mPaused = true;
        mPlaying = false;
        if (mSurfaceView != null) mSurfaceView.setVisibility(View.GONE);
        // The player is always released on pause, so onResume has to rebuild playback through
        // loadInitializer.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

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
        if (!mLocked) dialogFinishDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // A user zoom is kept across rotation; the default scale is recomputed only when the view
        // is unscaled.
        if(!isViewScale) initSurfaceScale();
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
                // Ctrl and Shift variants are handled in onKeyDown as rate and brightness; here
                // they are still consumed.
                if (!event.isCtrlPressed() && !event.isShiftPressed()) {
                    mBackgroundLayout.requestFocus();
                    showOverlay(mOverlayTimeout);
                    mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mVol += 1;
                    // Clamped to 0..mAudioMax; with a max of 15, Up at 15 gives 16 and is set back
                    // to 15.
                    int volume = (int) Math.min(Math.max(mVol, 0), mAudioMax);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    // touch action: volume
                    mTouchAction = 1;
                    // The non-breaking space keeps the label and the number on one line.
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
                if (event.isShiftPressed()) {
                    WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                    // Step 0.06, clamped to 0.01..1.0. The platform default of -1 ("no override")
                    // becomes 0.01 on the first step. Shown as round(x*15), so 0.5 displays 8.
                    lp1.screenBrightness = Math.min(Math.max(lp1.screenBrightness -0.06f, 0.01f), 1.00f);
                    mCurrentBrightness = lp1.screenBrightness;
                    getWindow().setAttributes(lp1);
                    // The non-breaking space keeps the label and the number on one line.
                    showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp1.screenBrightness * 15), 1000);
                } else if (event.isCtrlPressed()) {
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
            case KeyEvent.KEYCODE_BACK:
                if (!mLocked) dialogFinishDialog();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, every touch is consumed and only a finger lift toggles the overlay.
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
        // Computed once, as the shorter screen side.
        if (mSurfaceYDisplayRange == 0) {
            mSurfaceYDisplayRange = Math.min(screen.widthPixels, screen.heightPixels);
        }

        // Deltas are measured from the ACTION_DOWN position.
        float y_changed = event.getRawY() - mTouchY;
        float x_changed = event.getRawX() - mTouchX;
        // A zero x delta gives Infinity, which counts as vertical; zero on both axes gives NaN,
        // which never passes coef > 2.
        float coef = Math.abs(y_changed / x_changed);
        // Horizontal travel in centimetres; 320 px at 160 xdpi is 2 in, which is 5.08 cm.
        float xgesturesize = ((x_changed / screen.xdpi) * 2.54f);
        // Stays true until ACTION_UP, so a two-finger gesture remains in zoom mode even after one
        // finger lifts.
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
                // When zoomed, the origin is stored relative to the surface position so that
                // panning moves the surface from where it was.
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
                        // Counts as vertical only when y travel is more than twice x travel. The
                        // right half sets volume, the left half sets brightness, and the exact
                        // centre sets neither.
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
                    if(!isViewScale) doSeekTouch(coef, xgesturesize, true);
                }
            }
            break;
        }
        // The event is reported as consumed only when a volume or brightness action took place.
        return mTouchAction != 0;
    }

    @Override
    public void onDialog(int type, int code, int which) {
        // which == 1 (or -1 where tested) picks the positive choice; most other answers close the
        // player.
        if (type == 1) {
            if (which == 1) {
                new InitializeAsyncTask().execute(null, null, null);
            } else {
                finishActivity();
            }

        } else if (type == 2) {
            if (which == 1) {
                finishActivity();
            }

        } else if (type == 3) {
            mPlayCompleteDialog = false;
            if (which == -1) {
                startLoadingAnimation();
                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        mSeekBar.setProgress(0);
                    }
                });
                // Replay starts from 0, and the seek bar is reset on the handler's thread.
                preparePlayBack(mCurrentSourceURL, 0);
                initVariables();
            } else {
                finishActivity();
            }
        } else if (type == 5) {
            if (which == -1) {
                preparePlayBack(mCurrentSourceURL, 0);
            } else if (which == 1) {
                // Resumes at the stored position; -1 restarts from 0 instead.
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            } else {
                finishActivity();
            }
        } else if (type == 7) {
            // Cleared before acting so a later network change can raise the alert again.
            mNetworkChangeAlert = false;
            if (which == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if (type == 8) {
            if (which == 1) {
                updateStore();
            } else {
                finishActivity();
            }
        } else if (type == 9) {
            // These error types always close the player, whatever the answer.
            finishActivity();
        } else if (type == 10) {
            finishActivity();
        } else if (type == 11) {
            finishActivity();
        } else if (type == 12) {
            finishActivity();
        } else if (type == 26) {
            finishActivity();
        } else if (type == 21) {
            finishActivity();
        } else if (type == 42) {
            // Any answer other than 1 simply dismisses, without finishing.
            if (which == 1) {
                showOverlayPermissionWindow();
            }
        } else {
            // Unknown types close the player only on which == 1.
            if (which == 1) {
                finishActivity();
            }
        }
    }

    @Override
    public void onAuthorization(String result) {
        JSONObject response = null;
        // A blank result is ignored.
        if (StringUtil.isNotBlank(result)) {
            try {
                response = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not JSON is handled as plain text; the return stops
                // parseAuthResponse from seeing a null object.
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
        // Audio becoming noisy (for example headphones unplugged) only pauses and never resumes.
        if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
            if (player.isPlaying()) {
                pausePlay();
            }
        } else if (action.equalsIgnoreCase("android.intent.action.MEDIA_BUTTON")) {
            // Only events with idCode 0 are handled.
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
                    // Previous and next seek within the current media rather than changing it.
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
}
