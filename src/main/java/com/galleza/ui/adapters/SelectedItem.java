/*
 * Parcelable selection state: one flag for an item and one flag for each of its sub-items. It is
 * written as ints in this order: the item flag, the sub-item count, then one int per sub-item.
 */
package com.galleza.ui.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SelectedItem implements Parcelable {
    public boolean item;

    public ArrayList<Boolean> subItems = new ArrayList<>();

    /**
     * Used by CREATOR to rebuild an instance from a parcel.
     */
    private SelectedItem(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    public SelectedItem() {

    }

    public SelectedItem(boolean item) {
        this();
        this.item = item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(item ? 1 : 0);
        parcel.writeInt(subItems.size());
        for (Boolean subItem : subItems) {
            // A null element in subItems throws NullPointerException when unboxed.
            parcel.writeInt(subItem ? 1 : 0);
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them, and any positive int reads as
     * true. Sub-items are cleared first, so reading into an existing instance replaces its list
     * instead of appending to it.
     */
    public void readFromParcel(Parcel parcel) {
        item = parcel.readInt() > 0;
        subItems.clear();
        final int subItemsCount = parcel.readInt();
        for (int i = 0; i< subItemsCount; i++) {
            subItems.add(parcel.readInt() > 0);
        }

    }

    public static final Creator<SelectedItem> CREATOR = new Creator<SelectedItem>() {
        @Override
        public SelectedItem createFromParcel(Parcel parcel) {
            return new SelectedItem(parcel);
        }

        @Override
        public SelectedItem[] newArray(int i) {
            return new SelectedItem[i];
        }
    };
}
