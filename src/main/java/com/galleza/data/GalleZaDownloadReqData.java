/*
 * Fills the player library's download request with course and section details and makes it
 * Parcelable. The two-argument constructor maps a lecture and a section onto the full constructor
 * with fixed site values and empty key, length, bookmark and extra-info fields. Parcelling writes
 * the superclass state first and then each field in a fixed order. readFromParcel reads back in
 * that same order, and CREATOR goes through a private constructor that delegates to it.
 */
package com.galleza.data;

import android.os.Parcel;
import android.os.Parcelable;

import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

public class GalleZaDownloadReqData extends ZoneDownloadReqData implements Parcelable {

    public GalleZaDownloadReqData() {
    }

    /**
     * The section number is turned into a string for lectureId and the section URL becomes
     * fileName. The section name serves as both the lecture name and the file title.
     */
    public GalleZaDownloadReqData(LectureListItem lli, SectionListItem sli) {
        this("45", "샘플스쿨", lli.userId, "", lli.CrsCode, lli.CrsName, String.valueOf(sli.SecNo), sli.SecName, sli.getSecUrl(), sli.SecName, "", "", "");
    }

    /**
     * isCert is set to 1 and filePath starts empty regardless of the arguments passed.
     */
    public GalleZaDownloadReqData(String siteId, String siteName, String userId, String userKey, String crsCode, String crsName, String secNo, String secName, String fileName, String fileTitle, String totalLength, String bookMarkList, String etcInfo) {
        this.siteId = siteId;
        this.siteName = siteName;
        this.userId = userId;
        this.userKey = userKey;
        this.courseId = crsCode;
        this.courseName = crsName;
        this.lectureId = secNo;
        this.lectureName = secName;
        this.isCert = 1;
        this.fileName = fileName;
        this.fileTitle = fileTitle;
        this.filePath = "";
        this.totalLength = totalLength;
        this.bookMarkList = bookMarkList;
        this.etcInfo = etcInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(siteId);
        dest.writeString(siteName);
        dest.writeString(userId);
        dest.writeString(userKey);
        dest.writeString(courseId);
        dest.writeString(courseName);
        dest.writeString(lectureId);
        dest.writeString(lectureName);
        // isCert is written as a single byte, so readFromParcel must read it with readByte at the
        // same position.
        dest.writeByte(isCert);
        dest.writeString(fileName);
        dest.writeString(fileTitle);
        dest.writeString(filePath);
        dest.writeString(totalLength);
        dest.writeString(bookMarkList);
        dest.writeString(etcInfo);
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        siteId = source.readString();
        siteName = source.readString();
        userId = source.readString();
        userKey = source.readString();
        courseId = source.readString();
        courseName = source.readString();
        lectureId = source.readString();
        lectureName = source.readString();
        isCert = source.readByte();
        fileName = source.readString();
        fileTitle = source.readString();
        filePath = source.readString();
        totalLength = source.readString();
        bookMarkList = source.readString();
        etcInfo = source.readString();
    }

    public static final Creator<GalleZaDownloadReqData> CREATOR = new Creator<GalleZaDownloadReqData>() {
        @Override
        public GalleZaDownloadReqData createFromParcel(Parcel source) {
            return new GalleZaDownloadReqData(source);
        }

        @Override
        public GalleZaDownloadReqData[] newArray(int size) {
            return new GalleZaDownloadReqData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used only by CREATOR; it fills the fields through readFromParcel instead of the field
     * constructor.
     */
    private GalleZaDownloadReqData(Parcel source) {
        readFromParcel(source);
    }
}
