/*
 * Holds one companion banner and carries it across Android Parcels. The base class stores the URL
 * and type, and the type is mirrored into creativeType.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;

/**
 * A companion banner: a static image (its creative type is the file type) and where a click on it
 * leads.
 */
public class VASTCompanion extends VASTFile {
    public final String creativeType;
    public final int width;
    public final int height;
    public final String clickThrough;

    /**
     * Rebuilds companions through the Parcel constructor, so its reads must follow the write order
     * of writeToParcel.
     */
    public static final Creator<VASTCompanion> CREATOR = new Creator<VASTCompanion>() {
        public VASTCompanion createFromParcel(Parcel in) {
            return new VASTCompanion(in);
        }

        public VASTCompanion[] newArray(int size) {
            return new VASTCompanion[size];
        }
    };

    public VASTCompanion(String url, String creativeType, int width, int height, String clickThrough) {
        super(url, creativeType);
        this.creativeType = creativeType;
        this.width = width;
        this.height = height;
        this.clickThrough = clickThrough;
    }

    public VASTCompanion(Parcel in) {
        super(in);
        // The base class has already read the type, so it is reused rather than written a second
        // time. The reads after it must stay in the order writeToParcel writes them.
        creativeType = type;
        width = in.readInt();
        height = in.readInt();
        clickThrough = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(clickThrough);
    }

    @Override
    public String toString() {
        // For example, a 300x250 image prints as "url (image/png, 300x250)".
        return url + " (" + creativeType + ", " + width + "x" + height + ")";
    }
}
