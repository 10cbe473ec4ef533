package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.BaseSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener,
        BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    private SimpleExoPlayer player;
    private MultiSmiTrack mSmiTrack;

    private boolean mBuffering;
    private boolean mPaused;
    private boolean mPlayCompleteDialog;
    private boolean mRepeatMode;
    private boolean mFinished;
    private boolean mPlaying;
    private boolean mUseMaxTime;
    private boolean mNetworkChangeAlert;
    private boolean isViewCaptureAlert;
    private boolean isViewMiracastAlert;
    private float mBaseTime;
    private long mStudyTime;
    private long mMaxTime;
    private int mOverlayTimeout;
    private View mPlayerError;
    private StrokeTextView mTitle;
    private ImageView mPlayPause;
    private BaseSeekBar mSeekBar;
    /**
     * Static, so the parsed play data outlives a single instance and the static handler class can
     * read it directly.
     */
    private static ZonePlayerData data = null;
    private static int mStudyTimePeriod;

    private static boolean PRESSED_SPACE_BAR = false;

    boolean isIntroImage;
    ImageView ivImage;
    private Animation mFadeOut;

    /**
     * Holds the activity weakly, so a message delivered after the activity is gone is dropped by
     * the null check below instead of keeping the activity alive.
     */
    private static class MediaPlayerHandler extends WeakHandler<ExoPlayer2Activity> {
        MediaPlayerHandler(ExoPlayer2Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ExoPlayer2Activity mActivity = getOwner();

            if (mActivity == null)
                return;


            switch (msg.what) {
                case 13: {
                    if(mActivity.player != null) {

                        mActivity.mSmiTrack.onTimedEvent(0, mActivity.player.getCurrentPosition());
                    }
                    // Re-arms itself every 500 ms even while player is null, so the subtitle tick
                    // keeps running until message 13 is removed from the handler.
                    mActivity.mMediaPlayerHandler.sendEmptyMessageDelayed(13, 500);
                    break;
                }
                case 1:
                    mActivity.hideOverlay();
                    break;
                case 2:
                    int pos = mActivity.setOverlayProgress();
                    if(mActivity.canShowProgress()) {
                        msg = obtainMessage(2);
                        // Aligns the next refresh to the next whole second of playback: at pos
                        // 3250 ms the delay is 1000 - 250 = 750 ms. The loop stops once
                        // canShowProgress() is false.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case 3:
                    mActivity.changeSurfaceSize();

                    break;
                case 4:
                    mActivity.fadeOutInfo();
                    break;
                case 5:
                    // While the Miracast alert is up, this message starts nothing: no playback, no
                    // timers, no overlay.
                    if(mActivity.isViewMiracastAlert)
                        return;
                    if(null != mActivity.ivImage && mActivity.isIntroImage){
                        mActivity.isIntroImage = false;
                        mActivity.ivImage.startAnimation(mActivity.mFadeOut);

                        mActivity.ivImage.setVisibility(View.GONE);
                    }

                    mActivity.changeAudioFocus(true);
                    mActivity.startPlayBack();
                    mActivity.stopLoadingAnimation();

                    mActivity.showOverlay(mActivity.mOverlayTimeout);

                    MediaButtonIntentReceiver.setHeadsetEventListener(mActivity);
                    if (data != null) {
                        // The seek bar max and bookmark/index lists (message 11) are set 1 s after
                        // playback starts, once the player can report a duration.
                        if (null != data.arrayListBookmark)
                            mActivity.mMediaPlayerHandler.sendMessageDelayed(mActivity.mMediaPlayerHandler.obtainMessage(11), 1000);
                        mActivity.startStudyTimer();
                        mActivity.startRateTimeTimer();
                        mActivity.startRateStudyTimeTimer();
                    }

                    mActivity.scheduleSubtitleListener();
                    mActivity.startDetectCaptureTimer();

                    if (data != null) {
                        if(StringUtil.isNotBlank(data.lmsReqTime) && !StringUtil.equals(data.lmsReqTime, "0")){

                            // Only a blank value or exactly "0" skips the LMS timer; any other
                            // non-numeric text parses to 0 and still starts it with 0.
                            int reqTimeMillis = 0;
                            try {
                                reqTimeMillis = Integer.parseInt(data.lmsReqTime.trim());
                            } catch (NumberFormatException e) {
                                reqTimeMillis = 0;
                            }

                            long reqTime = reqTimeMillis;
                            mActivity.startLMSSend(reqTime, reqTime);
                        }

                        if (data != null && StringUtil.isNotBlank(data.authReqTime)  && !StringUtil.equals(data.authReqTime, "0")) {
                            // Same rule as lmsReqTime: unparseable text still calls startAuth,
                            // with 0 as the last argument.
                            int sValue = 0;
                            try {
                                sValue = Integer.parseInt(data.authReqTime.trim());
                            } catch (NumberFormatException e) {
                                sValue = 0;
                            }
                            mActivity.startAuth(data.authUrl,
                                    data.siteId, data.userId, data.playId,
                                    Lib.getAndroidID(mActivity.getApplicationContext()),
                                    data.mrl,
                                    0,
                                    sValue);
                        }

                        if(StringUtil.isNotBlank(data.drmAuthTime)) {
                            int sValue = 0;
                            try {
                                sValue = Integer.parseInt(data.drmAuthTime.trim());
                            } catch (NumberFormatException e) {
                                sValue = 0;
                            }
                            // drmAuthTime is not compared with "0", so any non-blank value starts
                            // the DRM timer, with 0 when it does not parse.
                            mActivity.startDRMSend(10, (long) sValue);
                        }
                    }

                    break;
                case 7: {
                    if(null != mActivity.ivImage && mActivity.isIntroImage){
                        mActivity.isIntroImage = false;
                        mActivity.ivImage.startAnimation(mActivity.mFadeOut);
                        mActivity.ivImage.setVisibility(View.GONE);
                    }
                    if (mActivity.player != null) {

                        // The player is released and nulled before the error dialog, so every
                        // later player != null check in this class skips it.
                        mActivity.player.setPlayWhenReady(false);
                        mActivity.player.release();
                        mActivity.player = null;
                    }

                    // 영상이 재생중에 네트워크 단절 시.
                    // 단절 후 해당 오류메세지 출력
                    mActivity.dialogError(100, "네트워크 환경이 원활하지 않습니다. 네크워크 연결 상태를 확인해주세요.");
                    break;
                }
                case 8: {
                    // 버퍼링 표시또 시작
                    if (ConfigurationManager.getIsSeekLoading(mActivity.getApplicationContext())) {
                        mActivity.startLoadingAnimation();
                    }
                    break;
                }
                case 9: {
                    // 버퍼링 완료 후의 mMediaPlayerHandler
                    mActivity.mBuffering = false;

                    mActivity.stopLoadingAnimation();

                    break;
                }
                case 10:
                    if (mActivity.mRepeatMode) {
                        mActivity.monitorRepeatEnd();
                        sendMessageDelayed(obtainMessage(10), 1000);
                    }
                    break;
                case 11:
                    if (mActivity.player != null) {
                        int mediaDuration = (int) mActivity.player.getDuration();
                        mActivity.mSeekBar.setMax(mediaDuration);
                    }

                    if (mActivity != null && data != null) {
                        mActivity.initList(data.arrayListBookmark, data.arrayListIndex);
                    }
                    break;
                case 12:
                    // 비디오 재생이 끝났을 때의 mMediaPlayerHandler
                    mActivity.changeAudioFocus(false);
                    mActivity.mPlaying = false;

                    // From API 23 the play/pause drawable is driven as an Animatable; older
                    // versions swap in the static play icon instead.
                    if (Build.VERSION.SDK_INT >= 23) {
                        ((Animatable) mActivity.mPlayPause.getDrawable()).start();
                    } else {
                        mActivity.mPlayPause.setImageResource(R.drawable.vector_play);
                    }

                    mActivity.dialogEndReached();
                    break;
                case 15:
                    // The flag is static, so clearing it affects every instance.
                    PRESSED_SPACE_BAR = false;
                    break;
                default:
                    break;
            }

        }
    }

    private final Handler mMediaPlayerHandler;
    private Handler mAsyncTaskHandler;

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            // Returning null supplies no custom error message for any ExoPlaybackException.
            return null;
        }
    }

    /**
     * Runs on a timer thread; pausing and the dialog are posted to mAsyncTaskHandler. Once the
     * capture alert is showing, the task cancels its own timer.
     */
    private class DetectCaptureTask extends TimerTask {
        private final String[] detectProcess = {
                "com.rsupport", // 원격조종
                "com.ahranta.android.scrd.m", // 리모트뷰
                "com.samsung.smartviewad", // Smart View AD
                "com.samsung.smartview" // Smart View 
        };

        @Override
        public void run() {
            // 캡쳐에 의해 팝업이 떴을 경우에는 프로세스를 실행중이라도 타이머 종료하고 끝낸다.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            // There is no break, so every matching package posts its own pause and dialog in the
            // same run.
            for (final String detectProcess : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), detectProcess)) {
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

    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            
            String action = intent.getAction();
            // A missing state extra reads as 0, so only a HEADSET_PLUG broadcast carrying a
            // nonzero state resumes playback.
            int state = intent.getIntExtra("state", 0);
            
            if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
                
                // Becoming noisy only pauses a player that is currently set to play; nothing here
                // resumes it later.
                if (player != null && player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                }
                
            } else if (action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
                 if (state != 0) {

                    if (player != null && !player.getPlayWhenReady()) {
                        player.setPlayWhenReady(true);
                    }
                }
            }
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity changes that arrive while the activity is paused are ignored entirely.
            if (intent == null || mPaused)
                return;
            
            String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo active = null;

                if (cm != null)
                    active = cm.getActiveNetworkInfo();

                RelativeLayout.LayoutParams layoutParams = null;

                if (active == null) {
                    mPlayerError.setVisibility(View.GONE);
                    
                    layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
                    // addRule with the same verb replaces the previous anchor, so the title sits
                    // left of whichever of player_popup or player_error is visible.
                    layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
                    mTitle.setLayoutParams(layoutParams);
                  
                    return;
                }

                boolean isNetworkAvailable = Lib.isNetworkAvailable(getApplicationContext());
                if (isNetworkAvailable) {
                    mPlayerError.setVisibility(View.VISIBLE);
                    
                    layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_error);
                    mTitle.setLayoutParams(layoutParams);
                } else {
                    mPlayerError.setVisibility(View.GONE);
                    
                    layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.player_popup);
                    mTitle.setLayoutParams(layoutParams);
                }

                // wifi인지체크 -> wifi가 아닐때 dialog alert를 보여줌
                if (active.getTypeName() != null && !active.getTypeName().equals("WIFI")) {
                    // While the change alert is up, repeated broadcasts return here so the dialog
                    // is not stacked.
                    if (mNetworkChangeAlert) {
                        // 이미 알람창이 떠 있을경우.
                        // 콜이 추가적으로 들어와서 화면에 팝업창이 중복으로 보일 수 있음
                        return;
                    }
           
                    pausePlay();
                    // 망 상태가 변경되었기 때문에 현재 position을 get함
                    long curPos = player.getCurrentPosition();

                    // 현재 position정보를 설정에 저장함
                    ConfigurationManager.setPauseProgress(getApplicationContext(), curPos);
                    startLoadingAnimation();
                    dialogNetworkChangeAlert();
                }
            }
        }
    }

    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            // mStudyTime counts timer ticks, not milliseconds, and only advances while playing and
            // not paused or finished.
            if (mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }

            // 최대 재생 위치를 갱신한다.
            if (mUseMaxTime && !mFinished && !mPaused) {
                // mMaxTime is kept in milliseconds and only grows. The seek bar is updated through
                // the handler because this runs on the timer thread.
                final int current = (int)player.getCurrentPosition();
                if (current > mMaxTime) {
                    mMaxTime = current;

                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSeekBar.renewMaxTimeCur(current);
                        }
                    });
                }
            }
        }
    }

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                // Adds 0.2 per tick while playing; at 25 ticks between broadcasts it reaches about
                // 5.0 before being reset.
                mBaseTime += 0.2;
            }
        }
    }

    private class RateStudyTimerTask extends TimerTask {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            // A mStudyTimePeriod of 9 or less disables the study-history broadcast altogether.
            if (mStudyTimePeriod <= 9) {
                return;
            }
            // progress-time is sent as an empty string until a maximum position exists, otherwise
            // as milliseconds. current-position below is in seconds.
            String nullTime = "";
            if (mMaxTime > 0) {
                nullTime = Long.toString(mMaxTime);
            }
            JSONObject json = new JSONObject();
            boolean isPlaying = player.getPlayWhenReady();
            try {
                json.put("course-id", data.courseID);
                json.put("lecture-id", data.lectureID);
                json.put("base-time",  getBaseTime());
                json.put("rate-time",  getRateTime());
                json.put("current-position", (player.getCurrentPosition() / 1000));
                json.put("progress-time", nullTime);
                json.put("bookmark-list", makeBookmarkList());
                json.put("is-playing", isPlaying);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent("action_study_history");
            intent.putExtra("key_study_history", json.toString());
            sendBroadcast(intent);
            // Reset after each broadcast, so every broadcast covers only the time since the
            // previous one.
            mBaseTime = 0;
        }
    }

    private class DRMTimerTask extends TimerTask {

        @Override
        public void run() {
            // DRM checks stop once playback is finished or the completion dialog is up.
            if(null == data || mPlayCompleteDialog || mFinished) return;

            // URL 셋팅
            String url = makeDRMURL(data);
            // 네트워크 사용하여 web 들어가서 받아오기
            NetworkManager mNetworkManager = new NetworkManager(getApplicationContext());
            String sReturn = "";

            sReturn = mNetworkManager.httpGet(url);

            // A blank response is ignored. A body that is not JSON goes to the plain-text parser
            // instead of the JSON one.
            if(StringUtil.isNotBlank(sReturn)) {
                JSONObject objResult = null;
                try {
                    objResult = new JSONObject(sReturn);
                } catch (JSONException jsonE) {
                    // json 파싱 에러
                    parseDRMPlainResponse(sReturn);
                    return;
                }
                parseDRMResponse(objResult);
            }
        }
    }

    class LMSTimerTask2 extends TimerTask {

        @Override
        public void run() {
            if (player == null) {
                return;
            }

            if(mPaused || mFinished){
                return;
            }

            final long duration = player.getDuration();
            long currentPosition = player.getCurrentPosition();
            boolean isPlaying = player.getPlayWhenReady();

            if(null == data || mPlayCompleteDialog) {
                return;
            }

            // Positions are stored in seconds (ms / 1000); mStudyTime is passed as its raw tick
            // count.
            saveLMSInfoToLocalDB(currentPosition/1000, mStudyTime, mMaxTime/1000);

            // LMS 킵얼라이브 요청 전송 변수 저장
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("mode", "play");
                params.put("SiteID", data.siteId);
                params.put("UserID", data.userId);
                params.put("PID", data.playId);
                params.put("PlayCurTime", String.valueOf(currentPosition / 1000));
                params.put("ProgressTime", String.valueOf(mMaxTime / 1000));
                params.put("StudyTime", String.valueOf(mStudyTime));
                params.put("BookmarkList", makeBookmarkList());
                if(StringUtil.isNotBlank(data.extInfo)) {
                    // Only extInfo is URL-encoded here; the other parameter values are passed as
                    // they are.
                    String extInfo = URLEncoder.encode(data.extInfo, "UTF-8");
                    params.put("extinfo", extInfo);
                }
                params.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            int lmsTime = 0;// data.lmsReqTime
            try{
                // Unlike the handler, this parse does no trim, so padded or non-numeric text gives
                // 0 and takes the single-request path.
                lmsTime = Integer.parseInt(data.lmsReqTime);
            } catch (NumberFormatException nfex) {
                nfex.printStackTrace();
            }

            // Above 30, up to 5 attempts are made. Any body containing "1" anywhere (for example
            // "10") ends the loop. Another body waits 1 s before retrying, while a null response
            // retries at once.
            if(lmsTime > 30) {
                for(int i=0; i<5; i++) {
                    // 30초보다 큰 lmsReqTime값 동영상에 대해서는 retry 시키도록 한다.
                    // lms 서버 전송
                    SimpleHttpResponse httpResponse = HttpUtil.getInstance().get(data.lmsUrl, null, params);
                    if(null != httpResponse && null != httpResponse.getHttpResponseBody()) {
                        String body = new String(httpResponse.getHttpResponseBody());
                        if(StringUtil.contains(body, "1")) {
                            break;
                        } else {
                            try {
                                Thread.sleep(1*1000);//post fail, sleep 1 second
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            continue;
                        }
                    }
                }
            } else {
                // lms 서버 전송
                HttpUtil.getInstance().get(data.lmsUrl, null, params);
            }
        }
    }
}
