// Stand-in for com.google.android.exoplayer2.source.ExtractorMediaSource, removed from ExoPlayer
// after 2.11 (replaced by ProgressiveMediaSource); the project builds against 2.14.2. Only
// new Factory(dataSourceFactory).createMediaSource(uri), the form the player uses, is provided,
// handed on to ProgressiveMediaSource.Factory.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {
    private ExtractorMediaSource() { }

    public static final class Factory {
        private final ProgressiveMediaSource.Factory delegate;

        public Factory(DataSource.Factory dataSourceFactory) {
            delegate = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public MediaSource createMediaSource(Uri uri) {
            return delegate.createMediaSource(uri);
        }
    }
}
