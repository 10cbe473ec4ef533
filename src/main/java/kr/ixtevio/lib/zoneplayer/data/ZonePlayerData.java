/*
 * Mutable holder for one playback session: DRM and LMS endpoints, course and lecture identity,
 * media and subtitle locations, timing strings, pre-roll settings, video size, and bookmark and
 * index lists. Every field is public and unchecked, so whoever fills it decides which ones are
 * set.
 */
package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

public class ZonePlayerData
{
    public String drmAuthUrl;
    public String drmAuthTime;
    public String drmAuthId;
    public String rateOff;

    public String lmsId;
    public String siteId;
    public String playId;
    public String authUrl;
    public String authReqTime;
    public String lmsUrl;
    public String lmsReqTime;
	public String appType;
	public String reqVersion;
	public String serviceType;
	/**
	 * lectureID and courseID are separate fields from lectureId and courseId below, because Java
	 * names are case-sensitive, so they can hold different values.
	 */
	public String lectureID;
	public String courseID;
    public String mrl;
    public String subtitlesUrl;
    public String subtitlesPath;
    public String subtitlesCharset;
    /**
     * The four timing strings and bookMarkList start empty, while the other String fields start
     * null.
     */
    public String durationTime = "";
    public String playCurTime = "";
    public String studyTime = "";
    public String progressTime = "";
    public String bookMarkList = "";
    public String extInfo;
    public String prerollUrl;
    public String prerollType;
    public String prerollTime;

    public int videoWidth;
    public int videoHeight;

    public String productId;
    public String categoryId;

    public String courseId;
    public String courseName;
    public String lectureId;
    public String lectureName;
    public String courseSeq;
    public String lectureSeq;
    public String teacherName;
    public String playTitle;

    public String userId;

    public String fileId;
    public String isLocalPlay;
    public String deviceInfo;

    /**
     * Both lists exist from construction, so callers can add to them directly.
     */
    public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<>();
    public ArrayList<IndexData> arrayListIndex = new ArrayList<>();
}
