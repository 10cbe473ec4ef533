/*
 * Builds the player's alert dialogs from three values in the fragment's arguments: a dialog id, an
 * index and an optional message. onCreateDialog reads them back, and a switch on the id picks the
 * default text and which of the positive, neutral and negative buttons appear. One shared click
 * listener turns the platform's button code into this class's own code. It then dismisses the
 * dialog and passes id, index and that code to the listener given to getInstance.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;

/**
 * The player's message dialogs. The dialog id (BaseInterface.DIALOG_*) picks the message and the
 * buttons; a message given to getInstance replaces the id's own. The choice is reported as
 * onDialog(id, index, button): button 1 = positive, -1 = the alternative (play or replay from the
 * start), 0 = negative. The dialog cannot be cancelled, so every close reports a button.
 */
public class PlayerDialog extends DialogFragment implements BaseInterface {

    /**
     * These codes are the library's own and are not DialogInterface's constants; the platform's
     * positive button is -1, which here means the alternative, so listeners must compare against
     * these fields.
     */
    public static final int BUTTON_POSITIVE = 1;
    public static final int BUTTON_ALTERNATIVE = -1;
    public static final int BUTTON_NEGATIVE = 0;

    /**
     * The values travel in the arguments Bundle because a recreated fragment keeps its arguments;
     * only the listener field is lost.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_INDEX = "index";
    private static final String KEY_MESSAGE = "message";

    /**
     * Both are set in onCreateDialog from the arguments, so buttonListener reports the values the
     * dialog was built with.
     */
    private int id;
    private int index;
    private BaseDialogListener listener;

    /**
     * Every button of every dialog kind uses this one listener; which button it was comes only
     * from the platform's which code.
     */
    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            int button;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                button = BUTTON_POSITIVE;
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                button = BUTTON_ALTERNATIVE;
            } else {
                // The negative button and any other which code end here, so an unexpected code is
                // reported as negative.
                button = BUTTON_NEGATIVE;
            }
            // The dialog is dismissed before the listener runs, so a listener that opens the next
            // dialog does so after this one is closing.
            dialog.dismiss();
            // With no listener, as after recreation, a click only closes the dialog.
            if (listener != null) {
                listener.onDialog(id, index, button);
            }
        }
    };

    public static PlayerDialog getInstance(int id, BaseDialogListener listener) {
        // Index 0 and no message, so the id's default text is shown.
        return getInstance(id, 0, null, listener);
    }

    /**
     * @param index handed back to the listener; for DIALOG_ERROR_FINISH the error code shown
     */
    public static PlayerDialog getInstance(int id, int index, BaseDialogListener listener) {
        return getInstance(id, index, null, listener);
    }

    /**
     * The listener is held in a field, not in the arguments, so a fragment the system recreates
     * has none.
     */
    public static PlayerDialog getInstance(int id, int index, String message, BaseDialogListener listener) {
        PlayerDialog dialog = new PlayerDialog();
        dialog.listener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, id);
        bundle.putInt(KEY_INDEX, index);
        // A null message is stored too; getString then returns null and onCreateDialog falls back
        // to the default text.
        bundle.putString(KEY_MESSAGE, message);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Read from the arguments here, not from the factory, so the values are also present after
        // the system recreates the fragment.
        id = bundle.getInt(KEY_ID);
        index = bundle.getInt(KEY_INDEX);
        String message = bundle.getString(KEY_MESSAGE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.zp_dialog_title);

        // The id's own message, used when none is given.
        String defaultMessage = null;
        // Each case sets a default text and its buttons; AlertDialog places buttons by their kind,
        // so the order of the set calls does not matter.
        switch (id) {
            case DIALOG_NETWORK_WARNING:
                defaultMessage = getString(R.string.zp_dialog_message_network_warning);
                builder.setPositiveButton(R.string.zp_ok, buttonListener);
                builder.setNegativeButton(R.string.zp_finish, buttonListener);
                break;
            case DIALOG_FINISH_YES_NO:
                defaultMessage = getString(R.string.zp_dialog_message_finish);
                builder.setPositiveButton(R.string.zp_finish, buttonListener);
                builder.setNegativeButton(R.string.cancel, buttonListener);
                break;
            case DIALOG_END_REACHED:
                defaultMessage = getString(R.string.dialog_message_end_reached);
                // No negative button here, so the listener only ever gets 1 (close) or -1
                // (replay).
                builder.setNeutralButton(R.string.replay_first, buttonListener);
                builder.setPositiveButton(R.string.close, buttonListener);
                break;
            case DIALOG_ERROR_FINISH:
                // The error code comes first, e.g. "-1008 ..."
                defaultMessage = index + " " + getString(R.string.dialog_message_error_finish);
                builder.setPositiveButton(R.string.zp_ok, buttonListener);
                break;
            // This case sets no default text, so the dialog shows only a message passed to
            // getInstance; its three buttons report 1, -1 and 0.
            case DIALOG_CONTINUE_YES_NO:
                builder.setPositiveButton(R.string.play_continue, buttonListener);
                builder.setNeutralButton(R.string.play_first, buttonListener);
                builder.setNegativeButton(R.string.zp_finish, buttonListener);
                break;
            case DIALOG_NETWORK_CHANGE:
                defaultMessage = getString(R.string.zp_dialog_message_network_change);
                builder.setPositiveButton(R.string.zp_ok, buttonListener);
                builder.setNegativeButton(R.string.zp_finish, buttonListener);
                break;
            case DIALOG_UPDATE_YES_NO:
                defaultMessage = getString(R.string.zp_dialog_message_update);
                builder.setPositiveButton(R.string.zp_update, buttonListener);
                builder.setNegativeButton(R.string.zp_finish, buttonListener);
                break;
            case DIALOG_MEDIA_ERROR:
                defaultMessage = getString(R.string.zp_dialog_message_media_error);
                builder.setPositiveButton(R.string.zp_ok, buttonListener);
                break;
            case DIALOG_MIRACAST_DETECT:
                defaultMessage = getString(R.string.dialog_message_miracast_detect);
                builder.setPositiveButton(R.string.zp_ok, buttonListener);
                break;
            case DIALOG_DETECT_CAPTURE:
                defaultMessage = getString(R.string.dialog_message_detect_capture);
                builder.setPositiveButton(R.string.zp_ok, buttonListener);
                break;
            case DIALOG_OVERLAY_PERMISSION:
                defaultMessage = getString(R.string.zp_dialog_message_overlay_permission);
                builder.setPositiveButton(R.string.zp_settings, buttonListener);
                builder.setNegativeButton(R.string.cancel, buttonListener);
                break;
            case DIALOG_WINDOW_OVERLAY_PERMISSION:
                defaultMessage = getString(R.string.zp_dialog_message_window_overlay_permission);
                builder.setPositiveButton(R.string.zp_ok, buttonListener);
                builder.setNegativeButton(R.string.cancel, buttonListener);
                break;
            default:
                // e.g. the DRM error (21), which always comes with its message
                builder.setPositiveButton(R.string.zp_ok, buttonListener);
                break;
        }
        // A given message wins even where the id has a default; for example, DIALOG_MEDIA_ERROR
        // with message "x" shows "x" and keeps its OK button.
        builder.setMessage(message != null ? message : defaultMessage);

        return builder.create();
    }
}
