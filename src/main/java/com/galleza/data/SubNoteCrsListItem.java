/*
 * Holds one course in the sub-note hierarchy: the course fields, a professor id with two image
 * URLs derived from it, and a list of SubNoteSecListItem sections that each hold SubNoteListItem
 * notes. setProfId is the only code that assigns profId and the URLs, and both the full
 * constructor and parcel reading go through it. The object moves between Android components as a
 * Parcelable, and it writes the section list after a one-byte flag so the reader knows whether a
 * typed list follows. Equality and hashing use only CrsCode and OpenCrsCode, and lectureItem
 * converts the course into a LectureListItem.
 */
package com.galleza.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.galleza.utils.IOUtils;
import com.galleza.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SubNoteCrsListItem implements Parcelable {
    public int LectureType;
    public String CrsName;
    public String OpenCrsCode;
    public String CrsCode;
    public int ApplySeq;
    public String WriteTime;

    public int SecCnt;

    /**
     * Starts empty, so getProfImageFile sees it as blank on an item built with the no-argument
     * constructor.
     */
    private String profId = "";
    private String oldProfImageUrl = "";
    private String newProfImageUrl = "";
    public String getProfId() {
        return profId;
    }
    /**
     * Accepts either a bare id or a value starting with http. A blank value clears both image URLs
     * but leaves the previous profId in place. Otherwise the new and old image URLs are both built
     * from the same id.
     */
    public void setProfId(String allProfId) {
        if (StringUtils.isNotBlank(allProfId)) {
            String profId = allProfId;
            // a full URL carries the id as the path segment after "ProfSite/"
            if (allProfId.startsWith("http")) {
                // Example: for a value ending in ProfSite/abc/Pic.png, the text after ProfSite/ is
                // abc/Pic.png, and the part before the next slash, abc, becomes the id.
                String lowerStr = allProfId.substring(allProfId.indexOf("ProfSite/") + "ProfSite/".length());
                profId = lowerStr.substring(0, lowerStr.indexOf("/"));
            }
            this.profId = profId;
            this.newProfImageUrl = String.format(Locale.ENGLISH, "https://files.example/FileData/ProfSite/%s/ListPictureImage16.png", profId);
            this.oldProfImageUrl = String.format(Locale.ENGLISH, "https://files.example/FileData/ProfSite/%s/ProfListImage.png", profId);
        } else {
            this.oldProfImageUrl = "";
            this.newProfImageUrl = "";
        }
    }

    /**
     * Checks the cache file that IOUtils gives for the new image URL first and then falls back to
     * the old one. It returns null when profId is blank or when neither file exists.
     */
    public File getProfImageFile() {
        if (StringUtils.isNotBlank(profId)) {
            File file = IOUtils.getCacheFile(newProfImageUrl, 1);
            if (file.exists()) return file;
            file = IOUtils.getCacheFile(oldProfImageUrl, 1);
            if (file.exists()) return file;
        }
        return null;
    }

    /**
     * Final and created empty, so readFromParcel fills this list in place rather than replacing
     * it.
     */
    public final ArrayList<SubNoteSecListItem> SecList = new ArrayList<>();

    public SubNoteCrsListItem() {}

    public SubNoteCrsListItem(int lectureType, String crsName, String openCrsCode, String crsCode, int applySeq, String writeTime, String profId, int secCnt) {
        this();

        this.LectureType = lectureType;
        this.CrsName = crsName;
        this.OpenCrsCode = openCrsCode;
        this.CrsCode = crsCode;
        this.ApplySeq = applySeq;
        this.WriteTime = writeTime;
        this.setProfId(profId);
        this.SecCnt = secCnt;
    }

    public SubNoteCrsListItem(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(LectureType);
        dest.writeString(CrsName);
        dest.writeString(OpenCrsCode);
        dest.writeString(CrsCode);
        dest.writeInt(ApplySeq);
        dest.writeString(WriteTime);
        dest.writeInt(SecCnt);
        dest.writeString(profId);
        // The flag byte must match the check in readFromParcel, which reads the typed list only
        // when it sees 1.
        if (SecList.size() > 0) {
            dest.writeByte((byte) 1);
            dest.writeTypedList(SecList);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    /**
     * Reads must follow the exact order of writeToParcel. profId is restored through setProfId,
     * which also rebuilds the image URLs.
     */
    private void readFromParcel(Parcel in) {
        LectureType = in.readInt();
        CrsName = in.readString();
        OpenCrsCode = in.readString();
        CrsCode = in.readString();
        ApplySeq = in.readInt();
        WriteTime = in.readString();

        SecCnt = in.readInt();
        setProfId(in.readString());
        // Any flag other than 1 leaves SecList empty, because an empty list was written as 0 with
        // no list after it.
        if (in.readByte() == 1) in.readTypedList(SecList, SubNoteSecListItem.CREATOR);
    }

    public static final Creator<SubNoteCrsListItem> CREATOR = new Creator<SubNoteCrsListItem>() {

        @Override
        public SubNoteCrsListItem createFromParcel(Parcel source) {
            return new SubNoteCrsListItem(source);
        }

        @Override
        public SubNoteCrsListItem[] newArray(int size) {
            return new SubNoteCrsListItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once. Otherwise two items match when both codes are equal,
        // with null matching only null, whatever their names, sequences or sections.
        boolean result = super.equals(obj);
        if (!result) {
            if (obj instanceof SubNoteCrsListItem) {
                SubNoteCrsListItem other = (SubNoteCrsListItem) obj;
                result = sameCode(CrsCode, other.CrsCode) && sameCode(OpenCrsCode, other.OpenCrsCode);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same two codes that equals compares, so equal items hash alike. A null code
        // contributes 0.
        int h = CrsCode == null ? 0 : CrsCode.hashCode();
        return 31 * h + (OpenCrsCode == null ? 0 : OpenCrsCode.hashCode());
    }

    private static boolean sameCode(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Both codes must be non-null and non-empty. A code made only of whitespace still passes.
     */
    public boolean isValid() {
        return OpenCrsCode != null && OpenCrsCode.length() > 0 && CrsCode != null && CrsCode.length() > 0;
    }

    public static boolean isValid(SubNoteCrsListItem item) {
        return item != null && item.isValid();
    }

    /**
     * Copies the name, both codes, ApplySeq, LectureType and profId, but not WriteTime, SecCnt or
     * SecList. profId goes through the LectureListItem's own setProfId.
     */
    public LectureListItem lectureItem() {
        LectureListItem item = new LectureListItem();
        item.CrsName = this.CrsName;
        item.OpenCrsCode = this.OpenCrsCode;
        item.CrsCode = this.CrsCode;
        item.ApplySeq = this.ApplySeq;
        item.setProfId(profId);
        item.LectureType = this.LectureType;
        return item;
    }
}
