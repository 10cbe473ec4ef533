/*
 * Parcelable wrapper for a single integer, the professor selection status of a lecture list.
 * writeToParcel and readFromParcel handle only that int, so an instance survives a parcel round
 * trip unchanged. The no-argument constructor leaves the status at 0.
 */
package com.galleza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LectureListMeta implements Parcelable {
    private int professorSelectionStatus;

    public int getProfessorSelectionStatus() {
        return professorSelectionStatus;
    }

    public void setProfessorSelectionStatus(int professorSelectionStatus) {
        this.professorSelectionStatus = professorSelectionStatus;
    }

    public LectureListMeta() {
    }

    public LectureListMeta(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(professorSelectionStatus);
    }

    /**
     * Reads back the single int written by writeToParcel.
     */
    private void readFromParcel(Parcel in) {
        professorSelectionStatus = in.readInt();
    }

    public static final Creator<LectureListMeta> CREATOR = new Creator<LectureListMeta>() {
        @Override
        public LectureListMeta createFromParcel(Parcel in) {
            return new LectureListMeta(in);
        }

        @Override
        public LectureListMeta[] newArray(int size) {
            return new LectureListMeta[size];
        }
    };
}
