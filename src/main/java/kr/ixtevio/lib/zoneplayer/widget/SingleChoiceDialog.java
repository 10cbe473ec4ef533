/*
 * Shows a single-choice alert dialog for either the decoder or the player orientation, picked by
 * the state integer kept in the fragment arguments. The static factories pack state and an
 * optional preselected index into a Bundle, and onCreateDialog reads them back to choose the title
 * and items. Tapping an item passes the state and the tapped index to the listener, then closes
 * the dialog, while the cancel button only closes it.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;

public class SingleChoiceDialog extends DialogFragment {

    public static final String DIALOG_TAG = "SINGLE_CHOICE_DIALOG";
    private static final String KEY_STATE = "state";
    private static final String KEY_SELECTED = "selected";
    public static final int DECODER_OPTION = 0;
    public static final int ORIENTATION_OPTION = 1;

    private int state;
    /**
     * Held only on this instance, not in the arguments Bundle, so the null check in
     * selectItemListener covers the case where no listener was given.
     */
    private SingleChoiceDialogListener listener;

    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (listener != null) {
                // which is the tapped item's position in the list, so tapping the second decoder
                // name reports (DECODER_OPTION, 1).
                listener.onDialog(state, which);
            }

            dialog.dismiss();
        }
    };


    /**
     * With no listener, picking an item only dismisses the dialog.
     */
    public static SingleChoiceDialog getInstance(int state) {

        SingleChoiceDialog dialog = new SingleChoiceDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, state);
        dialog.setArguments(bundle);

        return dialog;
    }

    public static SingleChoiceDialog getInstance(int state, SingleChoiceDialogListener listener) {

        SingleChoiceDialog dialog = new SingleChoiceDialog();
        dialog.listener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, state);
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * selected is the index of the item shown as checked when the dialog opens.
     */
    public static SingleChoiceDialog getInstance(int state, int selected, SingleChoiceDialogListener listener) {

        SingleChoiceDialog dialog = new SingleChoiceDialog();
        dialog.listener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, state);
        bundle.putInt(KEY_SELECTED, selected);
        dialog.setArguments(bundle);

        return dialog;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder sortDialog = new AlertDialog.Builder(getActivity());

        Bundle bundle = getArguments();
        state = bundle.getInt(KEY_STATE);
        // If the factory without selected was used, getInt returns 0, so the first item starts
        // checked.
        int selected = bundle.getInt(KEY_SELECTED);

        // A state other than the two constants gives a dialog with no title, items or button.
        switch (state) {
            case DECODER_OPTION: {
                sortDialog.setTitle(R.string.decoder);
                // If either decoder array is null, the dialog shows only the title and the cancel
                // button.
                if (IMGApplication.decoderMode != null
                        && IMGApplication.decoderModeName != null) {
                    sortDialog.setSingleChoiceItems(IMGApplication.decoderModeName,
                            selected, selectItemListener);
                }
                sortDialog.setPositiveButton(R.string.cancel, dismissListener);
                break;
            }
            case ORIENTATION_OPTION: {
                sortDialog.setTitle(R.string.player_orientation);
                sortDialog.setSingleChoiceItems(R.array.rotation_option,
                        selected, selectItemListener);
                sortDialog.setPositiveButton(R.string.cancel,
                        dismissListener);
                break;
            }
        }

        return sortDialog.create();
    }
}
