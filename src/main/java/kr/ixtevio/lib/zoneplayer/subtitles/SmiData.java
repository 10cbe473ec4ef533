package kr.ixtevio.lib.zoneplayer.subtitles;

/**
 * One subtitle cue of a SAMI file: shown from its start time until the next cue of its language.
 */
public class SmiData {

    /** Start time in milliseconds. */
    final long startTime;
    /** Text as HTML (e.g. with &lt;br&gt;); empty or "&amp;nbsp;" clears the subtitle. */
    private final String text;

    SmiData(long startTime, String text) {
        this.startTime = startTime;
        this.text = text;
    }

    /** The cue text as HTML, for Html.fromHtml. */
    public String getText() {
        return text;
    }
}
