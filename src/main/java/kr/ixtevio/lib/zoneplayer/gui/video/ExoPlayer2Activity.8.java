package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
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

public class ExoPlayer2Activity extends AppCompatActivity
                                                            implements BaseDialogListener
                                                            , AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private Handler mAsyncTaskHandler;
    boolean isIntroImage;

    private SubtitlesLangAdapter mSubtitlesAdapter;

    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    ImageView ivImage;

    /* Here we store the subtitles */
    private SubtitlesFileManager mSubtitlesFileMgr;
    private boolean mExistSubtitles;

    /* Use for Seek */
    private int mSeekTime;

    //UI
    private StrokeTextView mTime, mTitle, mSubtitlesView;
    private TextView  mRate;
    private ImageView mPlayPause;

    //Toast
    private Toast       mToast;

    //Time
    private long        mStudyTime, mMaxTime;
    private float       mBaseTime;
    private static int  mStudyTimePeriod;

    //Config
    private boolean     mUseMaxTime;

    private boolean     mReturnToPopup, mPaused;
    private MultiSmiTrack mSmiTrack;
    private PlayerMediaTimeProvider mMediaTimeProvider;
    private String mCurrentSourceURL;

    //Contents Info
    private static ZonePlayerData data;

    private float mCurrentPlayRate;

    private void fastForward() {
        int position = (int) (player.getCurrentPosition() + mSeekTime * 1000);
        if(mUseMaxTime) {
            if(position > mMaxTime)  {
                seekTo((int)mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            }
            else{
                seekTo(position);
                setOverlayProgress();
                mTime.setText(Lib.millisToString((long) position));
            }
        }
        else {
            seekTo(position);
            setOverlayProgress();
            mTime.setText( Lib.millisToString( (long) position ) );
        }

    }

    private void updateStore() {
        finishActivity();
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void setMaxTime(String progressTime) {
        mUseMaxTime = true;
        try {
            mMaxTime = Long.parseLong(progressTime) * 1000;
        } catch(NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    private void toast(String msg) {
        if(mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }


    private void setPlayReady(String tmp) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "zoneplayer"), bandwidthMeter);
        mediaSource =
                new ExtractorMediaSource.Factory(dataSourceFactory).
                        createMediaSource(Uri.parse(tmp));
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    private void setPlayReady(String tmp, long pauseProgress) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "zoneplayer"), bandwidthMeter);
        mediaSource =
                new ExtractorMediaSource.Factory(dataSourceFactory).
                        createMediaSource(Uri.parse(tmp));
        if (player == null) {
            return;
        }
        player.prepare(mediaSource);
        //ui set
        mRate.setText(Lib.formatRateString(mCurrentPlayRate));

        if (mCurrentPlayRate != 1.0f) {
            try {
                setPlaybackParams(mCurrentPlayRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (pauseProgress > 0) {
            player.seekTo(pauseProgress);
            if (!mPaused) {
                player.setPlayWhenReady(true);
            } else {
                stopLoadingAnimation();
                if (Build.VERSION.SDK_INT >= 23) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    Drawable drawable = mPlayPause.getDrawable();
                    ((Animatable)drawable).start();
                } else {
                    mPlayPause.setImageResource(R.drawable.vector_play);
                }
            }
        } else {
            player.setPlayWhenReady(true);
        }
        mPaused = false;
    }


    public String parseEncodedURL(String url) {
        String parsedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~\'%");
        return parsedUrl;
    }

    public void showOverlayPermissionWindow() {
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 9999);
    }

    private class InitializeAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mPaused) {
                startLoadingAnimation();
            }

            mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext());
            String rateTime = Lib.formatRateString(mCurrentPlayRate);
            mCurrentPlayRate = Float.parseFloat(rateTime);

            mCurrentSourceURL = null;
            mStudyTimePeriod = ConfigurationManager.getStudyTimePeriod(getApplicationContext());
        }

        @Override
        protected String doInBackground(String...params) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            /* Intent Action Check */
            if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.VIEW")) {
                if (mPaused) {
                    ;
                } else {
                    data = initData();
                    if (data == null) {
                    } else {
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if(StringUtil.isNotBlank(data.playTitle)){
                                    mTitle.setText(data.playTitle);
                                }
                                    if (StringUtil.isNotBlank(data.prerollUrl)) {
                                        ivImage.setVisibility(View.VISIBLE);
                                        isIntroImage = true;
                                        Picasso.with(getApplicationContext())
                                                .load(data.prerollUrl)
                                                .into(ivImage);
                                    }

                            }
                        });


                        mCurrentSourceURL = parseEncodedURL(data.mrl);
                        if(data.studyTime != null && StringUtil.isNotBlank(data.studyTime)) {
                            try {
                                mStudyTime = Long.parseLong(data.studyTime);
                            } catch(NumberFormatException e) {
                                mStudyTime = 0;
                            }
                        }
                        else {
                            mStudyTime = 0;
                        }

                        if(data.progressTime != null && StringUtil.isNotBlank(data.progressTime)) {
                            setMaxTime(data.progressTime);
                        }
                        else {
                            notUseMaxTime();
                        }

                        setSubtitlesBundles();
                    }
                }


            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup") && data != null) {
                mReturnToPopup = true;
                if(StringUtil.isNotBlank(data.playTitle)) {
                    mAsyncTaskHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            mTitle.setText(data.playTitle);
                        }
                    });
                }

                mCurrentSourceURL = data.mrl;

                if(StringUtil.isNotBlank(data.studyTime)) {
                    try {
                        mStudyTime = Long.parseLong(data.studyTime);
                    } catch(NumberFormatException e) {
                        mStudyTime = 0;
                    }
                }
                else {
                    mStudyTime = 0;
                }

                if(StringUtil.isNotBlank(data.progressTime)) {
                    setMaxTime(data.progressTime);
                }
                else {
                    notUseMaxTime();
                }

                setSubtitlesBundles();
            }


            if (data != null) {
                if (StringUtil.isNotBlank(data.prerollTime)) {
                    try {
                        long time = Integer.parseInt(data.prerollTime) * 1000;
                        try {
                            Thread.sleep(time);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.VIEW")) {
                if (mPaused) {
                    if (data != null) {
                        mCurrentSourceURL = data.mrl;
                        preparePlayBack(mCurrentSourceURL, ConfigurationManager.getPauseProgress(IMGApplication.context));
                    }
                } else {
                    if (data != null && StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
                        long curPlayTime = 0;
                        try {

                            curPlayTime = Long.parseLong(data.playCurTime);
                        } catch (NumberFormatException e) {
                            curPlayTime = 0;
                        }
                        String temp = Lib.millisToString(curPlayTime * 1000);
                        dialogPlayContinue(temp);
                    } else {
                        preparePlayBack(mCurrentSourceURL, 0);
                    }

                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup") && data != null) {
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            }
        }
    }

    private String getFormatDouble(double value) {
        value = Math.ceil(value * 10) / 10;
        String tmp = String.format(Locale.US, "%.1f", value);
        return tmp;
    }

    private String getBaseTime() {
        return getFormatDouble(mBaseTime / 60);
    }

    private String getRateTime() {
        return getFormatDouble(((mCurrentPlayRate * mBaseTime) / 60));
    }

    public void setSubtitlesBundles() {
        if(data == null) {
            return;
        }
        File subFile = null;
        if(StringUtil.equals(data.isLocalPlay, "1")) {
            if(StringUtil.isNotBlank(data.subtitlesPath)) {
                subFile = new File(data.subtitlesPath);
                if(subFile.exists() && subFile.length() > 0) {
                    ConfigurationManager.setSubTitlesFile(getApplicationContext(), subFile.getAbsolutePath());
                }
            }
        }
        else {
            if(StringUtil.isNotBlank(data.subtitlesUrl)) {
                subFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), data.subtitlesUrl);
                if(mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesUrl, subFile) == 0) {
                    ConfigurationManager.setSubTitlesFile(getApplicationContext(), subFile.getAbsolutePath());
                }
            }
        }



        if(mSmiTrack != null && subFile != null) {
            mSmiTrack.setTimeProvider(mMediaTimeProvider, mCurrentSourceURL, subFile.getAbsolutePath(), data.subtitlesCharset);
        }
    }

    private class PlayerMediaTimeProvider implements MediaTimeProvider {
        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic)
                throws IllegalStateException {
            return 0;
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String path, String charset, String subtitlesUri) {
            if (StringUtil.isNotBlank(charset))
                listener.initialize(path, charset, subtitlesUri);
            else
                listener.initialize(path, subtitlesUri);
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> data) {
            if (listener != null) {
                listener.initialize(data);
            }
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public void onPrepared(int id) {
            if(id == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int id, final ArrayList<SubtitlesData> parsedData) {
            if(id == 0) {
                mExistSubtitles = true;
                mAsyncTaskHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        ArrayList<String> titleList = new ArrayList<>();
                        for(int i = 0;i<parsedData.size();i++) {
                            titleList.add(parsedData.get(i).subtitlesTitle);
                        }
                        mSubtitlesAdapter.setSubtitlesList(titleList);
                    }
                });
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData data) {
            mSubtitlesView.setText(Html.fromHtml(data.getText()));
        }
    }


    public void onRotate(View view) {
        int rotation = ConfigurationManager.getRotation(getApplicationContext());
        int tmp;
        if(rotation == 0 || rotation == 2) {
            tmp = 1;
        } else {
            tmp = 2;
        }
        ConfigurationManager.setRotation(getApplicationContext(), tmp);
        setRotation(tmp);
    }

    private void setPlaybackParams(float rate) {

        try {
            PlaybackParameters params = new PlaybackParameters(rate);
            player.setPlaybackParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String getMediaInfo() {
        return String.valueOf(player.getVideoFormat().width) + " x " + player.getVideoFormat().height;
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext())
                + " "
                + Lib.getAppVersionName(getApplicationContext())
                + " ";
    }

    private void sendStudyTime(String courseId, String lectureId, String baseTime, String rateTime, String seekToTime, String studyTime, String bookmarkListString, boolean bookmarkSave) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("courseID", courseId);
            jsonObj.put("lectureID", lectureId);
            jsonObj.put("baseTime", baseTime);
            jsonObj.put("rateTime", rateTime);
            jsonObj.put("playCurTime", seekToTime);
            jsonObj.put("progressTime", studyTime);
            jsonObj.put("bookmarkListString", bookmarkListString);
            jsonObj.put("isPlaying", bookmarkSave);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent seek = new Intent("com.galleza.StudyProgressReceiver");
        seek.putExtra("data", jsonObj.toString());
        sendBroadcast(seek);
    }


    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();
                if(StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                        || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    if(intent.getBooleanExtra("state", false)) {
                        if (player != null && player.getPlayWhenReady()) {
                            pausePlay();
                        }
                        dialogMiracastDetect();
                    }
                }
            }

        }
    }



}
