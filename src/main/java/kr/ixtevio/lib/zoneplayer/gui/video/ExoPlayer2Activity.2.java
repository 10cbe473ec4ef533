package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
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

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoListener;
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
 * Full-screen video player built on SimpleExoPlayer. Playback events are turned into numbered
 * messages on mMediaPlayerHandler, so the listeners here only record state and post message codes.
 */
public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Index into the seven surface size modes (0 to 6) that mRatioListener cycles through.
     */
    private int mCurrentSize = 0;
    /**
     * Playback rate bounds. mCurrentRateMax starts at RATE_MAX (3.0) and can instead be
     * RATE_MAX_4X (4.0).
     */
    private final float RATE_MIN = 0.5F;
    private final float RATE_MAX = 3.0F;
    private final float RATE_MAX_4X = 4.0F;
    private final float SCALE_MIN = 0.5F;
    private final float SCALE_MAX = 2.0F;
    /**
     * Overlay auto-hide delay in milliseconds.
     */
    private int mOverlayTimeout = 4000;
    /**
     * Static, so it is shared by every instance and outlives this activity. The popup player
     * handoff writes into it, or creates it if it is still null.
     */
    private static ZonePlayerData data;
    private float mCurrentPlayRate = 1.0F;
    private float mCurrentRateMax = RATE_MAX;
    private boolean isViewScale;
    private boolean mIsFirstBrightnessGesture = true;
    private int mSeekTime;
    private Handler mAsyncTaskHandler = new Handler();
    private BookmarkSimpleList mBookmarkSimpleList;
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);
    private int mVideoWidth, mVideoHeight;
    private int mUiVisibility = -1;
    private boolean mUseMaxTime;
    private long mMaxTime;
    private long mStudyTime;
    private boolean mBuffering;

    private boolean mLocked;
    private boolean mDragging;
    private boolean mPlaying;

    private boolean mDisplayRemainingTime;
    private int mCurrentPosition;
    private SimpleExoPlayer player;

    /** Variables For View */
    private TextView tvPlayerOrientation;
    private TextView mTvSkipTime;
    private StrokeTextView mTime;
    private TextView mBattery;
    private ImageView mPlayPause;
    private View mRateMinus;
    private View mRatePlus;
    private String mCurrentSourceURL;

    /** bookmark */
    private PopupWindow mPwBookmark;

    /** Handler For MediaPlayer Event */
    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int selectId, int selectItem) {
            ConfigurationManager.setDecoderMode(getApplicationContext(), selectItem);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };

    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        @Override
        public void onDialog(int dialogId, String inputNumber) {
            // A non-numeric entry is rejected before the range check.
            int time;
            try {
                time = Integer.parseInt(inputNumber);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }

            // Accepted skip values are 10 to 60 seconds inclusive. Both the stored setting and
            // mSeekTime are updated.
            if (time < 10) {
                Lib.toaster(getApplicationContext(), R.string.value_30sec_over);
                return;
            } else if (time > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }
            ConfigurationManager.setFastSeekTime(getApplicationContext(), time);
            mSeekTime = time;
            if (mTvSkipTime != null) {
                // The label shows the text exactly as typed, while the stored value is the parsed
                // int. For example, "015" is stored as 15 but shown as "015".
                mTvSkipTime.setText(inputNumber + getResources().getString(R.string.seconds));
            }
        }
    };

    private final SingleChoiceDialogListener orientationSettingsListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int selectId, int selectItem) {
            ConfigurationManager.setRotation(getApplicationContext(), selectItem);
            // The rotation is read back from ConfigurationManager, so the applied value is the
            // stored one.
            setRotation(ConfigurationManager.getRotation(ExoPlayer2Activity.this.getApplicationContext()));
            // selectItem indexes R.array.rotation_option, so it must be within that array's
            // bounds.
            tvPlayerOrientation.setText(getResources().getStringArray(R.array.rotation_option)[selectItem]);
            Lib.toaster(getApplicationContext(), getResources().getStringArray(R.array.rotation_option)[selectItem] + "으로 설정되었습니다.");
        }
    };

    /**
     * The player is created only once a surface exists. initPlayer must run before
     * setVideoSurfaceHolder, because player is used right after it.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            initPlayer();
            player.setVideoSurfaceHolder(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    };

    private final VideoListener mVideoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Width and height are stored before message 3 is posted, so the handler reads the new
            // size.
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(3);
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    };

    private final Player.EventListener mPlayerEventListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString;
            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "STATE_IDLE";
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "STATE_BUFFERING";
                    break;
                case Player.STATE_READY:
                    stateString = "STATE_READY";
                    break;
                case Player.STATE_ENDED:
                    stateString = "STATE_ENDED";
                    break;
                default:
                    stateString = "UNDEFINE";
                    break;
            }
            if (ConfigurationManager.getDebug(getApplicationContext())) {
                Lib.log("SATE: " + stateString);
            }
            // Only READY with playWhenReady set counts as playing. READY while paused changes
            // neither mPlaying nor the icon.
            if (playbackState == Player.STATE_READY && playWhenReady) {
                // Message 5 is sent only while mBuffering is false. Message 9 is sent on every
                // entry into playing.
                if (!mBuffering) {
                    mMediaPlayerHandler.sendEmptyMessage(5);
                }
                mPlaying = true;
                mMediaPlayerHandler.sendEmptyMessage(9);

                // From M on, an animated morph drawable is shown and started. Older versions get
                // the static pause icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    Drawable d = mPlayPause.getDrawable();
                    ((Animatable) d).start();
                } else {
                    mPlayPause.setImageResource(R.drawable.vector_pause);
                }
            }

            if (playbackState == Player.STATE_ENDED) {
                // Message 12 is delayed 300 ms after STATE_ENDED instead of being handled at once.
                mMediaPlayerHandler.sendEmptyMessageDelayed(12, 300);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onSeekProcessed() {
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int i1) {
            // Errors with what == -38 post nothing. Every other code posts message 7. Returning
            // true marks the error as handled, so MediaPlayer does not go on to call its
            // completion listener.
            if (what == -38) {
            } else {
                mMediaPlayerHandler.sendEmptyMessage(7);
            }
            return true;
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            // 3600000 ms is one hour. This keeps the overlay up for the whole drag, and
            // onStopTrackingTouch brings it back to mOverlayTimeout.
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(mOverlayTimeout);
            hideInfo();
            // Progress is in milliseconds, the same unit as mMaxTime. With mUseMaxTime set, a drop
            // past mMaxTime is clamped to it. For example, with a max of 120000, a drop at 150000
            // seeks to 120000.
            int progress = seekBar.getProgress();

            if (mUseMaxTime) {
                if (progress > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(progress);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(progress));
                }
            } else {
                seekTo(progress);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(progress));
            }

            mMediaPlayerHandler.sendEmptyMessage(8);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The time preview shows only for user drags, not for programmatic progress updates.
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }
    };

    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
            // An empty bookmark list shows a toast instead of opening the popup.
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }
    };

    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int position, BookmarkData info) {
            showOverlay(mOverlayTimeout);
            int time = position;
            try {
                // Bookmark startTime is in seconds and seekTo takes milliseconds. For example,
                // "95" seeks to 95000.
                time = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(time);
        }
    };

    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int btDeleteId, BookmarkData info, int position) {
            showOverlay(mOverlayTimeout);
            deleteBookmark(position, info);
            // The bookmark popup is dismissed once the last bookmark is deleted.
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
            // The toggle follows the player's playWhenReady rather than mPlaying, and mPlaying is
            // then set to match.
            if (player.getPlayWhenReady()) {
                mPlaying = false;
                player.setPlayWhenReady(false);
                // The icon change is posted to run after this click handler returns.
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            Drawable d = mPlayPause.getDrawable();
                            ((Animatable) d).start();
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
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            Drawable d = mPlayPause.getDrawable();
                            ((Animatable) d).start();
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
            // mLocked is flipped before lockScreen or unlockScreen runs, so those methods see the
            // new state.
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };

    /** Zoom Reset Button Listener */
    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // This only acts when the view is scaled. Otherwise the click just refreshes the
            // overlay.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };

    /** Player Error Notice Listener */
    private final View.OnClickListener mPlayerErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = ConfigurationManager.getErrorNoticeUrl(getApplicationContext())
                    + "?opencrscode=" + data.playId + "&CrsCode=" + data.courseId + "&CrsSecNo="
                    + data.lectureId + "&userid=" + data.userId + "&page=sampleVendor&plyType=모바일앱";
            try {
                // The URL is parsed as an intent URI. Adding CATEGORY_BROWSABLE and clearing the
                // component and selector limit the result to activities that accept browsable
                // intents, not one named inside the URI.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    };

    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // canDrawOverlays exists from M on. Below M no overlay check is made and the popup
            // starts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    // This activity is finished first, then the shared static data is filled for
                    // PopupPlayerService.
                    finishActivity();

                    if (data == null) {
                        data = new ZonePlayerData();
                    }
                    data.mrl = mCurrentSourceURL;

                    // The position is converted from milliseconds to whole seconds by integer
                    // division. For example, 125400 becomes "125".
                    data.playCurTime = Integer.toString((int) mCurrentPosition / 1000);
                    data.studyTime = Long.toString(mStudyTime);
                    // mMaxTime is in milliseconds and progressTime is sent in seconds. For
                    // example, 600000 becomes "600".
                    data.progressTime = Long.toString(mMaxTime / 1000L);
                    data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

                    // Without a player, the video size fields keep whatever the static data held
                    // before.
                    if (player != null) {
                        data.videoWidth = player.getVideoFormat().width;
                        data.videoHeight = player.getVideoFormat().height;
                    }

                    PopupPlayerService s = new PopupPlayerService();
                    s.startService(getApplicationContext(), data);
                } else {
                    dialogOverlayPermission();
                }
            } else {
                finishActivity();

                if (data == null) {
                    data = new ZonePlayerData();
                }
                data.mrl = mCurrentSourceURL;

                data.playCurTime = Integer.toString((int) mCurrentPosition / 1000);
                data.studyTime = Long.toString(mStudyTime);
                data.progressTime = Long.toString(mMaxTime / 1000L);
                data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

                if (player != null) {
                    data.videoWidth = player.getVideoFormat().width;
                    data.videoHeight = player.getVideoFormat().height;
                }

                PopupPlayerService s = new PopupPlayerService();
                s.startService(getApplicationContext(), data);
            }
        }
    };
    private final View.OnClickListener mMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MoreBottomSheet
                    .getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener)
                    .show(getSupportFragmentManager(), "MoreBottomSheet");
        }
    };
    private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {
        @Override
        public void onBottomSheetListen(int type, int selectId) {
        }
    };
    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // The scale is reset before the next size mode is applied.
            initSurfaceScale();
            // This cycles 0, 1, ... 6, then back to 0. Each index maps to the info string shown
            // below.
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
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };
    private final View.OnClickListener mRateControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(mOverlayTimeout);
            // The sender is matched by view identity. Any other view does nothing.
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
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String action = intent.getAction();
            if (action.equalsIgnoreCase("android.intent.action.BATTERY_CHANGED")) {
                // A missing level extra reads as 0 and shows red. 50 and up is green, 30 to 49 is
                // yellow, and below 30 is red. For example, 45 shows "45%" in yellow.
                int level = intent.getIntExtra("level", 0);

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
