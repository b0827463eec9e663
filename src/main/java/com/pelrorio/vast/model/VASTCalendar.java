/*
 * Calendar event of an ad that can be passed in a Parcel. Its five strings are written and read in
 * the same order.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A calendar event offered by an ad; begin and end are "yyyy-MM-dd HH:mm:ss".
 */
public class VASTCalendar implements Parcelable {
    public final String name;
    public final String description;
    public final String begin;
    public final String end;
    public final String timezone;

    public static final Creator<VASTCalendar> CREATOR = new Creator<VASTCalendar>() {
        public VASTCalendar createFromParcel(Parcel in) {
            // Read in write order (name, description, begin, end, timezone), so adding a field
            // means changing both places together.
            return new VASTCalendar(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        public VASTCalendar[] newArray(int size) {
            return new VASTCalendar[size];
        }
    };

    public VASTCalendar(String name, String description, String begin, String end, String timezone) {
        this.name = name;
        this.description = description;
        this.begin = begin;
        this.end = end;
        this.timezone = timezone;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no contents flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(begin);
        dest.writeString(end);
        dest.writeString(timezone);
    }
}
