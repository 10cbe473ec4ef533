/*
 * Holds the identifiers of one remove request as public fields, filled only through the
 * constructor.
 */
package kr.ixtevio.lib.zoneplayer.data;

/**
 * One entry of a remove request.
 */
public class RemoveItem
{
    public String siteID;
    public String userID;
    public String callbackUrl;
    public String courseID;
    public String lectureID;
    public String extInfo;

    /**
     * Stores each argument as given; nulls and empty strings are kept, nothing is checked.
     */
    public RemoveItem(String siteId, String userId, String callbackUrl, String courseId, String lectureId, String extInfo)
    {
        this.siteID = siteId;
        this.userID = userId;
        this.callbackUrl = callbackUrl;
        this.courseID = courseId;
        this.lectureID = lectureId;
        this.extInfo = extInfo;
    }
}
