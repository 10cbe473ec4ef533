// Stand-in for com.google.android.exoplayer2.ExoPlayerFactory, removed from ExoPlayer in 2.12;
// the project builds against 2.14.2 (no older release is served). Only the overload the player
// calls is provided, handed on to SimpleExoPlayer.Builder. It keeps the old call's behaviour on a
// player used from another thread (the player's timer tasks): 2.11 only warned, 2.14 throws.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() { }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        player.setThrowsWhenUsingWrongThread(false);
        return player;
    }
}
