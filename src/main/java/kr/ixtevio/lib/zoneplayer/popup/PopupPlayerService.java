package kr.ixtevio.lib.zoneplayer.popup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

/**
 * Runs the player outside the activities, as a view in its own window. Players call
 * {@link #startService(Context, ZonePlayerData)} and {@link #stopService(Context)} on a new
 * instance; the running service shows the view while it lives. The view follows the settings:
 * decoder mode 0 plays with MediaPlayer, any other with ExoPlayer; the window player setting
 * picks the full-screen window view, otherwise the movable popup.
 */
public class PopupPlayerService extends Service {

    /** Decoder mode that plays with MediaPlayer (as in CustomPlayer). */
    private static final int DECODER_MODE_MEDIA_PLAYER = 0;

    /** Data handed from startService to the service; ZonePlayerData is not Parcelable. */
    private static ZonePlayerData sData;

    private ExoPopupPlayerView mExoPopupView;
    private WindowPlayerView mExoWindowView;
    private PopupMediaPlayerView mMediaPopupView;
    private WindowMediaPlayerView mMediaWindowView;

    /**
     * Starts the service, which shows the player with this data. A player already shown is
     * replaced.
     */
    public void startService(Context context, ZonePlayerData data) {
        sData = data;
        context.startService(new Intent(context, PopupPlayerService.class));
    }

    /** Stops the service, which closes the player. */
    public void stopService(Context context) {
        context.stopService(new Intent(context, PopupPlayerService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ZonePlayerData data = sData;
        sData = null;
        if (data != null) {
            stopPopup();
            startPopup(data);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPopup();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startPopup(ZonePlayerData data) {
        boolean window = ConfigurationManager.getWindowPlayer(this);
        if (ConfigurationManager.getDecoderMode(this) == DECODER_MODE_MEDIA_PLAYER) {
            if (window) {
                mMediaWindowView = new WindowMediaPlayerView(this, data);
                mMediaWindowView.startPopup();
            } else {
                mMediaPopupView = new PopupMediaPlayerView(this, data);
                mMediaPopupView.startPopup();
            }
        } else {
            if (window) {
                mExoWindowView = new WindowPlayerView(this, data);
                mExoWindowView.startPopup();
            } else {
                mExoPopupView = new ExoPopupPlayerView(this, data);
                mExoPopupView.startPopup();
            }
        }
    }

    private void stopPopup() {
        if (mExoPopupView != null) {
            mExoPopupView.stopPopup();
            mExoPopupView = null;
        }
        if (mExoWindowView != null) {
            mExoWindowView.stopPopup();
            mExoWindowView = null;
        }
        if (mMediaPopupView != null) {
            mMediaPopupView.stopPopup();
            mMediaPopupView = null;
        }
        if (mMediaWindowView != null) {
            mMediaWindowView.stopPopup();
            mMediaWindowView = null;
        }
    }
}
