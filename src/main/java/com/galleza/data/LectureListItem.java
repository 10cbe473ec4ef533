/*
 * Models one course entry in a lecture list and carries it between Android components as a
 * Parcelable. Most fields are public and set directly. The professor id goes through setProfId,
 * which also derives the two professor image URLs, and the image getters prefer the newer image
 * over the older one. equals and hashCode rest on the course code plus the opened course code.
 * LectureType decides whether the entry counts as free, paid or bonus.
 */
package com.galleza.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.galleza.utils.IOUtils;
import com.galleza.utils.StringHelper;
import com.galleza.utils.StringUtils;

import java.io.File;
import java.util.Locale;

public class LectureListItem implements Parcelable {

    //----- value -----------------------------------------------//
    public long id;
    public String userId;

    //----- 과정 정보 -------------------------------------------//
    public String CrsTerm = "";                             // 과정기간
    public int CrsProgress;                                 // 학습진행중
    public int ApplySeq;
    public String OpenCrsCode;                              // 개설과정코드
    public String CrsCode;                                  // 과정코드
    public String CrsInfoUrl;                               // 강좌정보 Url
    public int CrsLimitTime;                                // 제한시간

    public int CrsStatus;                                   // 과정상태

    public String Subject = "";
    public String LastStudyTime = "";                       // 최종학습일
    public int NumOfStudiedCourse;                          // 학습진도
    public int NumOfCourse;                                 // 강좌

    public String CourseTime = "";                          // 수강시간
    private String profId = "";
    public String ProfName = "";                            // 담당교수
    public int LectureType;                                 // Free: 0, Paid: 1, Bonus: 2
    public String oldProfImageUrl = "";
    public String newProfImageUrl = "";

    public String CrsName;                                  // 강좌명 또는 과정명
    public String CrsTabName;                               // CrsTab명
    public int CrsTabMode;                                  // CrsTab구분
    public String CrsTypeName = "";                         // 과정구분
    public String CrsGroup = "";                            // 강좌구분

    //-----◽-생성자---------------------------------------------//
    public LectureListItem() {
    }

    public LectureListItem(Parcel source) {
        readFromParcel(source);
    }

    public LectureListItem(String CrsName, String CrsTerm, int CrsProgress, int ApplySeq, String OpenCrsCode, String CrsCode, String CrsInfoUrl, int CrsLimitTime) {
        this.CrsName = CrsName;
        this.CrsTerm = CrsTerm;
        this.CrsProgress = CrsProgress;
        this.ApplySeq = ApplySeq;
        this.OpenCrsCode = OpenCrsCode;
        this.CrsCode = CrsCode;
        this.CrsInfoUrl = CrsInfoUrl;
        this.CrsLimitTime = CrsLimitTime;
    }

    public String getProfId() {
        return profId;
    }

    /**
     * Accepts either a bare id or a value starting with http. In the second case the id is the
     * path segment right after the ProfSite/ marker. For a value containing ProfSite/abc/page, the
     * text after the marker is abc/page, and the part before its next slash, abc, is kept. Both
     * image URLs are then built from that id. A blank input clears both URLs but leaves the
     * previous profId in place.
     */
    public void setProfId(String profId) {
        if (StringUtils.isNotBlank(profId)) {
            // A full URL is reduced to the id segment that follows "ProfSite/"
            if (profId.startsWith("http")) {
                String path = profId.substring(profId.indexOf("ProfSite/") + "ProfSite/".length());
                profId = path.substring(0, path.indexOf("/"));
            }
            this.profId = profId;

            this.newProfImageUrl = String.format(Locale.ENGLISH,
                    "https://files.example/FileData/ProfSite/%s/%s", this.profId,
                    "ListPictureImage16.png");
            this.oldProfImageUrl = String.format(Locale.ENGLISH,
                    "https://files.example/FileData/ProfSite/%s/%s", this.profId, "ProfListImage.png");
        } else {
            newProfImageUrl = oldProfImageUrl = "";
        }
    }

    /**
     * Returns the newer image URL when set, otherwise the older one, and null when neither is set,
     * which is the case until setProfId receives a non-blank id.
     */
    @Nullable
    public String getProfImageUrl() {
        if (StringUtils.isNotBlank(newProfImageUrl)) {
            return newProfImageUrl;
        } else if (StringUtils.isNotBlank(oldProfImageUrl)) {
            return oldProfImageUrl;
        }
        return null;
    }

    /**
     * Checks the cache for each image in the same preference order as getProfImageUrl and returns
     * the first file that exists. Returns null when neither file exists or when no professor id is
     * set.
     */
    public File getProfImageFile() {
        if (StringUtils.isNotBlank(profId)) {
            File newProfImageFile = IOUtils.getCacheFile(newProfImageUrl, 1);
            if (newProfImageFile.exists()) {
                return newProfImageFile;
            }

            File oldProfImageFile = IOUtils.getCacheFile(oldProfImageUrl, 1);
            if (oldProfImageFile.exists()) {
                return oldProfImageFile;
            }
        }
        return null;
    }

    //----- get -------------------------------------------------//
    public String getCrsTerm() {
        // A null or whitespace-only term is shown as a dash.
        return !StringHelper.isNullOrWhitespace(CrsTerm) ? CrsTerm : "-";
    }

    public String getLastStudyTime() {
        // Dashes become slashes, so a value shaped YYYY-MM-DD is shown as YYYY/MM/DD; a null or
        // whitespace-only value is shown as a dash.
        return !StringHelper.isNullOrWhitespace(LastStudyTime) ? LastStudyTime.replace("-", "/") : "-";
    }
    //-----◾-get-----------------------------------------------//


    //----- Parcelable Method's --------------------------------//
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a subset of the fields in a fixed order that readFromParcel reads back. The image
     * URLs are not written because setProfId rebuilds them from profId on read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(userId);
        dest.writeString(CrsName);
        dest.writeString(CrsTerm);
        dest.writeInt(CrsProgress);
        dest.writeInt(ApplySeq);
        dest.writeString(OpenCrsCode);
        dest.writeString(CrsCode);
        dest.writeString(CrsInfoUrl);
        dest.writeInt(CrsLimitTime);
        dest.writeInt(CrsStatus);
        dest.writeString(Subject);
        dest.writeString(LastStudyTime);
        dest.writeInt(NumOfStudiedCourse);
        dest.writeInt(NumOfCourse);
        dest.writeString(CourseTime);
        dest.writeString(profId);
        dest.writeInt(LectureType);
        dest.writeString(ProfName);
    }

    private void readFromParcel(Parcel source) {
        id = source.readLong();
        userId = source.readString();
        CrsName = source.readString();
        CrsTerm = source.readString();
        CrsProgress = source.readInt();
        ApplySeq = source.readInt();
        OpenCrsCode = source.readString();
        CrsCode = source.readString();
        CrsInfoUrl = source.readString();
        CrsLimitTime = source.readInt();
        CrsStatus = source.readInt();
        Subject = source.readString();
        LastStudyTime = source.readString();
        NumOfStudiedCourse = source.readInt();
        NumOfCourse = source.readInt();
        CourseTime = source.readString();
        // Goes through setProfId rather than a plain assignment, so the image URLs are derived
        // again after unparcelling.
        setProfId(source.readString());
        LectureType = source.readInt();
        ProfName = source.readString();
    }

    public static final Creator<LectureListItem> CREATOR = new Creator<LectureListItem>() {
        @Override
        public LectureListItem createFromParcel(Parcel in) {
            return new LectureListItem(in);
        }

        @Override
        public LectureListItem[] newArray(int size) {
            return new LectureListItem[size];
        }
    };
    //-----◾-Parcelable Method's ------------------------------//


    @Override
    public boolean equals(Object obj) {
        // Falls back from identity to comparing the course code and the opened course code, the
        // same two fields hashCode combines. Two separately built items for the same course
        // therefore compare equal.
        boolean ret = super.equals(obj);
        if (!ret)
            if (obj instanceof LectureListItem) {
                LectureListItem temp = (LectureListItem) obj;
                ret = CrsCode.equals(temp.CrsCode) && OpenCrsCode.equals(temp.OpenCrsCode);
            }
        return ret;
    }

    @Override
    public int hashCode() {
        // A null code contributes 0, so with OpenCrsCode null the result is 31 times the CrsCode
        // hash.
        int result = CrsCode != null ? CrsCode.hashCode() : 0;
        result = 31 * result + (OpenCrsCode != null ? OpenCrsCode.hashCode() : 0);
        return result;
    }

    /**
     * Valid only when both code fields are non-null and non-empty; a whitespace-only code still
     * passes the length check.
     */
    public boolean isValid() {
        return OpenCrsCode != null && OpenCrsCode.length() > 0 &&
                CrsCode != null && CrsCode.length() > 0;
    }

    public static boolean isValid(LectureListItem data) {
        // Null-tolerant form: a null item counts as invalid.
        return data == null ? false : data.isValid();
    }

    public boolean isPaid() {
        return isPaid(LectureType);
    }

    public boolean isFree() {
        return isFree(LectureType);
    }

    public boolean isBonus() {
        return isBonus(LectureType);
    }

    public static boolean isBonus(final int type) {
        // Type codes are 0 for free, 1 for paid and 2 for bonus. Any other value makes all three
        // checks false.
        return type == 2;
    }

    public static boolean isFree(final int type) {
        return type == 0;
    }

    public static boolean isPaid(final int type) {
        return type == 1;
    }
}
