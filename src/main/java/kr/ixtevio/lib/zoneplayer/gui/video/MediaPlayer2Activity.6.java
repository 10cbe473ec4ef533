package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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

/**
 * Video playback screen that halts playback when the picture may leave the device (HDMI, a
 * presentation display route, screen-sharing processes), checks auth and DRM responses, and saves
 * study progress.
 */
public class MediaPlayer2Activity extends AppCompatActivity
		implements BaseDialogListener,
		AuthorizationListener,
		IntentDataParserListener,
		BaseInterface,
		NetworkDefine,
		IntentDataDefine,
		MediaButtonIntentReceiver.HeadsetEventListener
{

	// data
	private static ZonePlayerData data;
	// 콘텐츠 데이터 베이스 객체
	private ContentsDatabase2 cb;
	// 오디오 매니저
	private AudioManager mAudioManager;
	// 미디어 플레이어
	private MediaPlayer player;
	// true면 학습 진도 저장 시 마지막 시간 값도 저장
	private boolean mUseMaxTime;

	// 백그라운드 작업 결과를 UI 스레드로 전달
	private Handler mAsyncTaskHandler;

	private ProgressBar mLoading; // 로딩 표시를 위한 프로그레스바
	private TextView mRate;        // 플레이어 속도

    private BroadcastReceiver mRequestPlayerReceiver;
	private MediaRouter.SimpleCallback mMediaRouterCallback;
	private HDMIPluggedReceiver hdmiReceiver;
	private NetworkStateReceiver netStateReceiver;
    private MediaRouter mMediaRouter;
    private Timer timerDetectCapture;

	private class HDMIPluggedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent != null ){
				String action = intent.getAction();
				// Only a connect event (state true) acts; unplug events are ignored. The second
				// action is a vendor-specific form of the same event.
				if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
					boolean state = intent.getBooleanExtra("state", false);
					if (state) {
						if (player != null && player.isPlaying()) {
							pausePlay();
						}
						dialogMiracastDetect();
					}
				}
			}
		}
	}

	/**
	 * Runs on the Timer thread every 3 seconds after a 3 second delay; UI work is posted to
	 * mAsyncTaskHandler.
	 */
	private class DetectCaptureTask extends TimerTask {
        // 화면 공유/원격 제어 앱 패키지
        private final String[] detectProcess = {
            "com.rsupport"
            ,"com.ahranta.android.scrd.m"
            ,"com.samsung.smartviewad"
            ,"com.samsung.smartview"
        };

		@Override
		public void run() {
			// Once the capture dialog is up the timer is cancelled; startDetectCaptureTimer has to
			// be called again to resume checks.
			if(isViewCaptureAlert){//다이얼로그가 떠있으면 타이머 끝냄
                stopDetectCaptureTimer();
                return;
            }

            for (String aDetectProcess : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), aDetectProcess)) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pausePlay();    // 화면 캡처 가능성이 여전히 존재하기 때문에 재생을 멈춘다.
                            dialogCaptureDetect();  // 화면 캡처 안내에 대한 다이얼로그를 출력한다.
                        }
                    });
                }
            }
		}
	}

	/**
	 * render surface resize
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private FrameLayout mSurfaceFrame;
	private double resizeWidth;
	private double resizeHeight;
	private float resizeScale;
	/**
	 * 0 best fit, 1 fit width, 2 fit height, 4 16:9, 5 4:3, 6 original size; others stretch to the
	 * screen.
	 */
	private int mCurrentSize = 0;
	private void changeSurfaceSize() {
		int screenWidth = getWindow().getDecorView().getWidth();
		int screenHeight = getWindow().getDecorView().getHeight();
		boolean orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// account for orientation
		if ((screenWidth > screenHeight && orientation) || (screenWidth < screenHeight && !orientation)) {
			// Width and height are swapped when they disagree with the current orientation, so in
			// portrait width is the shorter side; e.g. 1920x1080 read in portrait becomes
			// 1080x1920.
			int swap = screenWidth;
			screenWidth = screenHeight;
			screenHeight = swap;
		}
		if (screenWidth * screenHeight == 0) {
			Lib.log("Invalid surface size");
			return;
		}
		// Both zero checks also keep ar = vw / vh from dividing by zero, and keep the screen ratio
		// finite.
		if (mVideoWidth * mVideoHeight == 0) {
			Lib.log("Invalid surface size");
			return;
		}
		double dw, dh;
		double ar, vw, vh;
		vw = mVideoWidth;
		vh = mVideoHeight;
		ar = vw / vh;
		dw = (double) screenWidth;
		dh = (double) screenHeight;
		// Mode 0 is the default; 3 and any unlisted value fall to default and stretch to the full
		// screen. Best fit example: screen 1080x1920, video 1280x720, ar 1.778; 1080/1920 = 0.5625
		// < ar, so dh = 1080 / 1.778 = 607.5.
		switch (mCurrentSize) {
			case 0: // best fit
				// 가로 세로 길이 중에 긴 변 기준.
				if (dw / dh < ar) {
					dh = dw / ar;
				} else {
					dw = dh * ar;
				}
				break;
			case 1: // fit horizontal
				dh = dw / ar;
				break;
			case 2: // fit vertical
				dw = dh * ar;
				break;
			case 4: // 16:9
				ar = 16.0 / 9.0;
				// 가로 세로 길이 중에 긴 변 기준.
				if (dw / dh < ar) {
					dh = dw / ar;
				} else {
					dw = dh * ar;
				}
				break;
			case 5: // 4:3
				ar = 4.0 / 3.0;
				// 가로 세로 길이 중에 긴 변 기준.
				if (dw / dh < ar) {
					dh = dw / ar;
				} else {
					dw = dh * ar;
				}
				break;
			case 6: // original
				// Video pixel size is used as is, even when it is larger than the screen.
				dh = vh;
				dw = vw;
				break;
			default:
				// 화면 크기 그대로 사용
				break;
		}
		SurfaceView surface = mSurfaceView;
		SurfaceHolder holder = mSurfaceHolder;
		FrameLayout frame = mSurfaceFrame;
		// 현재 화면 사이즈를 미리 설정해 준다
		resizeWidth = dw;
		resizeHeight = dh;
		// 원본 사이즈를 홀더에 세팅
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		// 현재 화면 사이즈를 층 크기 지정 후, 레이아웃에서 프레임 레이아웃 재 배치만 해주면, 해당 사이즈 만큼으로 레이아웃이 변경됨
		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		// Rounded up so the view is never a pixel short, e.g. 607.5 becomes 608.
		lp.width = (int) Math.ceil(dw);
		lp.height = (int) Math.ceil(dh);
		surface.setLayoutParams(lp);
		// 프레임도 변경해 줌
		lp = frame.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		frame.setLayoutParams(lp);
		surface.invalidate();
		frame.invalidate();
	}
	/**
	 * Scales the last fitted size by resizeScale, e.g. 1080x608 at 1.5 gives 1620x912. Unlike
	 * changeSurfaceSize, the frame is set to MATCH_PARENT.
	 */
	private void changeSurfaceScale() {
		double dw = resizeWidth * resizeScale;
		double dh = resizeHeight * resizeScale;
		SurfaceView surface = mSurfaceView;
		SurfaceHolder holder = surface.getHolder();
		FrameLayout frame = mSurfaceFrame;
		// 원본 사이즈를 홀더에 세팅
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		// 현재 화면 사이즈를 층 크기 지정 후, 레이아웃에서 프레임 레이아웃 재 배치만 해주면, 해당 사이즈 만큼으로 레이아웃이 변경됨
		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		lp.width = (int) Math.ceil(dw);
		lp.height = (int) Math.ceil(dh);
		surface.setLayoutParams(lp);
		// 프레임도 변경해 줌
		lp = frame.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		frame.setLayoutParams(lp);
		surface.invalidate();
		frame.invalidate();
	}
	/**
	 * start loading progress bar
	 */
	private void startLoadingAnimation() {
		if(mLoading != null)
			mLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * stop loading progress bar
	 */
	private void stopLoadingAnimation() {
		if(mLoading != null)
			mLoading.setVisibility(View.INVISIBLE);
	}

    /**
     * set media player playback speed
     * @param isPlus true면 0.1 증가, false면 0.1 감소
     */
    private float mCurrentPlayRate;// 현재 재생속도
    private float mCurrentRateMax; // 재생 속도 최대값.
    /**
     * Valid rates run from 0.5 to mCurrentRateMax inclusive; a step that lands outside is undone,
     * so mCurrentPlayRate stays in range. The check uses the formatted value, not the raw float
     * sum.
     */
    private void setRateDelta(boolean isPlus)
	{
        // 배속
        if (isPlus) {
            mCurrentPlayRate += 0.1f;
        }
		else {
            mCurrentPlayRate -= 0.1f;
        }
        float rate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));
        if (0.5f <= rate && mCurrentRateMax >= rate) {
			try {
				// The label changes only if setPlaybackParams does not throw.
				setPlaybackParams(rate);
				mRate.setText(String.format("%s", rate));
			}
			catch (Exception e) {
				e.printStackTrace();
				toast(getString(R.string.toast_speed_fail));
			}
        }
        else if (isPlus)  {
            mCurrentPlayRate -= 0.1f;//최대 배속을 넘어가면 원복 시킨다.
        }
        else {
            mCurrentPlayRate += 0.1f;//최소 배속을 넘어가면 원복 시킨다.
        }
    }

    /**
     * reset media player playback speed
     */
    private void resetRate()
    {
		// 1   배속
		try {
			mCurrentPlayRate = 1.0f;
			setPlaybackParams(1.0f);
			mRate.setText("1.0");
		}
		catch (Exception e) {
			e.printStackTrace();
			toast(getString(R.string.toast_speed_fail));
		}
    }

	private void mediaRouterAddCallback( boolean add ) {
		// The live video route and presentation display used here need API 17.
		if( Build.VERSION.SDK_INT < 17 ) return;
		if( mMediaRouter != null ) {
			if( add ) {
				mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
			} else {
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
		}
	}

	private void startNetworkStateReceiver() {
		// Already registered; registering again would add a second receiver.
		if (netStateReceiver != null) {
			return;
		}

		// 설정이 와이파이에서만 재생가능일때, 핸드폰 네트워크일 때는 listener를 등록하지 않는다.
		if( !ConfigurationManager.getWiFiOnly(getApplicationContext()) ) {
			return;
		}

		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.RSSI_CHANGED");
		netStateReceiver = new NetworkStateReceiver();
		registerReceiver(netStateReceiver, filter);
	}

	private void stopNetworkStateReceiver() {
		if( !ConfigurationManager.getWiFiOnly(getApplicationContext()) ) {
			return;
		}

		if (netStateReceiver != null) {
			unregisterReceiver(netStateReceiver);
			netStateReceiver = null;
		}
	}

	private void startHDMIReceiver() {
		if (hdmiReceiver != null) {
			return;
		}

		// The HDMI receiver is registered only when mirroring is not allowed by configuration.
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
			if (hdmiReceiver != null) {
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
                // 요청한 재생기로 종료
                Lib.toaster(getApplicationContext(), R.string.toast_request_player_end);
                finishActivity();
            }
        };

        registerReceiver(mRequestPlayerReceiver, filter);
    }

    private void stopRequestPlayer() {
        if (mRequestPlayerReceiver != null) {
            unregisterReceiver(mRequestPlayerReceiver);
        }
    }

	private void startMediaRouterCallback( ) {
		if( Build.VERSION.SDK_INT < 17 ) return;
		if( mMediaRouter != null && mMediaRouterCallback != null ) return;

		if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
			mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
			// The current route is checked once at start, so a presentation display that was
			// already attached before the callback existed is caught too.
			final MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
			if (route.getPresentationDisplay() != null) {
				if (player != null && player.isPlaying()) {
					// stop(), not pause(), so MediaPlayer must be prepared again before it can
					// play.
					player.stop();
				}
				dialogMiracastDetect();
			}

			// Set up a callback to respond to changes in the selected route.
			mMediaRouterCallback = new MediaRouter.SimpleCallback() {
				@Override
				public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
					if (info.getPresentationDisplay() != null) {
						if (player != null && player.isPlaying()) {
							player.stop();
						}
						dialogMiracastDetect();
					}
				}
			};
			mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
		}
	}

	private void stopMediaRouterCallback( ) {
		if( Build.VERSION.SDK_INT < 17 ) return;
		if( mMediaRouter != null && mMediaRouterCallback != null ) return;

		if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
			if (mMediaRouter != null) {
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
		}
	}

    /**
	 * restore hardware settings
	 */
	private int restoreVolume;

	private void getHardwareSettings() {
		if(ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
			// restoreHardwareSettings writes back what is read here under the same setting; if
			// this has not run, restoreVolume is still 0.
			restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
	}

	private void restoreHardwareSettings() {
		if(ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
			if(mAudioManager != null) {
				// Flags 0 sets the volume without showing the system volume UI.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
			}
		}
	}

	/**
	 * Joins bookmark start times with commas, skipping null entries and blank times, e.g. "10,25";
	 * no bookmarks give an empty string.
	 */
	private String makeBookmarkList() {
		StringBuilder sb = new StringBuilder();
		for (BookmarkData bookmarkData : data.arrayListBookmark) {
			if (bookmarkData == null || !StringUtil.isNotBlank(bookmarkData.startTime)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			try {
				sb.append(bookmarkData.startTime);
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null unless data, userId and drmAuthUrl are all present. drmAuthId and extInfo are
	 * URL-encoded and sent empty when blank; MODE is DRM for local play ("1") and STREAMING
	 * otherwise.
	 */
	private String makeDRMURL(ZonePlayerData data) {
		String url = null;
		if (data != null &&
				StringUtil.isNotBlank(data.userId) &&
				StringUtil.isNotBlank(data.drmAuthUrl)) {
			String separator = "?";
			// An auth URL that already has a query string gets "&" so its parameters are kept.
			if (data.drmAuthUrl.contains("?")) {
				separator = "&";
			}
			String userId = data.userId;
			String drmAuthId = "";
			String extInfo = "";
			if (StringUtil.isNotBlank(data.drmAuthId)) {
				try {
					// UTF-8 is always available, so the raw-value fallback is not expected to run.
					drmAuthId = URLEncoder.encode(data.drmAuthId, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					drmAuthId = data.drmAuthId;
				}
			}
			if (StringUtil.isNotBlank(data.extInfo)) {
				try {
					extInfo = URLEncoder.encode(data.extInfo, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					extInfo = data.extInfo;
				}
			}
			url =
					data.drmAuthUrl + separator +
							"userid" + "=" + userId +
							"&" +
							"drmauthid" + "=" + drmAuthId +
							"&" +
							"extinfo" + "=" + extInfo +
							"&" +
							"deviceinfo" + "=" + Lib.getAndroidID(getApplicationContext()) +
							"&" +
							"status" + "=1&" +
							"MODE" + "=" + (StringUtil.equals(data.isLocalPlay, "1") ? "DRM" : "STREAMING");
		}
		return url;
	}

	/**
	 * Only a body that is exactly "0" after trimming rejects the user; null or any other text lets
	 * playback go on. The toast is posted to the UI thread while finishActivity runs on the
	 * calling thread.
	 */
	private void parseAuthPlainResponse(final String response) {
		if (response != null && response.trim().equals("0")) {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					toast(getResources().getString(R.string.toast_fail_auth_user));
				}
			});
			finishActivity();
		}
	}

	private void parseAuthResponse(final JSONObject response) {
		if (response != null) {
			try {
				// A missing code counts as "1", so only an explicit "0" rejects the user.
				String code = response.has("code") ? response.getString("code") : "1";
				final String message = response.has("message") ? response.getString("message") : getResources().getString(R.string.toast_fail_auth_user);
				if (StringUtil.equals(code, "0")) {
					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() { toast(message); }
					});
					finishActivity();
				}
			}
			catch (JSONException e) {
				// A malformed JSON auth response is only logged and playback continues.
				Lib.log("auth response json fail: " + response.toString());
			}
		}
	}

	private void parseDRMPlainResponse(final String response) {
		if (response != null && response.trim().equals("0")) {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					dialogDRMError(null);
				}
			});
		}
	}

	private void parseDRMResponse(final JSONObject response) {
		if (response != null) {
			try {
				// Unlike the auth check, a missing code is null and counts as failure: anything
				// but "1" stops playback and shows the DRM error.
				String code = response.has("code") ? response.getString("code") : null;
				String message = response.has("message") ?response.getString("message") : null;
				if (!StringUtil.equals(code, "1")) {
					if (player != null && player.isPlaying()) {
						player.stop();
					}
					dialogDRMError(message);
				}
			}
			catch (JSONException e) {
				dialogDRMError(null);
			}
		}
	}

	/**
	 * True only for a JSON body whose code is "1"; blank, non-JSON or any other code returns
	 * false.
	 */
	private boolean parseLMSResponse(String response) {

		// 응답의 code가 "1"일 때만 성공으로 본다.
		if( StringUtil.isNotBlank( response ) ) {
			try {
				JSONObject result = new JSONObject(response);

				if (StringUtil.equals(result.has("code") ? result.getString("code") : null, "1")) {
					return true;
				}
			} catch (JSONException e) {
				// JSON이 아닌 응답은 실패로 처리
				return false;
			}
		}
		return false;
	}

	private void saveLMSInfoToLocalDB(long currentPosition, long totalTime, long currTime) {
		// Progress is saved locally only for local playback with a file id.
		if (data != null &&
			data.isLocalPlay != null &&
			StringUtil.equals(data.isLocalPlay, "1") &&
			StringUtil.isNotBlank(data.fileId)) {
				if (mUseMaxTime) {
                    // mUseMaxTime가 true면 최대시간을 사용한다.
					cb.saveStudyProgress(data.fileId, Long.toString(currentPosition), Long.toString(totalTime), Long.toString(currTime));
				} else {
                    // mUseMaxTime가 false면 마지막 값은 저장하지 않는다.
					cb.saveStudyProgress(data.fileId, Long.toString(currentPosition), Long.toString(totalTime), null);
				}
		}
	}
    /**
     * Capture detection runs only when capture is not allowed by configuration.
     */
    private void startDetectCaptureTimer(){
        if(!ConfigurationManager.getAllowCapture(getApplicationContext())){
            // A cancelled Timer cannot be rescheduled, so a new one is made after
            // stopDetectCaptureTimer clears the field; the null check stops a second timer running
            // alongside.
            if(timerDetectCapture== null){
                timerDetectCapture = new Timer();
                timerDetectCapture.schedule(new DetectCaptureTask(),3000,3000);
            }
        }
    }
    private void stopDetectCaptureTimer(){
        if(timerDetectCapture != null){
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }
}
