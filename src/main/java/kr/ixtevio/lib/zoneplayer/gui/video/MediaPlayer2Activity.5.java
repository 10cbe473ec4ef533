package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Date;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BaseSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

/**
 * Full-screen video player activity with touch gestures for seek, volume, brightness, pan and
 * pinch zoom. mMediaPlayerHandler message codes: 1 hides the overlay, 2 cancels hiding it, 4 fades
 * the info text, 10 checks the repeat end, 13 drives subtitles, 14 is the max-time listener.
 */
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /* Video state & animation */
    private final Handler mMediaPlayerHandler;
    private boolean mPlaying;
    private boolean mBuffering;
    private boolean mShowing;
    private int mOverlayTimeout;
    private View mOverlayHeader;
    private View mOverlayController;
    private View mOverlayProgress;
    private View mBackgroundLayout;
    private MediaPlayer player;
    private Animation mFadeOut;
    private Animation mFadeIn;
    private boolean mDragging;

    /* Player */
    private ImageView mPlayPause;
    private boolean mPaused;
    private boolean mPlaySeek;
    /**
     * Start offset in milliseconds. It is used only when mPlaySeek is true.
     */
    private long mPlaySeekPosition;
    private boolean mDisplayRemainingTime = false;
    private boolean mRepeatMode;
    /**
     * Set to -1 along with mRepeatEnd when the repeat section is cleared.
     */
    private long mRepeatStart;
    private long mRepeatEnd;
    private StrokeTextView mSubtitlesView;
    private boolean mExistSubtitles;
    private boolean mUseMaxTime;
    private long mMaxTime;

    /* Media controller */
    private BaseSeekBar mSeekBar;
    private StrokeTextView mTime;
    private TextView mSysTime;
    private StrokeTextView mLength;
    private View mRepeat;
    private ImageView mLock;
    private boolean mLocked;
    private TextView mInfo;
    private PopupWindow mPwMoreMenu;

    /* Touch */
    private float mTouchY;
    private float mTouchX;
    private float mVol;
    /**
     * Owner of the current gesture: 0 none, 1 volume, 2 brightness, 3 seek. Once set, the other
     * gesture handlers return without acting.
     */
    private int mTouchAction;
    private float mTouchOffset;
    private int mSurfaceYDisplayRange;

    /* Brightness */
    private float mCurrentBrightness;
    private boolean mIsFirstBrightnessGesture;

    /* Zoom & Resize */
    private float newDist, oldDist, resizeScale;
    private View mZoom;
    private StrokeTextView mZoomText;
    private Animation mLeftEnter;
    private boolean isViewScale;
    private DisplayMetrics mScreen;

    /* Pop Up */
    private boolean mReturnToPopup;
    private View mLayoutLock;

    /* System */
    private Handler mAsyncTaskHandler;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private int mAudioMax;

    /* ETC */
    private int mVideoHeight;
    private int mVideoWidth;

    private SurfaceView mSurfaceView;

    private void doSeekTouch(float coef, float gesturesize, boolean seek) {
        if (coef > 0.5 || Math.abs(gesturesize) < 1) return;

        // touch action: 0 = none, 3 = seek
        if (mTouchAction != 0 && mTouchAction != 3) return;
        mTouchAction = 3;

        if (!mShowing) showOverlay(mOverlayTimeout);

        long length = player.getDuration();
        long time = player.getCurrentPosition();

        // Size of the jump grows with the fourth power of the gesture size
        int jump = (int) (Math.signum(gesturesize) * ((600000 * Math.pow((gesturesize / 8), 4)) + 3000));

        // Adjust the jump
        if ((jump > 0) && ((time + jump) > length))
            jump = (int) (length - time);
        if ((jump < 0) && ((time + jump) < 0))
            jump = (int) -time;

        //Jump !
        if (seek && length > 0) {

            long checkTime = jump + time;
            // With a max-time limit the seek stops at mMaxTime, and the user is told why.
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
        // Moving up (negative y) raises the volume. For example, y_changed -200, mTouchOffset 1,
        // range 1000 and mAudioMax 15 give delta = 3.
        int delta = -(int) ((y_changed * mTouchOffset / mSurfaceYDisplayRange) * mAudioMax);
        int vol = (int) Math.min(Math.max(mVol + delta, 0), mAudioMax);
        if (delta != 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            // The gesture is claimed only when the volume really changes, so a tiny move leaves it
            // free for another handler.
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

        float delta = (y_changed * mTouchOffset / mSurfaceYDisplayRange) * 0.07f;
        delta = -delta;

        // Estimate and adjust Brightness
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Keep the window brightness in [0.01, 1]. A negative value would make the window follow
        // the system setting again.
        lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1);
        mCurrentBrightness = lp.screenBrightness;
        // Set Brightness
        getWindow().setAttributes(lp);

        // Show brightness
        showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15), 1000);
    }

    private void doPanTouch(MotionEvent event) {
        float x = event.getRawX() - mTouchX;
        float y = event.getRawY() - mTouchY;
        SurfaceView v = mSurfaceView;
        // Fix the buffer size to the video size before moving the view, so the move does not
        // resize it.
        v.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        v.setX(x);
        v.setY(y);
        v.invalidate();
    }

    /**
     * Runs once per first brightness gesture. It seeds the window brightness from the system
     * setting (0..255 scaled to 0..1, so 128 gives about 0.50). If the setting is missing, it
     * falls back to 0.01.
     */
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
        if (player != null && mRepeatMode && player.getCurrentPosition() > mRepeatEnd) {
            seekTo((int) (mRepeatStart));
        }
    }

    private void setRepeatSection() {

        int currentPosition = player.getCurrentPosition();
        if (mSeekBar != null) {
            int result = mSeekBar.setRepeatSection(currentPosition);
            // Result codes from the seek bar: 1001 clears the section, 1002 marks the start, and
            // 1003 marks the end and starts looping. -2 means an invalid section and -1 means a
            // section that is too short.
            switch (result) {
                case 1001:
                    mRepeatMode = false;
                    mRepeatStart = mRepeatEnd = -1;
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_0);
                    break;
                case 1002:
                    mRepeatStart = currentPosition;
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_1);
                    break;
                case 1003:
                    mRepeatMode = true;
                    mRepeatEnd = currentPosition;
                    seekTo((int) (mRepeatStart));

                    // Start the repeat monitor that jumps back to mRepeatStart once playback
                    // passes mRepeatEnd.
                    mMediaPlayerHandler.sendEmptyMessage(10);
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_2);
                    break;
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
        // The listener is created once and reused, because abandonAudioFocus has to get the same
        // instance that was passed to requestAudioFocus. Its callback is empty, so focus changes
        // are ignored.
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
            // Remove before sending, so at most one subtitle message is queued.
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

        // Blank text is ignored and leaves the current info and its timer unchanged.
        if (StringUtil.isBlank(text)) {
            return;
        }
        // message 4: fade info
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        // Replace any pending fade, so the timeout counts from the latest message.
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
     * No fade is scheduled, so the text stays until hideInfo is called.
     */
    private void showInfo(String text) {

        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        mMediaPlayerHandler.removeMessages(4);
    }

    /**
     * Earlier pending fades are not removed, so the earliest one wins.
     */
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

        // Only two-finger events scale the surface. oldDist is updated on every such event, so
        // each step compares against the previous event. The first event only records the
        // distance, since oldDist is 0.
        if (event.getPointerCount() == 2) {

            float diffDist = (float) Math.sqrt(Math.pow((event.getX(0) - event.getX(1)), 2) +
                    Math.pow((event.getY(0) - event.getY(1)), 2));

            newDist = diffDist;

            if (newDist > 0 && oldDist > 0) {

                if (newDist > oldDist) {

                    if (resizeScale < 2f) {
                        // The step depends on the screen density. At density 2 each event changes
                        // the scale by 0.04.
                        resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
                        // When a step crosses 200% (or 50% below), the surface is not rescaled.
                        // The label shows the limit, and resizeScale stays past it, which blocks
                        // further steps in that direction.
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

        // The overlay is never shown while paused.
        if (mPaused) {
            return;
        }

        // message 2: cancel hiding the control panel
        mMediaPlayerHandler.sendEmptyMessage(2);
        if (!mShowing) {

            mShowing = true;
            // While locked, only the background and the lock button appear.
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
        // A timeout of 0 schedules no hide, so the overlay stays until hidden explicitly.
        if (timeout != 0) {

            mMediaPlayerHandler.removeMessages(1);
            mMediaPlayerHandler.sendMessageDelayed(msg, timeout);
        }
    }

    private void hideOverlay() {

        if (mShowing) {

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
            // The background is GONE, while the other parts are only INVISIBLE and keep their
            // layout space.
            mBackgroundLayout.setVisibility(View.GONE);
            mLayoutLock.startAnimation(mFadeOut);
            mLayoutLock.setVisibility(View.INVISIBLE);
            mShowing = false;

            dimStatusBarEx(true);

            // Close the more-menu popup, so it does not outlive the hidden overlay.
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
        // IMMERSIVE_STICKY exists only from KitKat.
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

        // Progress is refreshed only while the overlay shows, the user is not dragging, and the
        // video plays.
        return player != null && !mDragging && mShowing && player.isPlaying();
    }

    private void updateOverlayPausePlay() {

        if (player == null)
            return;
        if (mLocked)
            return;

        // Pick the morph drawable that matches the current play state.
        mAsyncTaskHandler.post(new Runnable() {

            @Override
            public void run() {

                mPlayPause.setImageResource(player.isPlaying()
                        ? R.drawable.avd_morph_pause_play
                        : R.drawable.avd_morph_play_pause);
            }
        });
    }

    private int mCurrentPosition;

    private int setOverlayProgress() {

        // Returns 0 without touching the bar while paused or buffering.
        if (player == null || mPaused)
            return 0;
        if (mBuffering)
            return 0;

        mCurrentPosition = (int) player.getCurrentPosition();

        int length = (int) player.getDuration();
        mSeekBar.setMax(length);
        mSeekBar.setProgress(mCurrentPosition);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            mSysTime.setText(DateFormat.getTimeFormat(this).format(new Date(System.currentTimeMillis())));
        if (mCurrentPosition >= 0)
            mTime.setText(Lib.millisToString(mCurrentPosition));
        // Remaining time is shown only when the length is known (> 0).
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
        // If mLocked is already set, hideOverlay skips the header, controller and progress views,
        // so they are faded here directly.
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

        // Clearing mShowing makes showOverlay run the full fade-in even if the flag was left set
        // while locked.
        mShowing = false;
        showOverlay();
    }

    private void lockScreenOrientation() {

        // Lock surface view's auto rotation
        int currentOrientation = getResources().getConfiguration().orientation;

        // API 18 can lock the current orientation directly. Older levels fix the sensor variant of
        // the current orientation, and any other orientation value leaves the request unchanged.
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

    /**
     * position_sec is in seconds. "90" seeks to 90000 ms. A null, non-numeric, zero or negative
     * value starts from the beginning.
     */
    private void preparePlayBack(String id, String position_sec) {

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

        // The flags are set even when there is no player yet.
        mPlaying = true;
        mPaused = false;
        if (player != null) {
            player.start();
        }
    }

    /**
     * When the target is within the last 10 s of the duration, it moves 10 s earlier. For example,
     * with duration 600000 and target 595000 the seek goes to 585000. A return from popup skips
     * this once, because the flag is cleared on every seek.
     */
    private void seekTo(long to) {
        if (ConfigurationManager.getIsSeekLoading(getApplicationContext())) {
            startLoadingAnimation();
        }

        if (player != null) {
            // Keep a seek near the end 10 seconds before it
            if (to > player.getDuration() - 10000L && !mReturnToPopup) {
                to -= 10000L;
            }

            // Progress updates are skipped while mBuffering is true.
            mBuffering = true;
            mReturnToPopup = false;
            player.seekTo((int) to);
        }
    }
}
