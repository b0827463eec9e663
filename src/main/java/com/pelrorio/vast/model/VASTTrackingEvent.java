/*
 * A small immutable record of one tracking pixel that crosses Parcels as three strings, in the
 * order event, url, offset.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tracking URL for an event name; progress events also carry an offset ("0:00:05" or "25%").
 */
public class VASTTrackingEvent implements Parcelable {
    public final String event;
    public final String url;
    public final String offset;

    public static final Creator<VASTTrackingEvent> CREATOR = new Creator<VASTTrackingEvent>() {
        public VASTTrackingEvent createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads land in event, url and
            // offset, the same order writeToParcel writes them.
            return new VASTTrackingEvent(in.readString(), in.readString(), in.readString());
        }

        public VASTTrackingEvent[] newArray(int size) {
            return new VASTTrackingEvent[size];
        }
    };

    public VASTTrackingEvent(String event, String url, String offset) {
        this.event = event;
        this.url = url;
        this.offset = offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(event);
        dest.writeString(url);
        dest.writeString(offset);
    }
}
