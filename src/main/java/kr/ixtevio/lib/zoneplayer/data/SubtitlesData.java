package kr.ixtevio.lib.zoneplayer.data;

/**
 * One subtitle language track.
 */
public class SubtitlesData
{
    /** Shown in the language list. */
    public String subtitlesTitle;
}
