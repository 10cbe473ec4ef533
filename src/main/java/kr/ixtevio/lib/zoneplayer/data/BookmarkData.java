package kr.ixtevio.lib.zoneplayer.data;

import java.io.Serializable;

/**
 * One bookmark. Serializable because it travels inside ZoneDownloadData's parcel list.
 */
public class BookmarkData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int index;
    /** Start position in seconds, as text. */
    public String startTime;
    public String title;
    /** "1" for a bookmark the user added while playing. */
    public String flag;
}
