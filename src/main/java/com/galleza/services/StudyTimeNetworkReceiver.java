/*
 * Starts StudyTimeService whenever a connectivity change arrives and the device has a network.
 * registerReceiver() must be called with a live context before any change is heard, and each call
 * registers another instance.
 */
package com.galleza.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.galleza.App;

/**
 * When the network comes back, sends the study-time rows that were stored while it was down.
 */
public class StudyTimeNetworkReceiver extends BroadcastReceiver {

    public static void registerReceiver(final Context ctx) {
        final IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ContextCompat.registerReceiver(ctx, new StudyTimeNetworkReceiver(), iFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // The broadcast also comes when a network is lost, so the check skips those. Every
        // reconnect starts the service again.
        if (App.hasNetwork()) StudyTimeService.startAsync(context);
    }
}
