package com.galleza.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.galleza.R;
import com.galleza.ui.dialogs.EULADialogFragment;
import com.galleza.ui.dialogs.MyAlertDialog;
import com.galleza.ui.dialogs.PermissionsAlertDialog;

/**
 * Builds and shows the app's dialogs. Each button dismisses its dialog, then runs its listener
 * (a null listener only dismisses).
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * OK and Cancel; cancelling, by the button or by back, runs the cancel listener.
     */
    public static MyAlertDialog initOkCancelDialog(Activity activity, String message,
                                                   View.OnClickListener ok, View.OnClickListener cancel) {
        final MyAlertDialog dialog = init(activity, message, R.string.action_confirm, ok);
        dialog.setButton2(R.string.action_cancel, dismissing(dialog, cancel));
        dialog.setCancelable(dialog.getButton2(), cancel != null ? cancel : v -> { });
        return dialog;
    }

    /**
     * OK alone; a cancelable dialog also gets a Cancel button and closes on back.
     */
    public static MyAlertDialog initOkCancelDialog(Activity activity, String message,
                                                   View.OnClickListener ok, boolean cancelable) {
        final MyAlertDialog dialog = init(activity, message, R.string.action_confirm, ok);
        if (cancelable) dialog.setButton2(R.string.action_cancel, dismissing(dialog, null));
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static MyAlertDialog initYesNoDialog(Activity activity, String message, View.OnClickListener yes) {
        return initYesNoDialog(activity, message, yes, null);
    }

    public static MyAlertDialog initYesNoDialog(Activity activity, String message,
                                                View.OnClickListener yes, View.OnClickListener no) {
        final MyAlertDialog dialog = init(activity, message, R.string.action_confirm, yes);
        dialog.setButton2(R.string.action_cancel, dismissing(dialog, no));
        return dialog;
    }

    /**
     * Shows the dialog only while the activity is alive; returns whether it was shown.
     */
    public static boolean safeShow(Activity activity, MyAlertDialog dialog) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        dialog.show();
        return true;
    }

    public static void showAlertDialog(Activity activity, String message) {
        safeShow(activity, initOkCancelDialog(activity, message, null, false));
    }

    public static void showAlertDialog(Activity activity, @StringRes int message) {
        showAlertDialog(activity, activity.getString(message));
    }

    /**
     * After the message is confirmed, the activity finishes.
     */
    public static void showAlertDialogAndKillActivity(Activity activity, String message) {
        safeShow(activity, initOkCancelDialog(activity, message, v -> activity.finish(), false));
    }

    public static void showAlertDialogAndKillActivity(Activity activity, @StringRes int message) {
        showAlertDialogAndKillActivity(activity, activity.getString(message));
    }

    public static void showEULADialog(FragmentActivity activity) {
        EULADialogFragment.newInstance().show(activity.getSupportFragmentManager(), "eula");
    }

    /**
     * Explains why the permissions are needed: yes runs the listener, no finishes the activity.
     */
    public static void showPermissionDialog(Activity activity, DialogInterface.OnClickListener yes) {
        final PermissionsAlertDialog dialog = new PermissionsAlertDialog(activity);
        dialog.setCancelable(false);
        dialog.setOnYesClickListener(yes);
        dialog.setOnNoClickedListener((d, which) -> activity.finish());
        if (!activity.isFinishing()) dialog.show();
    }

    private static MyAlertDialog init(Activity activity, String message, @StringRes int button1,
                                      View.OnClickListener listener) {
        final MyAlertDialog dialog = new MyAlertDialog(activity);
        dialog.setMessage(message);
        dialog.setButton1(button1, dismissing(dialog, listener));
        return dialog;
    }

    private static View.OnClickListener dismissing(MyAlertDialog dialog, View.OnClickListener listener) {
        return v -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(v);
        };
    }
}
