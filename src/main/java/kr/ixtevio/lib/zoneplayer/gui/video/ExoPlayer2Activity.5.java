package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.util.Date;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BaseSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    //region [Environment]
    private DisplayMetrics mScreen;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private ImageView mLock;
    private ImageView mPlayPause;
    private StrokeTextView mZoomText;

    //region [Child Views]
    private View mLayoutLock;
    private View mBackgroundLayout;
    private View mOverlayHeader;
    private View mOverlayController;
    private View mOverlayProgress;
    private View mZoom;
    private View mRepeat;
    private TextView mSysTime;
    private StrokeTextView mTime;
    private StrokeTextView mLength;
    private TextView mInfo;
    private BaseSeekBar mSeekBar;
    private StrokeTextView mSubtitlesView;
    //endregion

    //region [Members]
    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;
    private final Handler mMediaPlayerHandler;
    private Handler mAsyncTaskHandler;

    private float mCurrentBrightness, mTouchOffset, mVol, resizeScale;
    private int mAudioMax, mCurrentPosition;
    private int mTouchAction, mSurfaceYDisplayRange, mOverlayTimeout;
    private long mMaxTime, mRepeatEnd, mRepeatStart, mPlaySeekPosition;
    private boolean mShowing, mUseMaxTime, mDragging, mDisplayRemainingTime;
    private boolean mLocked, mPlaySeek, mRepeatMode, mExistSubtitles;
    private boolean mIsFirstBrightnessGesture, isViewScale, mReturnToPopup;
    private boolean mBuffering, mPlaying, mPaused;

    private SimpleExoPlayer player;

    private float oldDist;
    private float newDist;
    private PopupWindow mPwMoreMenu;
    //endregion

    //region [Setters & Getters]
    private ZonePlayerData initData() {
        Intent e = this.getIntent();
        return (new IntentDataParser(this.getApplicationContext(), e, this)).parseZonePlayerData();
    }
    //endregion

    //region [Overlay & System UI]

    //초기 값으로 오버레이 보여주기
    private void showOverlay() {
        if (mPaused) return;
        showOverlay(mOverlayTimeout);
    }

    //시간 값(밀리초)을 인자로 넣으면 해당 시간만큼 오버레이 보여줌
    private void showOverlay(int timeout) {
        if (mPaused) return;
        // Message 2 is sent on every show; hideOverlay removes it.
        mMediaPlayerHandler.sendEmptyMessage(2);
        if (!mShowing) {
            mShowing = true;
            // While locked, only the background and lock button are shown; the controls stay
            // hidden.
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
        Message msg = mMediaPlayerHandler.obtainMessage(1);
        // A timeout of 0 queues no auto-hide and keeps any pending message 1.
        if (timeout != 0) {
            // Replaces any pending message 1, so the overlay timer restarts on every call.
            mMediaPlayerHandler.removeMessages(1);
            mMediaPlayerHandler.sendMessageDelayed(msg, timeout);
        }
    }

    //오버레이 숨기기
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
            mBackgroundLayout.setVisibility(View.GONE);
            mLayoutLock.startAnimation(mFadeOut);
            mLayoutLock.setVisibility(View.INVISIBLE);
            mShowing = false;
            dimStatusBarEx(true);
            // The more menu is closed along with the overlay.
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }
    }

    private void dimStatusBarEx(boolean dim) {
        // Both helpers change nothing below API 16.
        if (Build.VERSION.SDK_INT >= 16 || Lib.hasNavBar()) {
            if (dim) hideSystemUI();
            else showSystemUI();
        }
    }

    private void hideSystemUI() {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= 16)
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // Sticky immersive mode lets a swipe reveal the bars briefly without leaving fullscreen
        // layout.
        if (Build.VERSION.SDK_INT >= 19) flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (Build.VERSION.SDK_INT >= 16) getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private void showSystemUI() {
        // The layout flags stay on so content does not shift when the bars reappear.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (Build.VERSION.SDK_INT >= 16) getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    //endregion

    //region [Overlay Interface]

    //가장 최근의 메니저 오브젝트 값을 이용하여 플레이 및 일시 정지 이미지 변경
    private void updateOverlayPausePlay() {
        if (this.player == null) return;
        // The icon is left unchanged while the screen is locked.
        if (mLocked) return;
        mAsyncTaskHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 23) {
                    // The icon follows getPlayWhenReady. API 23 and later play the morph
                    // animation; older versions swap a static image.
                    mPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.avd_morph_pause_play : R.drawable.avd_morph_play_pause);
                    ((Animatable) mPlayPause.getDrawable()).start();
                } else mPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.vector_play : R.drawable.vector_pause);
            }
        });
    }

    //재생 위치에 맞춰 시크바와 시간 표시 갱신
    private int setOverlayProgress() {
        // Returns 0 without updating while paused, buffering or without a player.
        if (player == null || mPaused) return 0;
        if (mBuffering) return 0;
        // Positions are cast to int milliseconds. The duration is shown only when non-negative.
        mCurrentPosition = (int) player.getCurrentPosition();
        int duration = (int) player.getDuration();
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(mCurrentPosition);
        if (Build.VERSION.SDK_INT < 16) mSysTime.setText(DateFormat.getTimeFormat(this).format(new Date(System.currentTimeMillis())));
        if (mCurrentPosition >= 0) mTime.setText(Lib.millisToString(mCurrentPosition));
        // Remaining time, with a "- " prefix, is shown only when the duration is positive.
        if (duration >= 0) mLength.setText(mDisplayRemainingTime && duration > 0 ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
        return mCurrentPosition;
    }

    //플레이 상태 체크
    private boolean canShowProgress() {
        // Progress is refreshed only while playing, visible and not being dragged.
        return player != null && !mDragging && mShowing && player.getPlayWhenReady();
    }

    /**
     * 화면 좌상단 상태 메시지 표시
     * @param textid : 메시지 아이디 값
     * @param duration : 1.000분의 1초 단위의 지속 시간 수치 값
     */
    private void showInfo(int textid, int duration) {
        this.mInfo.setVisibility(View.VISIBLE);
        this.mInfo.setText(textid);
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void showInfo(String text, int duration) {
        // Blank text is ignored and leaves the current message as it is.
        if (StringUtil.isBlank(text)) return;
        this.mInfo.setVisibility(View.VISIBLE);
        this.mInfo.setText(text);
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    /**
     * No hide is scheduled and any pending one is removed, so the text stays until hideInfo is
     * called.
     */
    private void showInfo(String text) {
        this.mInfo.setVisibility(View.VISIBLE);
        this.mInfo.setText(text);
        mMediaPlayerHandler.removeMessages(4);
    }

    /**
     * 특정 시간 뒤 상태 메시지 숨김
     * @param delay : 1.000분의 1초 단위의 지연 시간
     */
    private void hideInfo(int delay) {
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, delay);
    }

    //상태 메시지 숨김
    private void hideInfo() {
        hideInfo(0);
    }

    //상태 메시지 페이드 아웃 처리
    private void fadeOutInfo() {
        if (this.mInfo.getVisibility() == View.VISIBLE) {
            this.mInfo.startAnimation(mFadeOut);
            this.mInfo.setVisibility(View.INVISIBLE);
        }
    }

    //화면 잠금 처리
    private void lockScreen() {
        showInfo(R.string.locked, 1000);
        if (Build.VERSION.SDK_INT >= 23) {
            mLock.setImageResource(R.drawable.avd_morph_lock_open_close);
            ((Animatable) mLock.getDrawable()).start();
        } else mLock.setImageResource(R.drawable.vector_lock_close);
        // hideOverlay fades these only when mLocked is false, so they are faded here directly.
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

    //화면 잠금 해제 처리
    private void unlockScreen() {
        showInfo(R.string.unlocked, 1000);
        if (Build.VERSION.SDK_INT >= 23) {
            mLock.setImageResource(R.drawable.avd_morph_lock_close_open);
            ((Animatable) mLock.getDrawable()).start();
        } else mLock.setImageResource(R.drawable.vector_lock_open);
        // Clearing the flag makes showOverlay run its full fade-in and bring back the controls
        // hidden by the lock.
        mShowing = false;
        showOverlay();
    }

    //화면 회전 해제/잠금 처리
    private void lockScreenOrientation() {
        // Below API 18 there is no LOCKED mode, so the sensor variant of the current orientation
        // is used. It still allows a 180° flip.
        if (Build.VERSION.SDK_INT >= 18) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
    //endregion

    //region [Repeat]

    //콜백 재 호출 방지 및 구간 반복 매니저 상태값 비디오 시작값 강제 변경
    private void monitorRepeatEnd() {
        // Message 10 is removed on every call. The seek back happens only once playback has passed
        // mRepeatEnd.
        mMediaPlayerHandler.removeMessages(10);
        if (this.player == null || !mRepeatMode) return;
        if (this.player.getCurrentPosition() > mRepeatEnd) seekTo((int) mRepeatStart);
    }

    //콜백 재 호출 및 구간 반복 매니저 상태값 변경
    private void setRepeatSection() {
        long cur = this.player.getCurrentPosition();
        if (mSeekBar != null) {
            int action = mSeekBar.setRepeatSection(cur);
            // BaseSeekBar returns these codes: 1001 clears the section, 1002 marks the start and
            // 1003 marks the end. -2 and -1 reject the point.
            switch (action) {
                case -2:
                    toast(getResources().getString(R.string.toast_invalid_repeat));
                    break;
                case 1001:
                    mRepeatMode = false;
                    mRepeatEnd = mRepeatStart = -1;
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_0);
                    break;
                case 1002:
                    mRepeatStart = cur;
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_1);
                    break;
                case 1003:
                    mRepeatMode = true;
                    // End is set at the current position, and playback jumps back to the start to
                    // begin looping.
                    mRepeatEnd = cur;
                    seekTo((int) mRepeatStart);
                    mMediaPlayerHandler.sendEmptyMessage(10);
                    mRepeat.setBackgroundResource(R.drawable.p_repeat_2);
                    break;
                case -1:
                    toast(getResources().getString(R.string.toast_too_short_repeat));
                    break;
                default:
                    break;
            }
        }
    }
    //endregion

    //region [Control Interface]

    //오디오 포커스 변경 처리
    private void changeAudioFocus(boolean acquire) {
        if (mAudioFocusListener == null) {
            // Created once and reused, because abandonAudioFocus only releases focus held by the
            // same listener instance. Focus changes are ignored.
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (acquire) am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            else am.abandonAudioFocus(mAudioFocusListener);
        }
    }

    //자막 변경/해제 처리
    private void scheduleSubtitleListener() {
        if (mExistSubtitles) {
            mSubtitlesView.setVisibility(View.VISIBLE);
            mMediaPlayerHandler.removeMessages(13);
            // Removing first keeps a single subtitle message queued.
            mMediaPlayerHandler.sendEmptyMessageDelayed(13, 0);
        }
    }

    private void cancelScheduleSubtitle() {
        if (mExistSubtitles) mMediaPlayerHandler.removeMessages(13);
    }

    private void cancelSchedulePlayAlert() {
        if (mUseMaxTime) mMediaPlayerHandler.removeMessages(14);
    }
    //endregion

    //region [Zoom]
    private void showZoomMode() {
        // Slides in only when the view is not already scaled.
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
    //endregion

    //region [PlayBack]

    /**
     * 스트리밍 준비하면서 재생 위치 체크
     * @param path : 비디오 프로토콜 별 대상 주소 값
     * @param seek : 비디오 시작 위치 지점(초) 값
     */
    private void preparePlayBack(String path, String seek) {
        long seekPosition = 0;
        try {
            // seek is in seconds. Non-numeric text or a value of 0 or less starts from the
            // beginning. For example, "90" becomes 90000 ms.
            seekPosition = Long.parseLong(seek);
        } catch (NumberFormatException e) {
            // ignore
        }

        if(seekPosition > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = seekPosition * 1000;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }

        try {
            // Failures are only logged; playback is not retried.
            setPlayReady(path, mPlaySeekPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlike the String overload, seek here is already in milliseconds.
     */
    private void preparePlayBack(String path, long seek) {
        long seekPosition = seek;

        if(seekPosition > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = seekPosition;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }

        try {
            setPlayReady(path, mPlaySeekPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // ---   미디어 시작   ---

    private void startPlayBack() {
        // The flags are set even when no player exists yet.
        this.mPlaying = true;
        this.mPaused = false;

        if(this.player != null){
            this.player.setPlayWhenReady(true);
        }
    }

    /**
     * 재생 위치 이동 (팝업에서 돌아온 경우가 아니면 끝 10초 이내 위치는 10초 앞당김)
     */
    private void seekTo(long time) {
        if (ConfigurationManager.getIsSeekLoading(getApplicationContext())) {
            startLoadingAnimation();
        }
        if (this.player != null) {
            // A target inside the last 10 s is pulled back 10 s, once, unless returning from the
            // popup. For example, with duration 600000 a seek to 595000 lands at 585000.
            // Repeat-start seeks get the same treatment.
            if(time > this.player.getDuration() - 10000 && mReturnToPopup == false) {
                time -= 10000;
            }
            // setOverlayProgress skips updates while this flag is set.
            mBuffering = true;
            // The popup exemption is consumed by this seek; any later seek is shifted again.
            mReturnToPopup = false;
            this.player.seekTo((int) time);
        }
    }

    //endregion

    //region [Gestures]

    /**
     * 화면 줌 조절 터치 처리
     * @param ev : 터치 이벤트
     */
    private void doResizeScale(MotionEvent ev) {
        int action = ev.getPointerCount();
        if (action == 2) {
            float x = ev.getX(0) - ev.getX(1);
            float y = ev.getY(0) - ev.getY(1);
            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

            if (newDist > 0.0f && oldDist > 0.0f) {
                if (newDist > oldDist) {
                    if (resizeScale < 2f) {
                        // The step shrinks with screen density. For example, density 2 gives 0.04
                        // (4%) per move event. The scale is kept between 0.5 and 2.
                        resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
                        // The surface is not rescaled past 200%. The value itself may still end
                        // slightly above 2 and shrinking starts from there.
                        if (resizeScale > 2) {
                            showInfo("200%", 1000);
                            mZoomText.setText("200%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100f) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100f) + "%");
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
                            showInfo((int) (resizeScale * 100f) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100f) + "%");
                        }
                        isViewScale = true;
                    }
                }
            }
            // Kept between events so each move compares against the previous finger distance. A
            // first event with oldDist 0 changes nothing.
            oldDist = newDist;
        }
    }

    /**
     * 터치 이벤트 기반 Seek 바 이동 및 콜백 처리
     * @param vy   : 이동함수
     * @param touchControl : 터치 상태값
     */
    private void doSeekTouch(float coef, float vy, boolean touchControl) {
        // Ignores small vertical moves and mostly vertical swipes, so seeking only follows
        // horizontal drags.
        if (coef > 0.5 || Math.abs(vy) < 1) return;
        // mTouchAction records the gesture owner: 1 is volume, 2 is brightness, 3 is seek. Once
        // one is set, the others return early until it is reset to 0.
        if (mTouchAction != 0 && mTouchAction != 3) return;
        mTouchAction = 3;

        if (!mShowing) showOverlay(mOverlayTimeout);

        long duration = player.getDuration();
        long currentPosition = player.getCurrentPosition();

        // 이동량이 클수록 급격히 커지는 탐색 간격 (최소 3초)
        double sign = Math.signum(vy);
        // Seek step grows with the fourth power of the swipe, plus a 3 s floor. For example, vy=1
        // gives about 3.1 s, vy=4 gives 40.5 s and vy=8 gives 603 s.
        double position = Math.pow(vy / 8.0f, 4) * 600000 + 3000;
        int delta = (int) (sign * position);

        // Clamps the step so the target stays inside 0..duration.
        if (delta > 0 && delta + currentPosition > duration) delta = (int) (duration - currentPosition);
        if (delta < 0 && delta + currentPosition < 0) delta = (int) -currentPosition;
        // The seek happens only when touchControl is set and the stream has a known positive
        // length. The info text below is shown either way.
        if (touchControl && duration > 0) {
            // With a max time set, a forward seek past it stops at mMaxTime and tells the user
            // why.
            if (mUseMaxTime && delta + currentPosition > mMaxTime) {
                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else seekTo((int) (delta + currentPosition));
        }

        if (duration > 0) showInfo(String.format("%s%s (%s)", (delta >= 0) ? "+" : "", Lib.millisToString(delta), Lib.millisToString(currentPosition + delta)), 1000);
        else showInfo(R.string.un_seek_able_stream, 1000);
    }

    /**
     * 터치 이벤트 기반 음량 조절 및 콜백 처리
     * @param vy   : 이동함수
     */
    private void doVolumeTouch(float vy) {
        if (mTouchAction != 0 && mTouchAction != 1) return;

        // An upward swipe (negative vy) raises the volume. For example, vy*mTouchOffset = -200
        // with range 1000 and max 15 gives +3.
        int delta = -(int) ((vy * mTouchOffset) / mSurfaceYDisplayRange * mAudioMax);
        int volume = (int) Math.min(Math.max(mVol + delta, 0), mAudioMax);

        if (delta != 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            // The gesture is claimed only once the volume actually changes, so tiny moves can
            // still turn into another gesture.
            mTouchAction = 1;
            showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(volume), 1000);
        }
    }

    /**
     * 터치 이벤트 기반 화면 밝기 조정 및 콜백 처리
     * @param vy   : 이동함수
     */
    private void doBrightnessTouch(float vy) {
        if (mTouchAction != 0 && mTouchAction != 2) return;
        // Runs only on the first brightness gesture, before the window value is adjusted.
        if (mIsFirstBrightnessGesture) initBrightnessTouch();
        mTouchAction = 2;

        float delta = -vy * mTouchOffset / mSurfaceYDisplayRange * 0.07f;

        // Set  Brightness
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The floor of 0.01 keeps the window from going fully dark. It also keeps the value from
        // going negative, which would hand control back to the system brightness.
        lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1f);
        mCurrentBrightness = lp.screenBrightness;
        getWindow().setAttributes(lp);
        // Shown on a 0..15 scale. For example, 0.5 shows 8.
        showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15), 1000);
    }
    //endregion

}
