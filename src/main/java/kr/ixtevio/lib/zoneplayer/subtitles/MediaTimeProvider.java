package kr.ixtevio.lib.zoneplayer.subtitles;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player side of the subtitles: implemented by each player, used by {@link MultiSmiTrack}.
 * The track asks for its source with scheduleUpdate, reports the result with onPrepared (0 =
 * subtitles loaded) and hands each cue to onData when playback reaches it.
 */
public interface MediaTimeProvider {

    /** The track side: how the provider hands the subtitle source to the track. */
    interface OnMediaTimeListener {
        /** Subtitles of the media mrl are in the file at path, in the given charset (blank: detected). */
        void initialize(String mrl, String path, String charset);

        /** No subtitle file for the media mrl. */
        void initialize(String mrl, String charset);

        /** The languages to show, preferred first. */
        void initialize(ArrayList<SubtitlesData> list);
    }

    long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException;

    /** Asks the provider to initialize the listener with this source; a blank path means none. */
    void scheduleUpdate(OnMediaTimeListener listener, String mrl, String path, String charset);

    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> list);

    void notifyAt(long timeUs, OnMediaTimeListener listener);

    void cancelNotifications(OnMediaTimeListener listener);

    /** @param result 0 when subtitles were loaded */
    void onPrepared(int result);

    /** @param result 0 when subtitles were loaded; list: one entry per language */
    void onPrepared(int result, ArrayList<SubtitlesData> list);

    /** The cue to show from now on. */
    void onData(SmiData data);
}
