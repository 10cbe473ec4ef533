/*
 * Serializable holder for one course's index, ids, names, teacher, info text and link, site, and
 * reserved and etc strings, with a fixed serialVersionUID.
 */
package kr.ixtevio.lib.zoneplayer.data;

import java.io.Serializable;

public class CourseInfoData implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public int   courseIndex;
    public String courseId;
    public String courseName;
    public String teacherName;
    public String courseInfo;
    public String courseInfoUrl;
    public String siteId;
    public String courseReserved;
    public String courseEtc;
}
