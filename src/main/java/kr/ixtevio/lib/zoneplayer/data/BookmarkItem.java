package kr.ixtevio.lib.zoneplayer.data;

/**
 * One row of the bookmark table.
 */
public class BookmarkItem
{
    /** Start position in seconds, as text. */
    public String time;
    public String info;
    public String lmsId;
    public String fileId;

    public BookmarkItem(String time, String info, String lmsId, String fileId)
    {
        this.time = time;
        this.info = info;
        this.lmsId = lmsId;
        this.fileId = fileId;
    }
}
