/*
 * Hosts a MyAlertDialog in a fragment and rebuilds it from the argument bundle, which the static
 * factories fill with the message, the dialog type and options for that type. Confirm dialogs show
 * a single Close button that dismisses the fragment and may also finish an activity. Yes/no
 * dialogs show two buttons that report to listeners implemented by the host activity and pass
 * along the caller's extra bundle. onAttach picks the listeners from the host, onCreateDialog
 * builds the dialog and wires its buttons, and onDetach drops the listeners.
 */
package com.galleza.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galleza.R;

public class MyAlertDialogFragment extends DialogFragment {
  private static final String PARAM_DIALOG_ID = "dialogId";
  private static final String PARAM_DIALOG_MESSAGE = "dialogTitle";
  private static final String PARAM_DIALOG_MESSAGE_ID = "dialogTitleId";
  private static final String PARAM_DIALOG_TYPE = "dialogType";
  public static final String PARAM_DIALOG_TYPE_YES_RES = "dialogType.yes";
  public static final String PARAM_DIALOG_TYPE_NO_RES = "dialogType.no";
  private static final String PARAM_DIALOG_ARGUMENTS = "dialogArguments";
  private static final String PARAM_DIALOG_KILL_ACTIVITY = "dialogKillActivity";
  public static final int TYPE_CONFIRM = 0;                                                              // Confirm Dialog
  public static final int TYPE_YES_NO = 1;                                                               // Yes / No Dialog

  /**
   * Yes/no dialog with custom button labels; no dialog id is stored, so getDialogId reports 0, and
   * no extra bundle is stored, so listeners receive an empty Bundle.
   */
  public static MyAlertDialogFragment newYesNoInstance(@StringRes int message, @StringRes int yes, @StringRes int no) {
    MyAlertDialogFragment f = new MyAlertDialogFragment();

    Bundle args = new Bundle();
    args.putInt(PARAM_DIALOG_MESSAGE_ID, message);
    args.putBoolean(PARAM_DIALOG_KILL_ACTIVITY, false);
    args.putInt(PARAM_DIALOG_TYPE, TYPE_YES_NO);
    args.putInt(PARAM_DIALOG_TYPE_YES_RES, yes);
    args.putInt(PARAM_DIALOG_TYPE_NO_RES, no);
    f.setArguments(args);

    return f;
  }

  /**
   * Shared tail of the public factories: writes the id and type into the caller's bundle, changing
   * that bundle in place, and attaches it to the fragment.
   */
  private static MyAlertDialogFragment newInstance(Bundle args, @IdRes int dialogId, int type) {
    MyAlertDialogFragment f = new MyAlertDialogFragment();
    args.putInt(PARAM_DIALOG_ID, dialogId);
    args.putInt(PARAM_DIALOG_TYPE, type);
    f.setArguments(args);

    return f;
  }

  /**
   * Yes/no dialog identified by dialogId; argument is handed to whichever listener a button
   * reaches, and the labels fall back to the confirm and cancel strings because no label ids are
   * stored.
   */
  public static MyAlertDialogFragment newInstance(@IdRes int dialogId, @StringRes int message, Bundle argument) {
    Bundle args = new Bundle();
    args.putInt(PARAM_DIALOG_MESSAGE_ID, message);
    args.putBundle(PARAM_DIALOG_ARGUMENTS, argument);
    return newInstance(args, dialogId, TYPE_YES_NO);
  }

  /**
   * Confirm dialogs all use R.id.CONFIRM_DIALOG as their id; killActivity makes Close also finish
   * the owning activity.
   */
  public static MyAlertDialogFragment newInstance(@StringRes int message, boolean killActivity) {
    Bundle args = new Bundle();
    args.putInt(PARAM_DIALOG_MESSAGE_ID, message);
    args.putBoolean(PARAM_DIALOG_KILL_ACTIVITY, killActivity);
    return newInstance(args, R.id.CONFIRM_DIALOG, TYPE_CONFIRM);
  }

  /**
   * Stores the text itself instead of a resource id; onCreateDialog falls back to it because the
   * missing message id reads as 0.
   */
  public static MyAlertDialogFragment newInstance(String message, boolean killActivity) {
    Bundle args = new Bundle();
    args.putString(PARAM_DIALOG_MESSAGE, message);
    args.putBoolean(PARAM_DIALOG_KILL_ACTIVITY, killActivity);
    return newInstance(args, R.id.CONFIRM_DIALOG, TYPE_CONFIRM);
  }

  /**
   * Created in onCreateDialog and replaced each time the fragment builds a new dialog.
   */
  private MyAlertDialog dialog;
  private int dialogId;
  private OnAlertDialogFragmentPositiveListener mOkListener;
  private OnAlertDialogFragmentNegativeListener mCancelListener;

  public final int getDialogId() {
    return dialogId;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Reading the id here makes getDialogId available as soon as the fragment is created, before
    // any dialog exists.
    if (getArguments() != null)
      dialogId = getArguments().getInt(PARAM_DIALOG_ID);
  }

  @Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Bundle args = getArguments();

    if (args == null)
      return dialog;

    @StringRes int message_id = args.getInt(PARAM_DIALOG_MESSAGE_ID, 0);
    // A positive resource id wins, otherwise the plain string is used; newInstance("Saved", false)
    // stores no id, getInt returns 0, and the message is "Saved".
    String message = message_id > 0 ? getString(message_id) : args.getString(PARAM_DIALOG_MESSAGE);
    int type = args.getInt(PARAM_DIALOG_TYPE, TYPE_CONFIRM);

    FragmentActivity activity = getActivity();
    dialog = new MyAlertDialog(activity);

    dialog.setMessage(message);
    // This is Dialog.setCancelable(boolean), not the listener overload, so cancelling closes the
    // dialog without calling any button handler.
    dialog.setCancelable(true);

    // Any type other than TYPE_YES_NO takes the confirm branch through default.
    switch (type) {
      case TYPE_YES_NO: {
        // Label ids fall back to confirm and cancel when the factory stored none, as in the
        // dialogId overload.
        final @StringRes int YesText = args.getInt(PARAM_DIALOG_TYPE_YES_RES, R.string.action_confirm);
        final @StringRes int NoText = args.getInt(PARAM_DIALOG_TYPE_NO_RES, R.string.action_cancel);

        setYesNoEvents(YesText, NoText);
      }
      break;
      case TYPE_CONFIRM:
      default:
        setConfirmEvent(args.getBoolean(PARAM_DIALOG_KILL_ACTIVITY, false));
    }

    return dialog;
  }

  /**
   * A host implementing the combined interface serves both buttons; otherwise each half is taken
   * separately, so a host may listen to only one button.
   */
  @Override public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    OnAlertDialogFragmentListener listener = null;
    if (context instanceof OnAlertDialogFragmentListener)
      listener = (OnAlertDialogFragmentListener) context;

    if (listener != null) {
      mOkListener = listener;
      mCancelListener = listener;
    } else {
      if (context instanceof OnAlertDialogFragmentPositiveListener)
        mOkListener = (OnAlertDialogFragmentPositiveListener) context;

      if (context instanceof OnAlertDialogFragmentNegativeListener)
        mCancelListener = (OnAlertDialogFragmentNegativeListener) context;
    }
  }

  @Override public void onDetach() {
    super.onDetach();

    // Clearing the listeners keeps later clicks from reaching a detached host.
    mOkListener = null;
    mCancelListener = null;
    if (dialog.isShowing())
      this.dismiss();
  }

  /**
   * With killActivity, Close dismisses and then finishes the dialog's owner activity when
   * getOwnerActivity returns one.
   */
  private void setConfirmEvent(boolean killActivity) {
    if (killActivity)
      dialog.setButton1(R.string.action_close, v -> {
        if (dialog != null) {
          MyAlertDialogFragment.this.dismiss();

          Activity activity = dialog.getOwnerActivity();
          if (activity != null)
            activity.finish();
        }
      });
    else
      dialog.setButton1(R.string.action_close, view -> MyAlertDialogFragment.this.dismiss());
  }

  private void setYesNoEvents(@StringRes int yesText, @StringRes int noText) {
    // Each button reads the caller's extra bundle from the arguments when clicked and substitutes
    // an empty Bundle when it is absent, so listeners never get null; the fragment dismisses
    // itself whether or not a listener is set.
    dialog.setButton1(yesText, v -> {
      if (mOkListener != null) {
        Bundle arguments = getArguments();
        if (arguments != null)
          arguments = arguments.getBundle(PARAM_DIALOG_ARGUMENTS);

        if (arguments == null)
          arguments = new Bundle();

        mOkListener.onAlertDialogPositiveButtonClicked(dialog, arguments);
      }

      MyAlertDialogFragment.this.dismiss();
    });

    // Mirrors the Yes handler with the negative listener.
    dialog.setButton2(noText, v -> {
      if (mCancelListener != null) {
        Bundle arguments = getArguments();
        if (arguments != null)
          arguments = arguments.getBundle(PARAM_DIALOG_ARGUMENTS);

        if (arguments == null)
          arguments = new Bundle();

        mCancelListener.onAlertDialogNegativeButtonClicked(dialog, arguments);
      }

      MyAlertDialogFragment.this.dismiss();
    });
  }

  public interface OnAlertDialogFragmentPositiveListener {
    void onAlertDialogPositiveButtonClicked(MyAlertDialog dialog, Bundle arguments);
  }

  public interface OnAlertDialogFragmentNegativeListener {
    void onAlertDialogNegativeButtonClicked(MyAlertDialog dialog, Bundle arguments);
  }

  /**
   * For hosts that handle both buttons; onAttach assigns such a host to both listener fields.
   */
  public interface OnAlertDialogFragmentListener extends OnAlertDialogFragmentPositiveListener, OnAlertDialogFragmentNegativeListener {}
}
