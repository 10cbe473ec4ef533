/*
 * Shows a message as an OK/cancel dialog from any context by starting a dedicated activity: the
 * static show methods put the text into the launch intent, and onCreate reads it back and finishes
 * the activity from the dialog's click callback.
 */
package com.galleza.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.galleza.utils.DialogUtils;

public class AlertDialogActivity extends AppCompatActivity {
  private static final String MESSAGE = "m";

  public static void show(Context context, @StringRes int message) {
    show(context, context.getString(message));
  }

  public static void show(Context context, String message) {
    Intent intent = new Intent(context, AlertDialogActivity.class);
    intent.putExtra(MESSAGE, message);
    // NEW_TASK lets a non-activity context, such as the application context, start this activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DialogUtils.safeShow(this, DialogUtils.initOkCancelDialog(this, getIntent().getStringExtra(MESSAGE),
            view -> finish(), false));
  }
}
