/*
 * A trampoline opened from a push notification. On first creation it starts the intent chosen from
 * the message's actionType and actionUri, or a default intent, and remembers the message id; a
 * repeat of the last handled id opens nothing. The alreadyRun flag then decides what a resume
 * does. The first resume after launching only sets the flag. Any later resume, or a resume after a
 * repeated id or a state restore, opens SplashActivity with its parent stack and finishes.
 */
package com.galleza.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentActivity;

import com.galleza.services.FCMMessagingService;
import com.galleza.storage.pref.P;
import com.galleza.utils.StringUtils;

public class FCMSchemeActivity extends FragmentActivity {
    boolean alreadyRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.overridePendingTransition(0, 0); //no animation
        if (savedInstanceState != null) {
            alreadyRun = savedInstanceState.getBoolean("alreadyRun");
            return;
        }
        String messageId = getIntent().getStringExtra("google.message_id");
        String savedMessageId = P.notifications().getLastMessageId();
        // The id is compared case-insensitively; a blank id skips this check and is still stored
        // below.
        if (StringUtils.isNotBlank(messageId) && messageId.equalsIgnoreCase(savedMessageId)) {
            alreadyRun = true;
            return;
        }
        P.notifications().putLastMessageId(messageId);
        String actionType = getIntent().getStringExtra("actionType");
        String actionUri = getIntent().getStringExtra("actionUri");
        Intent intent;
        if (StringUtils.isNotBlank(actionType) && StringUtils.isNotBlank(actionUri)) {
            intent = FCMMessagingService.getActionIntent(this, actionType, actionUri);
        } else {
            intent = FCMMessagingService.getDefaultIntent(this);
        }
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (alreadyRun) {
            Intent intent = new Intent(this, SplashActivity.class);
            TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
            finish();
            return;
        }
        alreadyRun = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value is always true, so a recreated instance skips the launch in onCreate and goes
        // straight to the splash path on resume.
        outState.putBoolean("alreadyRun", true);
    }

    public static void show(Context context, Bundle extras) {
        Intent intent = new Intent(context, FCMSchemeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(extras);
        context.startActivity(intent);
    }
}
