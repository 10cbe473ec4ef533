/*
 * Wraps the EULA dialog in a fragment that neither the user nor the system can cancel. onAttach
 * takes the accept listener only when the host is a SplashActivity. Accepting notifies that
 * listener and dismisses, while declining dismisses and finishes the host activity. setEvents runs
 * inside onCreateDialog because its listeners attach to the dialog created there.
 */
package com.galleza.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galleza.ui.SplashActivity;

public class EULADialogFragment extends DialogFragment {

  public static EULADialogFragment newInstance() {
    return new EULADialogFragment();
  }

  private EulaAlertDialog dialog;
  private OnEULADialogFragmentListener mAcceptListener;

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    dialog = new EulaAlertDialog(activity);
    dialog.setCancelable(false);
    // Both the dialog and the fragment are made non-cancelable, since DialogFragment applies its
    // own cancelable flag to the dialog when showing it.
    this.setCancelable(false);

    setEvents();

    return dialog;
  }

  @Override public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // The cast relies on SplashActivity implementing the listener; any other host leaves the
    // listener null, so accepting only dismisses.
    if (context instanceof SplashActivity)
      mAcceptListener = (OnEULADialogFragmentListener) context;
  }

  @Override public void onDetach() {
    super.onDetach();

    mAcceptListener = null;

    if (dialog.isShowing())
      this.dismiss();
  }

  private void setEvents() {
    dialog.setEulaYesClickedListener((dialog_interface, button) -> {
      if (mAcceptListener != null)
        mAcceptListener.onEULAAcceptClicked(EULADialogFragment.this);

      EULADialogFragment.this.dismiss();
    });

    // Declining also finishes the host activity, so the screen that showed the EULA closes.
    dialog.setEulaNoClickedListener((dialog_interface, i) -> {
      EULADialogFragment.this.dismiss();
      Activity activity = getActivity();
      if (activity != null)
        activity.finish();
    });
  }

  public interface OnEULADialogFragmentListener {

    void onEULAAcceptClicked(EULADialogFragment dialog_fragment);
  }
}
