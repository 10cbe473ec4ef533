/*
 * Immutable holder for an event's group name, page URL and banner URL that can be passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor handle the three
 * strings in the same order.
 */
package com.galleza.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {

    final public String groupName;
    final public String pageUrl;
    final public String bannerUrl;

    public Event(String groupName, String pageUrl, String bannerUrl) {
        this.groupName = groupName;
        this.pageUrl = pageUrl;
        this.bannerUrl = bannerUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupName);
        dest.writeString(pageUrl);
        dest.writeString(bannerUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Reads the strings in exactly the order writeToParcel wrote them; reordering either side
     * would swap field values.
     */
    public Event(Parcel in) {
        groupName = in.readString();
        pageUrl = in.readString();
        bannerUrl = in.readString();
    }
}
