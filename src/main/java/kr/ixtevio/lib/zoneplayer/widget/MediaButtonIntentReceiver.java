package kr.ixtevio.lib.zoneplayer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the headset and media buttons (registered with
 * AudioManager.registerMediaButtonEventReceiver) and hands them to the player that set itself as
 * listener. Nothing happens while no listener is set.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /** The player receiving the buttons. */
    public interface HeadsetEventListener {
        /**
         * @param action    the broadcast action, e.g. Intent.ACTION_MEDIA_BUTTON
         * @param deviceId  the key event's device id (0 without a key event)
         * @param keyCode   the key code, e.g. KeyEvent.KEYCODE_HEADSETHOOK (0 without a key event)
         * @param keyAction KeyEvent.ACTION_DOWN (0) or ACTION_UP (1); 0 without a key event
         */
        void onMediaButtonTabbed(String action, int deviceId, int keyCode, int keyAction);
    }

    private static HeadsetEventListener sListener;

    /** Sets the player to receive the buttons; null stops forwarding. */
    public static void setHeadsetEventListener(HeadsetEventListener listener) {
        sListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        HeadsetEventListener listener = sListener;
        if (listener == null) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event != null) {
            listener.onMediaButtonTabbed(intent.getAction(), event.getDeviceId(), event.getKeyCode(), event.getAction());
        } else {
            listener.onMediaButtonTabbed(intent.getAction(), 0, 0, 0);
        }
    }
}
