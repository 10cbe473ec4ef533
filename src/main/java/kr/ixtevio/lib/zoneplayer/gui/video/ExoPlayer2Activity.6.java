package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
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
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    private static ZonePlayerData data;

    private MediaRouter.SimpleCallback mMediaRouterCallback;

    private FrameLayout mSurfaceFrame;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mCurrentSize = 0;
    private double resizeWidth;
    private double resizeHeight;
    private float resizeScale;
    private float mCurrentPlayRate;
    private float mCurrentRateMax;
    private boolean mIsFirstBrightnessGesture;
    private float mTouchY, mTouchX;
    private MediaRouter mMediaRouter;
    private int restoreVolume;
    private boolean mUseMaxTime;

    private NetworkStateReceiver netStateReceiver;
    private HDMIPluggedReceiver hdmiReceiver;
    private BroadcastReceiver mRequestPlayerReceiver;

    private TextView mRate;
    private Handler mAsyncTaskHandler;
    private AudioManager mAudioManager;

    private ProgressBar mLoading;
    private SimpleExoPlayer player;

    private Timer timerDetectCapture;

    private ContentsDatabase2 cb;

    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                if (intent.getBooleanExtra("state", false)) {
                    if (player != null && player.getPlayWhenReady()) {
                        pausePlay();
                    }
                    dialogMiracastDetect();
                }
            }
        }
    }

    private class DetectCaptureTask extends TimerTask  {
        private final String[] detectProcess = {
                "com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"
        };

        @Override
        public void run() {
            // 화면이 지속적으로 녹화될 수 있으므로
            // 화면녹화 감지 시, 알림 후 더 이상 감지하지 않음.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            for (String process : detectProcess) {
                if(Lib.isRunningProcess(getApplicationContext(), process)) {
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

    private void doPanTouch(MotionEvent event) {
        float offsetX = event.getRawX() - mTouchX;
        float offsetY = event.getRawY() - mTouchY;

        // obtain the surface view
        SurfaceView surface = (SurfaceView)mSurfaceView;
        SurfaceHolder holder = surface.getHolder();

        holder.setFixedSize(mVideoWidth, mVideoHeight);
        surface.setX(offsetX);
        surface.setY(offsetY);
        surface.invalidate();
    }

    private void initBrightnessTouch() {
        float brightnessTemp = 0.01f;

        try {
             brightnessTemp = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
        } catch (Settings.SettingNotFoundException e) {
             e.printStackTrace();
        }

        // 초기셋팅이 되어있어야 Touch 이동 시 값의 차이를 정확히 구할 수 있다.
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        lpa.screenBrightness = brightnessTemp;
        getWindow().setAttributes(lpa);

        mIsFirstBrightnessGesture = false;
    }

    /**
     * Call this to make sure the video is displayed at its correct aspect ratio.
     */
    private void changeSurfaceSize() {
        // get screen size
        int dw = getWindow().getDecorView().getWidth();
        int dh = getWindow().getDecorView().getHeight();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        double width = (double)dw;
        double height = (double)dh;

        if (((dw > dh) && isPortrait) || dw < dh && !isPortrait) {
            width = dh;
            height = dw;
        }

        // sanity check
        if (width * height == 0 || mVideoWidth * mVideoHeight == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar, vr;
        ar = (double)mVideoWidth / (double)mVideoHeight;
        vr = (double)width / (double)height;

        switch (mCurrentSize) {
            case 0:
                // best fit
                if (vr < ar) height = width / ar;
                else width = height * ar;
                break;

            case 1:
                // fit horizontally
                height = width / ar;
                break;

            case 2:
                // fit vertically
                width = height * ar;
                break;

            case 4:
                // 16:9 size
                ar = 16.0 / 9.0;
                if (vr < ar)
                    height = width / ar;
                else
                    width = height * ar;
                break;

            case 5:
                // 4:3 size
                ar = 4.0 / 3.0;
                if (vr < ar) height = width / ar;
                else width = height * ar;
                break;

            case 6:
                // original size
                height = mVideoHeight;
                width = mVideoWidth;
                break;

            default:
                // fill the screen
                break;
        }

        SurfaceView surface = mSurfaceView;
        SurfaceHolder holder = mSurfaceHolder;

        FrameLayout layout = mSurfaceFrame;

        resizeWidth = width;
        resizeHeight = height ;

        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // force surface buffer size
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = (int)Math.ceil(width);
        lp.height = (int)Math.ceil(height);
        surface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = layout.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(lp);

        surface.invalidate();
        layout.invalidate();
    }

    /**
     * Applies the current scale to the resized surface.
     */
    private void changeSurfaceScale() {
        double width = resizeWidth;
        double height = resizeHeight;

        double scale = resizeScale;
        double panoNavWidth = (double) width * scale;
        double panoNavHeight = (double) height * scale;

        SurfaceView surface = mSurfaceView;
        SurfaceHolder holder = surface.getHolder();
        FrameLayout layout = mSurfaceFrame;

        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // force surface buffer size
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = (int) Math.ceil(panoNavWidth);
        lp.height = (int) Math.ceil(panoNavHeight);
        surface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = layout.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.FILL_PARENT;
        lp.height = ViewGroup.LayoutParams.FILL_PARENT;
        layout.setLayoutParams(lp);

        surface.invalidate();
        layout.invalidate();
    }

    private void startLoadingAnimation() {
        if (null != mLoading) mLoading.setVisibility(View.VISIBLE);
    }

    private void stopLoadingAnimation() {
        if (null != mLoading) mLoading.setVisibility(View.INVISIBLE);
    }

    private void setRateDelta(boolean inc) {
        if (inc) mCurrentPlayRate += 0.1f;
        else    mCurrentPlayRate -= 0.1f;

        // 소숫점 첫째자리까지로 제한
        float newRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));
        if (0.5f <= newRate && mCurrentRateMax >= newRate){
            try{
                setPlaybackParams(newRate);
                mRate.setText(String.format("%s", newRate));
            }catch(Exception e){
                e.printStackTrace();
                toast(getString(R.string.toast_speed_fail));
            }
        } else {
            if (inc) mCurrentPlayRate -= 0.1f;
            else    mCurrentPlayRate += 0.1f;
        }
    }

    private void resetRate() {
        try{
            mCurrentPlayRate = 1.0f;
            setPlaybackParams(1.0f);
            mRate.setText("1.0");
        }catch(Exception e){
            e.printStackTrace();
            toast(getString(R.string.toast_speed_fail));
        }
    }

    private void mediaRouterAddCallback(boolean isAdd) {
        if (Build.VERSION.SDK_INT >= 17) {
            if (null != mMediaRouter) {
                if (isAdd) {
                    mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
                } else {
                    mMediaRouter.removeCallback(mMediaRouterCallback);
                }
            }
        }
    }

    private void startNetworkStateReceiver() {
        if (null != netStateReceiver) return;

        if (!ConfigurationManager.getWiFiOnly(getApplicationContext())) return;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        netStateReceiver = new NetworkStateReceiver();
        registerReceiver(netStateReceiver, filter);
    }

    private void stopNetworkStateReceiver() {
        if (!ConfigurationManager.getWiFiOnly(getApplicationContext())) return;

        if (null != netStateReceiver) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    private void startHDMIReceiver() {
        if (null != hdmiReceiver) return;

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HDMI_PLUGGED");
            filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");

            hdmiReceiver = new HDMIPluggedReceiver();
            registerReceiver(hdmiReceiver, filter);
        }
    }

    private void stopHDMIReceiver() {
        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            if (null != hdmiReceiver) {
                unregisterReceiver(hdmiReceiver);
                hdmiReceiver = null;
            }
        }
    }

    private void startRequestPlayer() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent.action.kr.ixtevio.lib.zoneplayer.RequestPlayer");
        mRequestPlayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Lib.toaster(getApplicationContext(), R.string.toast_request_player_end);
                finishActivity();
            }
        };
        registerReceiver(mRequestPlayerReceiver, filter);
    }

    private void stopRequestPlayer() {
        if (null != mRequestPlayerReceiver)
            unregisterReceiver(mRequestPlayerReceiver);
    }

    private void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < 17) {
            return;
        }

        if (null != mMediaRouter && null != mMediaRouterCallback) return;

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {

            mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
            MediaRouter.RouteInfo ri = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            Display d = ri.getPresentationDisplay();
            if (d != null) {
                if ((player != null) && (player.getPlayWhenReady()))
                    player.stop(true);

                dialogMiracastDetect();
            }

            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    Display d = info.getPresentationDisplay();
                    if(d != null) {
                        if ((player != null) && (player.getPlayWhenReady()))
                            player.stop(true);

                        dialogMiracastDetect();
                    }
                }
            };
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

    private void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < 17)
            return;
        if (null != mMediaRouter && null != mMediaRouterCallback) return;

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            if(mMediaRouter != null) {
                mMediaRouter.removeCallback(null);
            }
        }
    }

    private void getHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            if (null != mAudioManager) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
            }
        }
    }

    private String makeBookmarkList() {
        StringBuilder sb = new StringBuilder();
        for (BookmarkData item : data.arrayListBookmark) {
            if (item == null) continue;
            if (StringUtil.isNotBlank(item.startTime)) {
                if (0 < sb.length()) sb.append(",");
                try {
                    sb.append(item.startTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    private String makeDRMURL(ZonePlayerData zd) {
        if (null == zd || !StringUtil.isNotBlank(zd.userId) || !StringUtil.isNotBlank(zd.drmAuthUrl))
            return null;

        String url = zd.drmAuthUrl;
        String delim = url.contains("?") ? "&" : "?";

        String param_drmAuthId = StringUtil.isNotBlank(zd.drmAuthId) ? zd.drmAuthId : "";
        String param_extinfo = "";

        try {
            param_drmAuthId = StringUtil.isNotBlank(zd.drmAuthId) ? URLEncoder.encode(zd.drmAuthId, "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            // fall-through
        }

        if (StringUtil.isNotBlank(zd.extInfo)) {
            try {
                param_extinfo = URLEncoder.encode(zd.extInfo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                param_extinfo = zd.extInfo;
            }
        }

        return zd.drmAuthUrl + delim +
                "userid" + "=" + zd.userId + "&" +
                "drmauthid" + "=" + param_drmAuthId + "&" +
                "extinfo" + "=" + param_extinfo + "&" +
                "deviceinfo" + "=" + Lib.getAndroidID(getApplicationContext()) + "&" +
                "status" + "=1&" +
                "MODE" + "=" + (StringUtil.equals(zd.isLocalPlay, "1") ? "DRM" : "STREAMING");
    }

    private void parseAuthPlainResponse(String buffer) {
        if ((buffer != null) && (buffer.trim().equals("0"))) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    toast(getResources().getString(R.string.toast_fail_auth_user));
                }
            });
            finishActivity();
        }
    }

    private void parseAuthResponse(JSONObject jobj) {
        if (jobj != null) {
            try {
                String code = jobj.has("code") ? jobj.getString("code") : "1";
                final String message = jobj.has("message") ? jobj.getString("message") : getResources().getString(R.string.toast_fail_auth_user);
                if (StringUtil.equals(code, "0")) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast(message);
                        }
                    });
                    finishActivity();
                }
            } catch (JSONException e) {
                Lib.log("auth response json fail: " + jobj.toString());
            }
        }
    }

    private void parseDRMPlainResponse(String buffer) {
        if ((buffer != null) && (buffer.trim().equals("0"))) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    private void parseDRMResponse(JSONObject jobj) {
        if (jobj != null) {
            try {
                String code = jobj.has("code") ? jobj.getString("code") : null;
                String message = jobj.has("message") ? jobj.getString("message") : null;
                if (!StringUtil.equals(code, "1")) {
                    if ((player != null) && player.getPlayWhenReady())
                        player.stop(true);

                    dialogDRMError(message);
                }
            } catch (JSONException e) {
                dialogDRMError(null);
            }
        }
    }

    private boolean parseLMSResponse(String result) {
        boolean isOk = false;
        if (!StringUtil.isNotBlank(result)) {
            return isOk;
        }
        try {
            JSONObject json = new JSONObject(result);
            String code = json.has("code") ? json.getString("code") : null;
            isOk = StringUtil.equals(code, "1");
        } catch (JSONException e) {
            return false;
        }

        return isOk;
    }

    private void saveLMSInfoToLocalDB(long ctime, long etime, long remaintime) {
        if ((data != null) && (data.isLocalPlay != null)
                && (StringUtil.equals(data.isLocalPlay, "1"))
                && StringUtil.isNotBlank(data.fileId)) {

            if (mUseMaxTime)
                cb.saveStudyProgress(data.fileId, Long.toString(ctime),
                        Long.toString(etime), Long.toString(remaintime));
            else
                cb.saveStudyProgress(data.fileId, Long.toString(ctime),
                        Long.toString(etime), null);
        }
    }

    private void startDetectCaptureTimer() {
        if (ConfigurationManager.getAllowCapture(getApplicationContext())) return;

        if (null == timerDetectCapture) {
            timerDetectCapture = new Timer();
            // 3초 간격으로 실행
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000L, 3000L);
        }
    }

}
