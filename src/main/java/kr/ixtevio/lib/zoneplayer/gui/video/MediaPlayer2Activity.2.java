package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.net.URISyntaxException;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.MoreBottomSheet;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

/**
 * Full-screen video player built on android.media.MediaPlayer. The player is created lazily when
 * the first surface appears, and its callbacks are forwarded to mMediaPlayerHandler.
 */
public class MediaPlayer2Activity extends AppCompatActivity implements
        BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface,
        NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so it outlives a single activity instance and is shared with the popup player path.
     */
    private static ZonePlayerData data;
    private int mCurrentSize = 0;
    private boolean mUseMaxTime;
    private long mMaxTime;
    private boolean mLocked;

    /**
     * Playback rate bounds; the upper bound is RATE_MAX by default, with RATE_MAX_4X as the wider
     * limit.
     */
    private final float RATE_MIN = 0.5f, RATE_MAX = 3f, RATE_MAX_4X = 4f;
    private final float SCALE_MIN = 0.5f, SCALE_MAX = 2f;
    /**
     * The overlay timeout is in milliseconds. mSeekTime is in seconds and comes from the 10 to 60
     * skip setting.
     */
    private int mOverlayTimeout = 4000, mSeekTime;
    private float mCurrentPlayRate = 1.0f, mCurrentRateMax = RATE_MAX;
    private PopupWindow mPwBookmark;

    private boolean mIsFirstBrightnessGesture = true;
    private int mUiVisibility = -1;
    private boolean mDragging;
    /**
     * Created during field initialisation on the main thread, so posted runnables run on the UI
     * thread.
     */
    private Handler mAsyncTaskHandler = new Handler();
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    /* Media part */
    private String mCurrentSourceURL;
    private MediaPlayer player;
    private boolean mPrepared, mPlaySeek, mPlaying, isViewScale;
    private int mVideoWidth, mVideoHeight, mCurrentPosition;
    private long mStudyTime;

    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);


    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int which, int selectedIndex) {
            ConfigurationManager.setDecoderMode(getApplicationContext(), selectedIndex);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };

    // 건너뛰기 시간 설정화면에서 설정된 값을 전달 받음
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        @Override
        public void onDialog(int which, String value) {
            // 입력된 값이 기준 범위를 넘었는지 확인
            int number;
            try {
                number = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }
            // The accepted range is 10 to 60 seconds inclusive; non-numeric input is rejected
            // before the range check.
            if (number < 10) {
                Lib.toaster(getApplicationContext(), R.string.value_30sec_over);
                return;
            } else if (number > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }

            ConfigurationManager.setFastSeekTime(getApplicationContext(), number);
            mSeekTime = number;
            if (mTvSkipTime != null) {
                // The label shows the text as typed, while the parsed number is what is stored and
                // used.
                mTvSkipTime.setText(value + getResources().getString(R.string.seconds));
            }
        }
    };

    // 동영상 회전 설정화면에서 설정된 값을 전달 받음
    private final SingleChoiceDialogListener orientationSettingsListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int which, int selectedIndex) {
            ConfigurationManager.setRotation(getApplicationContext(), selectedIndex);
            // Rotation is read back from the stored setting, so the applied value is the saved
            // one. selectedIndex must be a valid index into rotation_option.
            setRotation(ConfigurationManager.getRotation(getApplicationContext()));
            tvPlayerOrientation.setText(getResources().getStringArray(R.array.rotation_option)[selectedIndex]);
            Lib.toaster(getApplicationContext(), getResources().getStringArray(R.array.rotation_option)[selectedIndex] + "으로 설정되었습니다.");
        }
    };

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {

            // The player is created only on the first surface; later surfaces reuse it and only
            // rebind the display. Listeners are attached before any prepare so no callback is
            // missed.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(mPreparedListener);
                player.setOnErrorListener(mErrorListener);
                player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
                player.setOnSeekCompleteListener(mSeekCompleteListener);
                player.setOnCompletionListener(mCompletionListener);
            }
            player.setDisplay(surfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            // Store the new size before notifying the handler so it reads the current dimensions.
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(3);
        }
    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Set mPrepared before scheduling the handler message so the delayed work sees a
            // prepared player.
            mPrepared = true;
            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
            if (mPlaySeek) {
                // 시청 이어보기가 필요한 경우에는 Handler를 사용해 지연 시간을 부여함
                mMediaPlayerHandler.sendEmptyMessageDelayed(6, 1000);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(5, 500);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

            switch (what) {
                case -38:   // Error (-38,0) 무시해도 되는 에러 입니다.
                    break;

                default:
                    mMediaPlayerHandler.sendEmptyMessage(7);
                    break;
            }
            // Returning true marks every error as handled, so MediaPlayer does not go on to call
            // the completion listener after an error.
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            mMediaPlayerHandler.sendEmptyMessage(9);
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mMediaPlayerHandler.sendEmptyMessageDelayed(12, 500);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { // 사용자가 터치를 시작했을 때
            mDragging = true;
            // A one-hour timeout keeps the overlay up for the whole drag; the normal timeout is
            // restored on release.
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {  // 사용자가 터치를 끝냈을 때
            mDragging = false;
            showOverlay(mOverlayTimeout);
            hideInfo();
            long selectedProgress = seekBar.getProgress();

            // With a max time set, a drag past it is clamped to mMaxTime. Progress values are
            // milliseconds.
            if (mUseMaxTime) {
                if (selectedProgress > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(selectedProgress);
                    setOverlayProgress();

                    // 사용자 터치 후 TextView에 지정된 위치 세팅
                    mTime.setText(Lib.millisToString(selectedProgress));
                }
            } else {
                seekTo(selectedProgress);
                setOverlayProgress();

                // 사용자 터치 후 TextView에 지정된 위치 세팅
                mTime.setText(Lib.millisToString(selectedProgress));
            }

            mMediaPlayerHandler.sendEmptyMessage(8);
        }

        @Override   // 사용자가 진행바를 움직일 때
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }
    };

    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOverlay(3600000);
            toggleShowMoreMenu();
        }
    };

    private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            addBookmark();
        }
    };

    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // With no bookmarks, only a toast is shown and the popup is not opened.
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }
    };

    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int position, BookmarkData data) {
            showOverlay(mOverlayTimeout);
            int timeSecond = position;
            try {
                // Bookmark start times are stored in seconds; "90" seeks to 90000 ms.
                timeSecond = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            seekTo(timeSecond);
        }
    };

    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int position, BookmarkData data, int size) {
            showOverlay(mOverlayTimeout);
            deleteBookmark(size, data);
            // size가 0 일때 popup 닫음..
            if (mBookmarkSimpleList.size() < 1) {
                mPwBookmark.dismiss();
            }
            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };

    private final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            fastRewind();
        }
    };

    private final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            fastForward();
        }
    };

    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // mPlaying records the user's choice separately from player.isPlaying().
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                // The icon change is posted to the main-thread handler rather than done inline.
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // From Android M the icon is an animated vector that morphs between
                        // states; older versions get a static icon.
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
            showOverlay(mOverlayTimeout);
        }
    };

    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };

    // 초기 배율로 변경
    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // Only acts when the view has been scaled; otherwise the size is left as is.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };

    private StrokeTextView mTime;
    private TextView mBattery;
    private boolean mDisplayRemainingTime;
    private TextView mTvSkipTime;
    private BookmarkSimpleList mBookmarkSimpleList;
    private ImageView mPlayPause;
    private View mRateMinus;
    private View mRatePlus;
    private TextView tvPlayerOrientation;

    private final View.OnClickListener mPlayerErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The report address is built from the shared static data, so it carries the ids of
            // whatever lecture last filled it.
            String errorReportUrl = ConfigurationManager.getErrorNoticeUrl(getApplicationContext()) + "?opencrscode=" + data.playId + "&CrsCode=" + data.courseId + "&CrsSecNo=" + data.lectureId + "&userid=" + data.userId + "&page=ixteVio&plyType=모바일앱";
            try {
                Intent myIntent = Intent.parseUri(errorReportUrl, Intent.URI_INTENT_SCHEME);
                myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector means a parsed intent: URI cannot name an
                // explicit target, and the browsable category limits it to activities that accept
                // browser links.
                myIntent.setComponent(null);
                myIntent.setSelector(null);
                startActivity(myIntent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    };

    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // From Android M the popup needs the draw-over-other-apps permission, so it asks for
            // that first instead of leaving.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    dialogOverlayPermission();
                } else {
                    // This activity is finished before the popup service starts, so the popup
                    // takes over playback from the saved position.
                    finishActivity();
                    if (data == null) {
                        data = new ZonePlayerData();
                    }

                    data.mrl = mCurrentSourceURL;
                    // Position and max time are kept in milliseconds but handed over in whole
                    // seconds; 125400 ms becomes "125". The study time is passed unchanged.
                    data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                    data.studyTime = Long.toString(mStudyTime);
                    data.progressTime = Long.toString(mMaxTime / 1000);
                    data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
                    if (player != null) {
                        data.videoWidth = player.getVideoWidth();
                        data.videoHeight = player.getVideoHeight();
                    }
                    new PopupPlayerService().startService(getApplicationContext(), data);
                }
            } else {
                finishActivity();
                if (data == null) {
                    data = new ZonePlayerData();
                }

                data.mrl = mCurrentSourceURL;
                data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                data.studyTime = Long.toString(mStudyTime);
                data.progressTime = Long.toString(mMaxTime / 1000);
                data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
                if (player != null) {
                    data.videoWidth = player.getVideoWidth();
                    data.videoHeight = player.getVideoHeight();
                }
                new PopupPlayerService().startService(getApplicationContext(), data);
            }
        }
    };

    private final View.OnClickListener mMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MoreBottomSheet.getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener).show(getSupportFragmentManager(), "MoreBottomSheet");
        }
    };

    private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {
        @Override
        public void onBottomSheetListen(int group, int selectedIndex) {
            /* not used listener */
        }
    };

    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // Resetting the scale first drops any pinch zoom so the chosen size mode applies from
            // 100%.
            initSurfaceScale();
            // Sizes cycle 0 through 6 and wrap; after 6 (original) comes 0 (best fit).
            if (mCurrentSize < 6) {
                mCurrentSize++;
            } else {
                mCurrentSize = 0;
            }

            changeSurfaceSize();

            switch (mCurrentSize) {
                case 0:
                    showInfo(R.string.surface_best_fit, 1000);
                    break;

                case 1:
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    break;

                case 2:
                    showInfo(R.string.surface_fit_vertical, 1000);
                    break;

                case 3:
                    showInfo(R.string.surface_fill, 1000);
                    break;

                case 4:
                    showInfo(R.string.surface_16_9, 1000);
                    break;

                case 5:
                    showInfo(R.string.surface_4_3, 1000);
                    break;

                case 6:
                    showInfo(R.string.surface_original, 1000);
                    break;
            }
            showOverlay(mOverlayTimeout);
        }
    };

    private final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            dialogFinishDialog();
        }
    };

    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            setRepeatSection();
        }
    };

    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // Only flips the flag; the time label itself is not redrawn here.
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };

    private final View.OnClickListener mRateControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // The button is told apart by view identity, so one listener serves both rate buttons.
            if (v == mRateMinus) {
                setRateDelta(false);
            } else if (v == mRatePlus) {
                setRateDelta(true);
            }
        }
    };

    private final View.OnClickListener mRateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            resetRate();
        }
    };

    // 배터리정보 수신한 내용 화면 표시, 취침 타이머 종료 시 화면 종료
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                // A missing level extra counts as 0, shown in red as "0%".
                int level = intent.getIntExtra("level", 0);
                // 50 and above is green, 30 to 49 yellow, below 30 red.
                if (level >= 50) {
                    mBattery.setTextColor(Color.GREEN);
                } else if (level >= 30) {
                    mBattery.setTextColor(Color.YELLOW);
                } else {
                    mBattery.setTextColor(Color.RED);
                }
                mBattery.setText(String.format("%d%%", level));
            } else if (action.equalsIgnoreCase("kr.ixtevio.lib.zoneplayer.SleepIntent")) {
                finish();
            }
        }
    };
}
