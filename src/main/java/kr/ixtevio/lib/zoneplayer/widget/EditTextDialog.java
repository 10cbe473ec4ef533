package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;

/**
 * Asks for one value and hands the text as typed to the listener with the dialog id. Id
 * {@link #SKIP_TIME} asks for the skip time in seconds; the listener checks the value.
 */
public class EditTextDialog extends DialogFragment {

    /** Skip (fast forward / rewind) time in seconds. */
    public static final int SKIP_TIME = 2;

    private static final String KEY_ID = "id";

    private int id;
    private EditTextDialogListener listener;
    private EditText editText;

    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
                listener.onDialog(id, editText.getText().toString());
            }
            dialog.dismiss();
        }
    };

    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * The listener is held in a field, not in the arguments, so a fragment the system recreates
     * has none.
     */
    public static EditTextDialog getInstance(int id, EditTextDialogListener listener) {
        EditTextDialog dialog = new EditTextDialog();
        dialog.listener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, id);
        dialog.setArguments(bundle);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        id = getArguments().getInt(KEY_ID);

        editText = new EditText(getActivity());
        editText.setId(R.id.zp_edit_text);
        editText.setSingleLine(true);
        if (id == SKIP_TIME) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint(R.string.zp_skip_time_hint);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (id == SKIP_TIME) {
            builder.setTitle(getString(R.string.zp_skip_time) + " (" + getString(R.string.seconds) + ")");
        }
        builder.setView(editText);
        builder.setPositiveButton(R.string.zp_ok, okListener);
        builder.setNegativeButton(R.string.cancel, dismissListener);
        return builder.create();
    }
}
