/*
 * Describes one downloadable file of a lecture section: its course and section, a display name,
 * and a URL string. getUri parses that string. The offline helpers look the file up in download
 * storage by course name, section name and file name, optionally creating it. It is Parcelable,
 * and the Parcel constructor reads the fields in the same order writeToParcel writes them.
 */
package com.galleza.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galleza.utils.PathUtils;

public class SectionFile implements Parcelable {

    public final String CrsCode;
    public final String CrsName;
    public final int SecNo;
    public final String SecName;

    public final String name;
    public final String url;

    /**
     * The last argument is stored as url, which is the string getUri parses.
     */
    public SectionFile(String CrsCode, String CrsName, int SecNo, String SecName, String name, String uuid) {
        this.CrsCode = CrsCode;
        this.CrsName = CrsName;
        this.SecNo = SecNo;
        this.SecName = SecName;
        this.name = name;
        this.url = uuid;
    }

    public SectionFile(LectureListItem lecture, SectionListItem section, String name, String uuid) {
        this(lecture.CrsCode, lecture.CrsName, section.SecNo, section.SecName, name, uuid);
    }

    public Uri getUri() {
        return Uri.parse(url);
    }

    /**
     * The create flag is passed through to PathUtils; course and section names, not their codes,
     * are the lookup keys.
     */
    public CachedDocumentFile offlineFile(final boolean create) {
        return PathUtils.getDownloadFile(CrsName, SecName, name, create);
    }

    /**
     * Looks up without creating, so a missing file yields false rather than being made; a null
     * lookup result also counts as absent.
     */
    public boolean offlineFileExists() {
        CachedDocumentFile file = PathUtils.getDownloadFile(CrsName, SecName, name, false);
        return file != null && file.exists();
    }

    //---------------------------------------------------------------------------------------------Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes name and url first, then the course and section fields; the Parcel constructor must
     * read them in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(url);
        out.writeString(CrsCode);
        out.writeString(CrsName);
        out.writeInt(SecNo);
        out.writeString(SecName);
    }

    public SectionFile(Parcel in) {
        name = in.readString();
        url = in.readString();
        CrsCode = in.readString();
        CrsName = in.readString();
        SecNo = in.readInt();
        SecName = in.readString();
    }

    public static final Creator<SectionFile> CREATOR = new Creator<SectionFile>() {
        @Override
        public SectionFile createFromParcel(Parcel in) {
            return new SectionFile(in);
        }

        @Override
        public SectionFile[] newArray(int size) {
            return new SectionFile[size];
        }
    };
}
