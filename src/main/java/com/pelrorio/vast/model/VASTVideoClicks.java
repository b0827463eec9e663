/*
 * Holds a list of click-tracking strings and one click-through string, and makes them Parcelable.
 * writeToParcel writes an int, then the list, then the string. The Parcel constructor, which
 * CREATOR calls, reads them back in that same order.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VASTVideoClicks implements Parcelable {

    public final List<String> clickTracking;
    public final String clickThrough;

    protected int version = 0;

    /**
     * The reads must follow the order writeToParcel uses (int, list, string), or each field gets
     * the wrong bytes.
     */
    public VASTVideoClicks(Parcel in) {
        this.version = in.readInt();

        // readList fills a list that already exists, so an empty ArrayList is made first.
        this.clickTracking = new ArrayList<>();
        in.readList(this.clickTracking, String.class.getClassLoader());

        this.clickThrough = in.readString();
    }

    public VASTVideoClicks(List<String> clickTracking, String clickThrough) {
        // The given list is kept as it is, so changes the caller makes later show up here.
        this.clickTracking = clickTracking;
        this.clickThrough = clickThrough;
    }

    @Override
    public int describeContents() {
        return version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(0);
        dest.writeList(clickTracking);
        dest.writeString(clickThrough);
    }

    public static final Creator<VASTVideoClicks> CREATOR = new Creator<VASTVideoClicks>() {
        @Override
        public VASTVideoClicks createFromParcel(Parcel in) {
            return new VASTVideoClicks(in);
        }

        @Override
        public VASTVideoClicks[] newArray(int size) {
            return new VASTVideoClicks[size];
        }
    };
}
