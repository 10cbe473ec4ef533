/*
 * Holds one section of a course: its number, its name and the SubNoteListItem notes under it.
 * Sections are the element type of SubNoteCrsListItem.SecList, and they parcel their note list
 * after a one-byte flag in the same way.
 */
package com.galleza.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SubNoteSecListItem implements Parcelable {
    public int SecNo;
    public String SecName;

    public final ArrayList<SubNoteListItem> NoteList = new ArrayList<>();

    public SubNoteSecListItem(final int subNoteSecNo, final String subNoteSecName) {
        this();

        SecNo = subNoteSecNo;
        SecName = subNoteSecName;
    }

    public SubNoteSecListItem() {
    }

    public SubNoteSecListItem(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(SecNo);
        dest.writeString(SecName);
        // readFromParcel reads the typed list only for a flag of 1, so both sides must keep this
        // order and value.
        if (NoteList.size() > 0) {
            dest.writeByte((byte) 1);
            dest.writeTypedList(NoteList);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    private void readFromParcel(Parcel in) {
        SecNo = in.readInt();
        SecName = in.readString();
        if (in.readByte() == 1) in.readTypedList(NoteList, SubNoteListItem.CREATOR);
    }

    /**
     * Uses the SecTime of the first note only. An empty list gives the empty string.
     */
    public String getWrittenDate() {
        return (NoteList != null && NoteList.size() > 0) ? NoteList.get(0).SecTime : "";
    }

    public static final Creator<SubNoteSecListItem> CREATOR = new Creator<SubNoteSecListItem>() {
        @Override
        public SubNoteSecListItem createFromParcel(Parcel in) {
            return new SubNoteSecListItem(in);
        }

        @Override
        public SubNoteSecListItem[] newArray(int size) {
            return new SubNoteSecListItem[size];
        }
    };


}
