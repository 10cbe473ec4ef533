/*
 * Holds the ordered list of sections for a course together with an optional notice item name, and
 * carries both across components as a Parcelable. Items are appended through addSectionListItem or
 * loadItems and read back by index. The parcel holds a flag byte, then the typed item list when it
 * is not empty, then the notice name.
 */
package com.galleza.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SectionListItems implements Parcelable{

    private String mNoticeName = ""; // 강의자료 파일 리스트 항목명
    // SectionListItem 객체 목록
    private final ArrayList<SectionListItem> mItems = new ArrayList<>(); // 강의목록 데이터 리스트

    public boolean hasFiles() {
        for(SectionListItem item : mItems) {
            if(item.filesAvailable()) return true;
        }

        return false;
    }

    public boolean hasNotice() {
        return mNoticeName != null && mNoticeName.length() > 0;
    }


    public String getNoticeName() {
        return mNoticeName;
    }


    public void setNoticeName(String mNoticeName) {
        this.mNoticeName = mNoticeName;
    }

    public SectionListItems(){

    }

    private SectionListItems(Parcel in){
        this();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag){
        // Writes the flag, list and name in the order readFromParcel expects; the flag lets the
        // reader skip the list when there are no items.
        if (mItems.size() > 0) {
            parcel.writeByte((byte) 0x01);
            parcel.writeTypedList(mItems);
        } else {
            parcel.writeByte((byte) 0x00);
        }
        parcel.writeString(mNoticeName);
    }

    public void readFromParcel(Parcel in) {
        if (in.readByte() == (byte) 0x01) {
            // Appends to the current mItems, so reading into a non-empty instance keeps its
            // earlier items.
            in.readTypedList(mItems, SectionListItem.CREATOR);
        }
        mNoticeName = in.readString();
    }

    public static final Creator<SectionListItems> CREATOR = new Creator<SectionListItems>() {
        @Override
        public SectionListItems createFromParcel(Parcel parcel) {
            return new SectionListItems(parcel);
        }

        @Override
        public SectionListItems[] newArray(int i) {
            return new SectionListItems[i];
        }
    };

    public void addSectionListItem(SectionListItem sectionListItem) {
        mItems.add(sectionListItem);
    }

    public void clear() {
        mItems.clear();
    }

    public int size() {
        return mItems.size();
    }

    public SectionListItem item(int idx) {
        return mItems.get(idx);
    }

    public void remove(int idx) {
        mItems.remove(idx);
    }

    /**
     * Matches by SectionListItem.equals (id, userId, CrsCode and SecNo) rather than by reference,
     * and removes only the first match.
     */
    public void remove(SectionListItem item) {
        mItems.remove(item);
    }

    /**
     * Appends without clearing; call clear first to replace the contents.
     */
    public void loadItems(List<SectionListItem> items) {
        mItems.addAll(items);
    }

    /**
     * Appends the other collection's items, sharing the same item objects, and overwrites this
     * notice name with the other's.
     */
    public void loadItems(SectionListItems other) {
        loadItems(other.getItems());
        setNoticeName(other.getNoticeName());
    }

    private ArrayList<SectionListItem> getItems() {
        return mItems;
    }

    public SectionListItem get(int idx) {
        return mItems.get(idx);
    }
}
