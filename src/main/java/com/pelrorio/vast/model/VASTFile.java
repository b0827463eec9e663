/*
 * A media file reference, a URL with its type, carried across a Parcel as a version int, url and
 * type in that order.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VASTFile implements Parcelable {

    public final String url;
    public final String type;

    protected int version = 0;

    public static Parcelable.Creator<VASTFile> CREATOR = new Parcelable.Creator<VASTFile>() {
        public VASTFile createFromParcel(Parcel in) {
            return new VASTFile(in);
        }

        public VASTFile[] newArray(int size) {
            return new VASTFile[size];
        }
    };

    public VASTFile(Parcel in) {
        version = in.readInt();
        url = in.readString();
        type = in.readString();
    }

    public VASTFile(String url, String type) {
        this.url = url;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A literal 0 is written in place of version, so a copy read back always has version 0,
        // which describeContents then returns.
        dest.writeInt(0);
        dest.writeString(url);
        dest.writeString(type);
    }
}
