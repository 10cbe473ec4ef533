package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen video activity. It reads its playback data from the launching intent, shows an
 * optional preroll image, and reports study progress by broadcast.
 */
public class MediaPlayer2Activity extends AppCompatActivity
        implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    /**
     * Static, so the parsed intent data outlives this instance; the paused-resume and
     * return-from-popup paths reuse it instead of parsing the intent again.
     */
    private static ZonePlayerData data;
    private static int mStudyTimePeriod;
    ImageView ivImage;
    private float mBaseTime;
    private String mCurrentSourceURL;
    private boolean mExistSubtitles;
    /**
     * The seek limit, in milliseconds. It applies only while mUseMaxTime is true.
     */
    private long mMaxTime;
    private boolean mNetworkChangeAlert;
    private boolean mPaused;
    private View mPlayerError;
    private boolean mReturnToPopup;
    /**
     * The seek step, in seconds.
     */
    private int mSeekTime;
    private long mStudyTime;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private StrokeTextView mSubtitlesView;
    private StrokeTextView mTime;
    private StrokeTextView mTitle;
    private Toast mToast;
    private boolean mUseMaxTime;
    private MediaPlayer player;
    private float mCurrentPlayRate;
    private Handler mAsyncTaskHandler;
    private PlayerMediaTimeProvider mMediaTimeProvider;
    private MultiSmiTrack mSmiTrack;
    private SubtitlesFileManager mSubtitlesFileMgr;

    private void fastForward() {
        // mSeekTime is in seconds and positions are in milliseconds, e.g. 30000 with a seek of 10
        // gives 40000.
        int position = player.getCurrentPosition() + mSeekTime * 1000;
        if (mUseMaxTime) {
            long target = position;
            long maxTime = this.mMaxTime;
            // Seeking beyond the allowed progress is clamped to the maximum time
            if (target > maxTime) {
                seekTo((int) maxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo(target);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(target));
            }
        } else {
            long target = position;
            seekTo(target);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(target));
        }
    }

    private void updateStore() {
        finishActivity();
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        startActivity(new Intent("android.intent.action.VIEW", uri));
    }

    private void setMaxTime(String maxTime) {
        mUseMaxTime = true;
        try {
            // The limit arrives in seconds and is kept in milliseconds, e.g. "90" becomes 90000.
            mMaxTime = Long.parseLong(maxTime) * 1000L;
        } catch (NumberFormatException e) {
            // An unparseable limit keeps the limit switched on at 0, so fastForward clamps every
            // positive target to 0.
            mMaxTime = 0L;
        }
    }

    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    private void toast(String message) {
        // Cancelling the previous toast makes a new message replace it at once instead of queuing
        // behind it.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setPlayReady(String url) {
        Uri uri = Uri.parse(url);
        HashMap<String, String> headers = new HashMap<>();
        // This header is sent with every media request for this source. A null player leaves the
        // call with no effect.
        headers.put("player", "zoneplayer");
        if (player == null) {
            return;
        }
        try {
            // reset returns the player to the idle state, which setDataSource requires even when a
            // source was set before. Playback can only start once the async prepare finishes.
            player.reset();
            player.setDataSource(getApplicationContext(), uri, headers);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be set or prepared ends the activity rather than leaving an
            // empty player on screen.
            finishActivity();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            finishActivity();
        }
    }

    public String parseEncodedURL(String url) {
        // The allowed set keeps URL delimiters and '%' as they are, so existing escapes are not
        // encoded twice. Spaces and non-ASCII characters are percent-encoded, e.g. "a b.mp4"
        // becomes "a%20b.mp4".
        return Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
    }

    public void showOverlayPermissionWindow() {
        // Request code 9999 identifies the result of this settings screen when the activity gets
        // the result back.
        startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getPackageName())), 9999);
    }

    // Rounds up to one decimal place
    private String getFormatDouble(double value) {
        double rounded = Math.ceil(value * 10.0) / 10.0;
        // Locale.US keeps '.' as the decimal separator whatever the device locale. Example: 2.01
        // gives "2.1".
        return String.format(Locale.US, "%.1f", Double.valueOf(rounded));
    }

    private String getBaseTime() {
        // Example: 125 divided by 60 is 2.083, which formats as "2.1".
        return getFormatDouble(mBaseTime / 60.0F);
    }

    private String getRateTime() {
        // Scaled by the current play rate, e.g. rate 1.5 with 125 gives 3.125, which formats as
        // "3.2".
        return getFormatDouble(mCurrentPlayRate * mBaseTime / 60.0F);
    }

    public void setSubtitlesBundles() {
        if (data == null) {
            return;
        }
        File file = null;
        // Local play is marked by the string "1". A local subtitle file is registered only when it
        // exists and is non-empty.
        if (StringUtil.equals(data.isLocalPlay, "1")) {
            if (StringUtil.isNotBlank(data.subtitlesPath)) {
                file = new File(data.subtitlesPath);
                if (file.exists() && file.length() > 0L) {
                    ConfigurationManager.setSubTitlesFile(getApplicationContext(), file.getAbsolutePath());
                }
            }
        } else if (StringUtil.isNotBlank(data.subtitlesUrl)) {
            file = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), data.subtitlesUrl);
            // A result of 0 means the subtitle download into the cache file succeeded.
            if (mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesUrl, file) == 0) {
                ConfigurationManager.setSubTitlesFile(getApplicationContext(), file.getAbsolutePath());
            }
        }
        // The track receives the file path whenever a file object was built, whether or not the
        // checks above passed.
        if (mSmiTrack != null && file != null) {
            mSmiTrack.setTimeProvider(mMediaTimeProvider, mCurrentSourceURL, file.getAbsolutePath(),
                    data.subtitlesCharset);
        }
    }

    private String getMediaInfo() {
        // Reports the video's width and height, e.g. "1280 x 720".
        return String.valueOf(player.getVideoWidth() + " x " + player.getVideoHeight());
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
    }

    private void sendStudyTime(String courseId, String lectureId, String baseTime, String rateTime, String playCurTime,
                               String progressTime, String bookmarkListString, boolean isPlaying) {
        JSONObject object = new JSONObject();
        try {
            object.put("courseID", courseId);
            object.put("lectureID", lectureId);
            object.put("baseTime", baseTime);
            object.put("rateTime", rateTime);
            object.put("playCurTime", playCurTime);
            object.put("progressTime", progressTime);
            object.put("bookmarkListString", bookmarkListString);
            object.put("isPlaying", isPlaying);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("com.galleza.StudyProgressReceiver");
        // Limiting the broadcast to this package keeps the study progress from reaching other
        // apps. If a put fails, the object is still sent with the fields added so far.
        intent.setPackage(getPackageName());
        intent.putExtra("data", object.toString());
        sendBroadcast(intent);
    }

    public void onRotate(View view) {
        int rotation = ConfigurationManager.getRotation(getApplicationContext());
        int newRotation = 2;
        // Toggles the stored rotation: 0 or 2 becomes 1, and any other value becomes 2.
        if (rotation == 0 || rotation == 2) {
            newRotation = 1;
        }
        ConfigurationManager.setRotation(getApplicationContext(), newRotation);
        setRotation(newRotation);
    }

    private void setPlaybackParams(float speed) {
        // PlaybackParams requires API level 23 or higher.
        PlaybackParams playbackParams = player.getPlaybackParams();
        playbackParams.setSpeed(speed);
        player.setPlaybackParams(playbackParams);
    }

    private class InitializeAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (MediaPlayer2Activity.this.mPaused) {
                MediaPlayer2Activity.this.startLoadingAnimation();
            }
            MediaPlayer2Activity activity = MediaPlayer2Activity.this;
            activity.mCurrentPlayRate = ConfigurationManager.getPlayRate(activity.getApplicationContext());
            String rate = Lib.formatRateString(MediaPlayer2Activity.this.mCurrentPlayRate);
            // The rate goes through the display formatter and back, so the stored value has the
            // same precision as the one shown.
            MediaPlayer2Activity.this.mCurrentPlayRate = Float.parseFloat(rate);
            MediaPlayer2Activity.this.mCurrentSourceURL = null;
            MediaPlayer2Activity.mStudyTimePeriod = ConfigurationManager.getStudyTimePeriod(MediaPlayer2Activity.this.getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // This runs on a worker thread, so every view change below is posted through
                // mAsyncTaskHandler instead of touching views directly.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String action = MediaPlayer2Activity.this.getIntent().getAction();
            long playCurTime = 0L;
            if (action != null && MediaPlayer2Activity.this.getIntent().getAction().equals("android.intent.action.VIEW")) {
                if (!MediaPlayer2Activity.this.mPaused) {
                    MediaPlayer2Activity.data = MediaPlayer2Activity.this.initData();
                    if (MediaPlayer2Activity.data != null) {
                        MediaPlayer2Activity.this.mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (StringUtil.isNotBlank(MediaPlayer2Activity.data.playTitle)) {
                                    MediaPlayer2Activity.this.mTitle.setText(MediaPlayer2Activity.data.playTitle);
                                }
                                if (StringUtil.isNotBlank(MediaPlayer2Activity.data.prerollUrl)) {
                                    MediaPlayer2Activity.this.ivImage.setVisibility(View.VISIBLE);
                                    Picasso.with(MediaPlayer2Activity.this.getApplicationContext())
                                            .load(MediaPlayer2Activity.data.prerollUrl)
                                            .into(MediaPlayer2Activity.this.ivImage);
                                }
                            }
                        });
                        MediaPlayer2Activity activity = MediaPlayer2Activity.this;
                        activity.mCurrentSourceURL = activity.parseEncodedURL(MediaPlayer2Activity.data.mrl);
                        // Wait while the preroll image is shown
                        if (StringUtil.isNotBlank(MediaPlayer2Activity.data.prerollTime)) {
                            try {
                                // prerollTime is in seconds. A value that does not parse skips the
                                // wait and does not abort start-up.
                                long prerollMillis = Integer.parseInt(MediaPlayer2Activity.data.prerollTime) * 1000;
                                try {
                                    // This blocks the worker thread, not the UI, for the whole
                                    // preroll duration.
                                    Thread.sleep(prerollMillis);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (MediaPlayer2Activity.data != null && MediaPlayer2Activity.data.studyTime != null
                                && StringUtil.isNotBlank(MediaPlayer2Activity.data.studyTime)) {
                            try {
                                MediaPlayer2Activity.this.mStudyTime = Long.parseLong(MediaPlayer2Activity.data.studyTime);
                            } catch (NumberFormatException e) {
                                MediaPlayer2Activity.this.mStudyTime = 0L;
                            }
                        } else {
                            MediaPlayer2Activity.this.mStudyTime = 0L;
                        }
                        if (MediaPlayer2Activity.data != null && MediaPlayer2Activity.data.progressTime != null
                                && StringUtil.isNotBlank(MediaPlayer2Activity.data.progressTime)) {
                            MediaPlayer2Activity.this.setMaxTime(MediaPlayer2Activity.data.progressTime);
                        } else {
                            MediaPlayer2Activity.this.notUseMaxTime();
                        }
                        // If playCurTime is null, neither branch runs and no playback is prepared
                        // here. A value of "0" or blank starts from the beginning; anything else
                        // asks whether to continue.
                        if (MediaPlayer2Activity.data != null && MediaPlayer2Activity.data.playCurTime != null) {
                            if (StringUtil.isNotBlank(MediaPlayer2Activity.data.playCurTime)
                                    && !StringUtil.equals(MediaPlayer2Activity.data.playCurTime, "0")) {
                                try {
                                    // playCurTime is in seconds. If it does not parse, it stays 0
                                    // and the continue dialog still shows a zero time.
                                    playCurTime = Long.parseLong(MediaPlayer2Activity.data.playCurTime);
                                } catch (NumberFormatException e) {
                                }
                                String playCurTimeText = Lib.millisToString(playCurTime * 1000L);
                                MediaPlayer2Activity.this.dialogPlayContinue(playCurTimeText);
                            } else {
                                MediaPlayer2Activity activity1 = MediaPlayer2Activity.this;
                                activity1.preparePlayBack(activity1.mCurrentSourceURL, 0L);
                            }
                        }
                        MediaPlayer2Activity.this.setSubtitlesBundles();
                    }
                } else {
                    if (MediaPlayer2Activity.data != null) {
                        // This path uses the raw mrl, while the first-start path passes it through
                        // parseEncodedURL.
                        MediaPlayer2Activity.this.mCurrentSourceURL = MediaPlayer2Activity.data.mrl;
                        MediaPlayer2Activity activity = MediaPlayer2Activity.this;
                        activity.preparePlayBack(activity.mCurrentSourceURL,
                                ConfigurationManager.getPauseProgress(MediaPlayer2Activity.this.getApplicationContext()));
                    }
                    MediaPlayer2Activity.this.mPaused = false;
                }
            } else if (MediaPlayer2Activity.this.getIntent().getAction() != null
                    && MediaPlayer2Activity.this.getIntent().getAction().equals("action_return_from_popup")
                    && MediaPlayer2Activity.data != null) {
                // Marks this start as a return from the popup player. The saved title, limits and
                // position from the static data are reused.
                MediaPlayer2Activity.this.mReturnToPopup = true;
                if (StringUtil.isNotBlank(MediaPlayer2Activity.data.playTitle)) {
                    MediaPlayer2Activity.this.mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayer2Activity.this.mTitle.setText(MediaPlayer2Activity.data.playTitle);
                        }
                    });
                }
                MediaPlayer2Activity.this.mCurrentSourceURL = MediaPlayer2Activity.data.mrl;
                if (StringUtil.isNotBlank(MediaPlayer2Activity.data.studyTime)) {
                    try {
                        MediaPlayer2Activity.this.mStudyTime = Long.parseLong(MediaPlayer2Activity.data.studyTime);
                    } catch (NumberFormatException e) {
                        MediaPlayer2Activity.this.mStudyTime = 0L;
                    }
                } else {
                    MediaPlayer2Activity.this.mStudyTime = 0L;
                }
                if (StringUtil.isNotBlank(MediaPlayer2Activity.data.progressTime)) {
                    MediaPlayer2Activity.this.setMaxTime(MediaPlayer2Activity.data.progressTime);
                } else {
                    MediaPlayer2Activity.this.notUseMaxTime();
                }
                MediaPlayer2Activity activity = MediaPlayer2Activity.this;
                activity.preparePlayBack(activity.mCurrentSourceURL, MediaPlayer2Activity.data.playCurTime);
                MediaPlayer2Activity.this.setSubtitlesBundles();
            }
            return null;
        }
    }

    private class PlayerMediaTimeProvider implements MediaTimeProvider {
        @Override
        public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, String url, String path, String charset) {
            // A blank path means there is no downloaded file, so the listener is initialized from
            // the URL alone.
            if (StringUtil.isNotBlank(path)) {
                listener.initialize(url, path, charset);
            } else {
                listener.initialize(url, charset);
            }
        }

        @Override
        public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> list) {
            if (listener != null) {
                listener.initialize(list);
            }
        }

        @Override
        public void onPrepared(int result) {
            // A result of 0 means the subtitles were parsed, and only then are they marked as
            // present.
            if (result == 0) {
                MediaPlayer2Activity.this.mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int result, ArrayList<SubtitlesData> parsedData) {
            if (result == 0) {
                MediaPlayer2Activity.this.mExistSubtitles = true;
                // The adapter is a view-bound object, so the title list is built on the handler's
                // thread.
                MediaPlayer2Activity.this.mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> titles = new ArrayList<>();
                        for (int index = 0; index < parsedData.size(); index++) {
                            titles.add(parsedData.get(index).subtitlesTitle);
                        }
                        MediaPlayer2Activity.this.mSubtitlesAdapter.setSubtitlesList(titles);
                    }
                });
                MediaPlayer2Activity.this.scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData smiData) {
            MediaPlayer2Activity.this.mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
        }

        @Override
        public void cancelNotifications(MediaTimeProvider.OnMediaTimeListener listener) {
        }

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
            return 0L;
        }

        @Override
        public void notifyAt(long timeUs, MediaTimeProvider.OnMediaTimeListener listener) {
        }
    }

    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Accepts both the standard HDMI action and the Sony Ericsson variant. A "state"
                // of true means a display was connected.
                if ((StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                        || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT"))
                        && intent.getBooleanExtra("state", false)) {
                    if (MediaPlayer2Activity.this.player != null && MediaPlayer2Activity.this.player.isPlaying()) {
                        MediaPlayer2Activity.this.pausePlay();
                    }
                    MediaPlayer2Activity.this.dialogMiracastDetect();
                }
            }
        }
    }

    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                int state = intent.getIntExtra("state", 0);
                // Sent when audio is about to move to the speaker, e.g. on headphone unplug, so
                // playback pauses.
                if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
                    if (MediaPlayer2Activity.this.player != null && MediaPlayer2Activity.this.player.isPlaying()) {
                        MediaPlayer2Activity.this.player.pause();
                    }
                } else if (action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG") && state != 0
                        && MediaPlayer2Activity.this.player != null && !MediaPlayer2Activity.this.player.isPlaying()) {
                    MediaPlayer2Activity.this.player.start();
                }
            }
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity changes are ignored while playback is paused.
            if (intent != null && !MediaPlayer2Activity.this.mPaused) {
                String action = intent.getAction();
                if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) MediaPlayer2Activity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = null;
                    if (connectivityManager != null) {
                        info = connectivityManager.getActiveNetworkInfo();
                    }
                    // With no active network, the error view is hidden and the title is anchored
                    // left of the popup button instead.
                    if (info == null) {
                        MediaPlayer2Activity.this.mPlayerError.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) MediaPlayer2Activity.this.mTitle.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
                        MediaPlayer2Activity.this.mTitle.setLayoutParams(layoutParams);
                        return;
                    }
                    if (Lib.isNetworkAvailable(MediaPlayer2Activity.this.getApplicationContext())) {
                        MediaPlayer2Activity.this.mPlayerError.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) MediaPlayer2Activity.this.mTitle.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_error);
                        MediaPlayer2Activity.this.mTitle.setLayoutParams(layoutParams);
                    } else {
                        MediaPlayer2Activity.this.mPlayerError.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) MediaPlayer2Activity.this.mTitle.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
                        MediaPlayer2Activity.this.mTitle.setLayoutParams(layoutParams);
                    }
                    // Switching away from Wi-Fi pauses playback and asks the user once
                    if (info.getTypeName() != null && !info.getTypeName().equals("WIFI")
                            && !MediaPlayer2Activity.this.mNetworkChangeAlert) {
                        MediaPlayer2Activity.this.pausePlay();
                        ConfigurationManager.setPauseProgress(MediaPlayer2Activity.this.getApplicationContext(),
                                MediaPlayer2Activity.this.player.getCurrentPosition());
                        MediaPlayer2Activity.this.startLoadingAnimation();
                        MediaPlayer2Activity.this.dialogNetworkChangeAlert();
                    }
                }
            }
        }
    }
}
