package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimerTask;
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

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener,
		AuthorizationListener, IntentDataParserListener, BaseInterface, NetworkDefine, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	private static boolean PRESSED_SPACE_BAR = false;

	/**
	 * data is static, so every instance of this activity sees the same ZonePlayerData.
	 */
	private static ZonePlayerData data;

	private boolean mPaused;
	private boolean mPlaying;
	private boolean mFinished;
	private boolean mBuffering;
	private boolean mPlayCompleteDialog;

	private boolean isViewMiracastAlert;
	private boolean isViewCaptureAlert;

	private final Handler mMediaPlayerHandler;

	private static class MediaPlayerHandler extends WeakHandler<MediaPlayer2Activity> {

		MediaPlayerHandler(MediaPlayer2Activity activity) {
			super(activity);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// The handler holds the activity weakly. Messages that arrive after the activity is
			// gone are dropped.
			MediaPlayer2Activity activity = (MediaPlayer2Activity) getOwner();
			if (activity == null) {
				return;
			}

			switch (msg.what) {

			case 1:
				activity.hideOverlay();
				break;

			case 2:
				int pos = activity.setOverlayProgress();

				if (activity.canShowProgress()) {
					msg = obtainMessage(2);
					// For example, pos 12345 ms gives a 655 ms delay, so the next update happens
					// at 13000 ms. Ticking stops once canShowProgress() is false.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;

			case 3:
				activity.changeSurfaceSize();
				break;

			case 4:
			    activity.fadeOutInfo();
				break;

			case 5:
				// While the Miracast alert is showing, playback is not started and the loading
				// animation is left running.
				if (activity.isViewMiracastAlert) {
					// 미라캐스트 화면 처리
					return;
				}

				if (activity.ivImage != null) {
					activity.ivImage.startAnimation(activity.mFadeOut);
					activity.ivImage.setVisibility(View.GONE);
				}
				activity.changeAudioFocus(true);
                activity.startPlayBack();

				activity.stopLoadingAnimation();
				activity.showOverlay(activity.mOverlayTimeout);

				MediaButtonIntentReceiver.setHeadsetEventListener(activity);

				if (data != null) {
					if (null != data.arrayListBookmark) {
						// Message 11 sets the seek bar maximum and builds the bookmark/index lists
						// once playback has a duration. Here it is posted only when a bookmark
						// list exists. Message 6 posts it whenever data is present.
						activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(11), 1000);
					}

					// 학습타임 타이머 시작
					activity.startStudyTimer();
					// 배속학습 타임 타이머 시작
					activity.startRateTimeTimer();
					activity.startRateStudyTimeTimer();
				}

				activity.scheduleSubtitleListener();
				activity.startDetectCaptureTimer();

				if (data != null) {
					// LMS 전송 주기가 있고 0이 아니면 LMS타이머 실행
					if ( StringUtil.isNotBlank(data.lmsReqTime) && !StringUtil.equals(data.lmsReqTime, "0") ) {
						// A non-numeric period leaves time at 0, and 0 is passed on as both delay
						// and period.
						int time = 0;
						try {
							time = Integer.parseInt(data.lmsReqTime.trim());
						} catch (NumberFormatException e) {
						}
						activity.startLMSSend(time, time);
					}
					// 인증로직을 태울라면 플래그가 필요함 인증로직 실행이라면 타이머 실행
					if (data != null && StringUtil.isNotBlank(data.authReqTime) && !StringUtil.equals(data.authReqTime, "0")) {
						int time = 0;
						try {
							time = Integer.parseInt(data.authReqTime.trim());
						} catch (NumberFormatException e) {
						}
						activity.startAuth(data.authUrl, data.siteId, data.userId, data.playId, Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, time);
					}
					
					// DRM인증 로직이면 인증 타이머 실행
					if ( StringUtil.isNotBlank(data.drmAuthTime) ) {
						// Unlike the LMS and auth periods, "0" is not filtered out here. The first
						// DRM run is given as 10.
						int time = 0;
						try {
							time = Integer.parseInt(data.drmAuthTime.trim());
						} catch (NumberFormatException e) {
						}

						activity.startDRMSend(10, time);
					}
					
					// 플레이 배속 설정
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						try {
							float speed = ConfigurationManager.getPlayRate(activity.getApplicationContext());
							activity.mCurrentPlayRate = speed;
							activity.setPlaybackParams(speed);
							activity.mRate.setText(String.format(Locale.US, "%.1f", speed));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				break;

			case 6:
				if (activity.isViewMiracastAlert) {
					// 미라캐스트 화면 처리
					return;
				}

				if (activity.ivImage != null) {
					activity.ivImage.startAnimation(activity.mFadeOut);
					activity.ivImage.setVisibility(View.GONE);
				}
				activity.changeAudioFocus(true);
				activity.startPlayBack();
				if (activity.player != null) {
                    // Message 6 resumes at mPlaySeekPosition after startPlayBack(), whereas
                    // message 5 starts from the beginning.
                    activity.player.seekTo((int)activity.mPlaySeekPosition);
				}

				try {
					if (activity.player != null && activity.mPaused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						activity.setPlaybackParams(activity.mCurrentPlayRate);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				activity.stopLoadingAnimation();
				activity.showOverlay(activity.mOverlayTimeout);
				MediaButtonIntentReceiver.setHeadsetEventListener(activity);

				if (data != null) {
					activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(11), 1000);

					// 학습타임 타이머 시작
					activity.startStudyTimer();
					// 배속학습 타임 타이머 시작
					activity.startRateTimeTimer();
					activity.startRateStudyTimeTimer();
				}

				activity.scheduleSubtitleListener();
				activity.startDetectCaptureTimer();

				if (data != null) {
					// LMS 전송 주기가 있고 0이 아니면 LMS타이머 실행
					if ( StringUtil.isNotBlank(data.lmsReqTime) && !StringUtil.equals(data.lmsReqTime, "0") ) {
						int time = 0;
						try {
							time = Integer.parseInt(data.lmsReqTime.trim());
						} catch (NumberFormatException e) {
						}
						activity.startLMSSend(time, time);
					}
					// 인증로직을 태울라면 플래그가 필요함 인증로직 실행이라면 타이머 실행
					if (data != null && StringUtil.isNotBlank(data.authReqTime) && !StringUtil.equals(data.authReqTime, "0")) {
						int time = 0;
						try {
							time = Integer.parseInt(data.authReqTime.trim());
						} catch (NumberFormatException e) {
						}
						activity.startAuth(data.authUrl, data.siteId, data.userId, data.playId, Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, time);
					}

					// DRM인증 로직이면 인증 타이머 실행
					if ( StringUtil.isNotBlank(data.drmAuthTime) ) {						
						int time = 0;
						try {
							time = Integer.parseInt(data.drmAuthTime.trim());
						} catch (NumberFormatException e) {
						}
						activity.startDRMSend(10, time);
					}
					
					// 플레이 배속 설정
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						try {
							float speed = ConfigurationManager.getPlayRate(activity.getApplicationContext());
							activity.mCurrentPlayRate = speed;
							activity.setPlaybackParams(speed);
							activity.mRate.setText(String.format(Locale.US, "%.1f", speed));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				break;


			case 7:
				if (activity.ivImage != null) {
					activity.ivImage.startAnimation(activity.mFadeOut);
					activity.ivImage.setVisibility(View.GONE);
				}
				if (activity.player != null) {
					activity.player.stop();
					activity.player.release();
					// The player is set to null so later null checks skip it instead of touching a
					// released player.
					activity.player = null;
				}
				
				String strFormat = "네트워크 환경이 원활하지 않습니다. 네크워크 연결 상태를 확인해주세요.";
				activity.dialogError(100, strFormat);
				break;

			case 8:
				if(ConfigurationManager.getIsSeekLoading(activity.getApplicationContext())) {
					activity.startLoadingAnimation();
				}
				break;
				
			case 9:
				activity.mBuffering = false;
				
				activity.stopLoadingAnimation();
				break;

			case 10:
				if (activity.mRepeatMode) {
					activity.monitorRepeatEnd();
					// The repeat check keeps polling once a second only while mRepeatMode stays
					// set.
					sendMessageDelayed(obtainMessage(10), 1000);
				}
				break;
			case 11:
				if (activity.player != null) {
					int duration = activity.player.getDuration();
					activity.mSeekBar.setMax(duration);
				}

				if(activity != null) {
					if(data != null) {
						activity.initList(data.arrayListBookmark, data.arrayListIndex);
					}
				}
				break;

			case 12:
				activity.changeAudioFocus(false);
				activity.mPlaying = false;
				((Animatable) activity.mPlayPause.getDrawable()).start();
				activity.dialogEndReached();
				break;

			case 13: {
				if (activity.player != null)
					activity.mSmiTrack.onTimedEvent(0, activity.player.getCurrentPosition());
				// This message re-posts itself every 500 ms even when there is no player. Subtitle
				// events fire only while a player exists.
				activity.mMediaPlayerHandler.sendEmptyMessageDelayed(13, 500);
				break;
			}

			case 15: {
				// Message 15 clears the space-bar flag. Because the flag is static, it is shared
				// across instances.
				PRESSED_SPACE_BAR = false;
				break;
			}
			default:
				break;
			}
		}
	};

	private class DRMTimerTask extends TimerTask {
		@Override
		public void run() {
			// Nothing is requested after the play-complete dialog is shown or the activity has
			// finished.
			if (data != null && !mPlayCompleteDialog && !mFinished) {
				String URL = makeDRMURL(data);
				String result = new NetworkManager(getApplicationContext()).httpGet(URL);
				if (StringUtil.isNotBlank(result)) {
					JSONObject jsonObject;
					try {
						// A body that is not valid JSON is handed to the plain-text parser
						// instead.
						jsonObject = new JSONObject(result);
					} catch (JSONException e) {
						parseDRMPlainResponse(result);
						return;
					}
					parseDRMResponse(jsonObject);
				}
			}
		}
	}

	class LMSTimerTask2 extends TimerTask {
		@Override
		public void run() {
			if (player == null || mPaused || mFinished) return;

			long total = player.getDuration();
			long cur = player.getCurrentPosition();
			boolean isPlaying = player.isPlaying();

			if (data != null && !mPlayCompleteDialog) {
				// Positions are sent in whole seconds. For example, cur 125400 ms is sent as
				// PlayCurTime "125". mStudyTime is already a count of timer runs, so it is sent
				// unscaled.
				saveLMSInfoToLocalDB(cur /1000, mStudyTime, mMaxTime/1000);

				HashMap<String, String> param = new HashMap<String, String>();
				try {
					param.put("mode", "play");
					param.put("SiteID", data.siteId);
					param.put("UserID", data.userId);
					param.put("PID", data.playId);
					param.put("PlayCurTime", String.valueOf(cur/1000) );
					param.put("ProgressTime", String.valueOf(mMaxTime/1000) );
					param.put("StudyTime", String.valueOf(mStudyTime));
					param.put("BookmarkList", makeBookmarkList() );
					if (StringUtil.isNotBlank(data.extInfo)) {
						param.put("extinfo", URLEncoder.encode(data.extInfo, "UTF-8"));
					}
					param.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				int time = 0;
				try {
					time = Integer.parseInt(data.lmsReqTime);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}

				// Each attempt waits 1 s, so this loop can hold the timer thread for up to about 5
				// s. Any response body containing the character "1" ends the retries early.
				if (time > 30) { // 전송 주기가 30초를 넘으면 성공 응답("1")을 받을 때까지 1초 간격으로 최대 5번 전송
					int cnt= 0;
					while(cnt++ < 5) {
						// LMS 전송
						SimpleHttpResponse response = HttpUtil.getInstance().get(data.lmsUrl, null, param);
						if (response != null && response.getHttpResponseBody() != null) {
							String result = new String(response.getHttpResponseBody());
							if (StringUtil.contains(result, String.valueOf(1))) {
								break;
							}
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}else {
					HttpUtil.getInstance().get(data.lmsUrl, null, param);
				}

			}

		}
	}

	private class RateStudyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Nothing is reported until mStudyTimePeriod is above 9.
			if (player == null || mStudyTimePeriod <= 9)
				return;

			// mMaxTime is in milliseconds here, unlike the LMS request, which divides it by 1000.
			// A value of 0 is sent as an empty string.
			String progressTime = mMaxTime > 0 ? Long.toString(mMaxTime) : "";
			boolean isPlaying = player.isPlaying();

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("course-id", data.courseID);
				jsonObject.put("lecture-id", data.lectureID);
				jsonObject.put("base-time", getBaseTime());
				jsonObject.put("rate-time", getRateTime());
				jsonObject.put("current-position", player.getCurrentPosition() / 1000);
				jsonObject.put("progress-time", progressTime);
				jsonObject.put("bookmark-list", makeBookmarkList());
				jsonObject.put("is-playing", isPlaying);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent("action_study_history");
			intent.putExtra("key_study_history", jsonObject.toString());
			sendBroadcast(intent);

			// Resetting after each broadcast means every rate-time report covers only the base
			// time gathered since the previous one.
			mBaseTime = 0.0f;
		}
	}

	private class TimesTimerTask extends TimerTask {
		@Override
		public void run() {

			if (mPlaying && !mFinished && !mPaused) {
				mStudyTime++;
			}

			// mMaxTime only ever grows, so it holds the furthest playback position reached.
			// Seeking back does not lower it.
			if (mUseMaxTime && !mFinished && !mPaused) {
				final int current = player.getCurrentPosition();

				if (current > mMaxTime) {
					mMaxTime = current;

					// The seek bar is updated through mAsyncTaskHandler rather than directly from
					// the timer thread.
					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() {
							mSeekBar.renewMaxTimeCur(current);
						}
					});
				}
			}
		}
	};

	private class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaying && !mFinished && !mPaused) {
				// Each run while playing adds 0.2 to mBaseTime. Paused or finished time is not
				// counted.
				mBaseTime += 0.2;
			}
		}
	};

	private class DetectCaptureTask extends TimerTask {
		private final String[] detectProcess = {
				"com.rsupport",
				"com.ahranta.android.scrd.m",
				"com.samsung.smartviewad",
				"com.samsung.smartview",
		};

		@Override
		public void run() {
			// Once the capture alert has been shown, the task cancels its own timer instead of
			// checking again.
			if (isViewCaptureAlert) {
				stopDetectCaptureTimer();
				return;
			}

			// Every listed process that is running posts its own pause and dialog, so two matches
			// in one run post twice.
			for (String process : detectProcess) {
				if (Lib.isRunningProcess(getApplicationContext(), process)) {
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
	};


	private Handler mAsyncTaskHandler;

	private BaseSeekBar mSeekBar;
	private ImageView mPlayPause;

	private TextView mRate;
	
	private long mStudyTime;
	private long mMaxTime;
	private long mPlaySeekPosition;
	private boolean mUseMaxTime;

    private static int mStudyTimePeriod = 0;
    private float mBaseTime;
    private float mCurrentPlayRate;

    private Animation mFadeOut;

    private boolean mRepeatMode;
    private int mOverlayTimeout;

	private MediaPlayer player;

	private MultiSmiTrack mSmiTrack;
	ImageView ivImage;

}
