/*
 * Receives a view intent with a data URI and passes playback on to another component, then closes
 * itself. init() reads ConfigurationManager. When the window player is enabled, it goes through
 * overlay-permission checks and PlayerDialog prompts on API 23 and up. WindowPlayerTask then
 * parses the intent off the main thread and starts PopupPlayerService. Otherwise one of three
 * player activities is picked by decoder mode and API level, and the URI is forwarded to it.
 * Dialog answers come back through onDialog, and parse errors from IntentDataParser come back
 * through the listener methods.
 */
package kr.ixtevio.lib.zoneplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;

public class CustomPlayer extends FragmentActivity implements BaseInterface, IntentDataParserListener, BaseDialogListener {
    /**
     * Ids passed to PlayerDialog.getInstance and returned as the id argument of onDialog, which
     * keeps the two permission prompts apart.
     */
    private static final int DLG_OVERLAY_PERMISSION = 42;
    private static final int DLG_WINDOW_OVERLAY_PERMISSION = 43;
    /**
     * Stored decoder mode that selects the platform MediaPlayer activities; every other stored
     * value selects ExoPlayer2Activity.
     */
    private static final int DECODER_MODE_HARDWARE = 0;
    private static final String DIALOG_TAG = "ZONEPLAYER_DIALOG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    public void onParseFail(int errorCode) {
        // Parse errors from IntentDataParser surface only as a long toast on the application
        // context.
        Lib.toaster(getApplicationContext(), "error: " + errorCode, Toast.LENGTH_LONG);
    }

    @Override
    public void onParseMessage(int errorCode, String message) {
        Lib.toaster(getApplicationContext(), "error: " + errorCode + " / message: " + message, Toast.LENGTH_LONG);
    }

    @Deprecated
    public static void setOnStudyTimer(Context context, int memberSeq, StudyTimeListener studyTimeListener) {
    }

    @Deprecated
    public interface StudyTimeListener {
        @Deprecated
        void onReceive(String isStudyTime,
                       String today_playTime, String weekly_playTime, String monthly_playTime,
                       String subject_playing_code, String course_playing_code, String long_time, boolean isChangedSubject);
    }

    /**
     * Handles answers from both permission dialogs shown by this activity; any other id goes
     * straight to finish().
     */
    @Override
    public void onDialog(final int id, int index, int result) {
        if (id == DLG_OVERLAY_PERMISSION) {
            // A result of 1 is the positive answer; any other result only falls through to
            // finish().
            if (result == 1) {
                showOverlayPermissionWindow();
            }
        } else if (id == DLG_WINDOW_OVERLAY_PERMISSION) {
            if (result == 1) {
                // Below API 23 a positive answer starts nothing here and the activity just
                // finishes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(getApplicationContext())) {
                        new WindowPlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Marks the window player as already set up, so the next init() checks
                        // canDrawOverlays directly instead of showing this dialog again.
                        ConfigurationManager.setFirstWindowPlayer(getApplicationContext(), true);
                        showOverlayPermissionWindow();
                    }
                }
            } else {
                // A negative answer turns the window player off and reruns init(), which now takes
                // the activity-player branch with the same intent.
                ConfigurationManager.setWindowPlayer(getApplicationContext(), false);
                init();
            }
        }
        // Runs after every answer, so the activity closes even while WindowPlayerTask or the
        // settings screen is still starting.
        finish();
    }

    private void init() {
        // When Lib.checkVirtual() returns false, nothing is played; the activity finishes and
        // shows the toast_detect_virtual message.
        if (!Lib.checkVirtual()) {
            finish();
            Lib.toaster(getApplicationContext(), R.string.toast_detect_virtual);
            return;
        }

        Intent intent = getIntent();

        if (intent != null && intent.getData() != null) {
            int decoderMode = ConfigurationManager.getDecoderMode(this);
            // On API 23 and up, a first-time window player gets the window-overlay prompt. Once
            // the player has been used, it runs straight away if overlay drawing is allowed, and
            // otherwise asks for the permission.
            if (ConfigurationManager.getWindowPlayer(getApplicationContext())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ConfigurationManager.getFirstWindowPlayer(getApplicationContext())) {
                        if (Settings.canDrawOverlays(getApplicationContext())) {
                            new WindowPlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            dialogOverlayPermission();
                        }
                    } else {
                        dialogWindowOverlayPermission();
                    }
                } else {
                    new WindowPlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // the window player path finishes on its own
                return;
            } else {
                Intent playerIntent;

                // For example, mode 0 on API 30 opens MediaPlayer2Activity, mode 0 on API 21 opens
                // MediaPlayerActivity, and mode 1 on any level opens ExoPlayer2Activity.
                if (decoderMode == DECODER_MODE_HARDWARE) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        playerIntent = new Intent(CustomPlayer.this, MediaPlayer2Activity.class);
                    } else {
                        playerIntent = new Intent(CustomPlayer.this, MediaPlayerActivity.class);
                    }
                } else {
                    playerIntent = new Intent(CustomPlayer.this, ExoPlayer2Activity.class);
                }

                playerIntent.setAction(Intent.ACTION_VIEW);
                // Explicit intent inside this package carrying only the data URI; extras of the
                // incoming intent are not forwarded.
                playerIntent.setPackage(getPackageName());
                playerIntent.setData(intent.getData());

                startActivity(playerIntent);
            }
        }

        // Also reached when the intent is null or has no data URI, so such a launch closes without
        // playing anything.
        finish();
    }

    private ZonePlayerData initData() {
        Intent intent = getIntent();

        // The parser reports problems back through this activity's onParseFail and onParseMessage.
        IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent, this);

        return parser.parseZonePlayerData();
    }

    /**
     * Parses the launch intent on the thread pool, then starts the popup service and finishes on
     * the main thread in onPostExecute.
     */
    private class WindowPlayerTask extends AsyncTask<Void, Void, ZonePlayerData> {

        @Override
        protected ZonePlayerData doInBackground(Void... voids) {
            // Sets the flag that sends later init() calls to the canDrawOverlays check rather than
            // the window-overlay dialog.
            ConfigurationManager.setFirstWindowPlayer(getApplicationContext(), true);

            return initData();
        }

        @Override
        protected void onPostExecute(ZonePlayerData zonePlayerData) {
            super.onPostExecute(zonePlayerData);

            // A null parse result starts no service, but the activity still finishes.
            if (zonePlayerData != null){
                new PopupPlayerService().startService(getApplicationContext(), zonePlayerData);
            }

            finish();
        }
    }

    void dialogOverlayPermission() {
        // Guard so no dialog fragment is shown on an activity that is already closing.
        if (isFinishing()) {
            return;
        }
        PlayerDialog f = PlayerDialog.getInstance(DLG_OVERLAY_PERMISSION, this);
        f.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    void dialogWindowOverlayPermission() {
        if (isFinishing()) {
            return;
        }
        PlayerDialog f = PlayerDialog.getInstance(DLG_WINDOW_OVERLAY_PERMISSION, this);
        f.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    public void showOverlayPermissionWindow(){
        // Within this class it is only reached from API 23+ branches; the request code comes from
        // IMGApplication.
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), IMGApplication.REQ_CODE_OVERLAY_PERMISSION);
    }
}
