/*
 * Describes one media file of an ad and moves it through Parcels. The base class handles url and
 * type, and the fields here follow them in a fixed order.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;

/**
 * A MediaFile: its url and type, with bitrate, size and orientation to choose among them; intro
 * and outro are image urls shown around a video.
 */
public class VASTMedia extends VASTFile {
    public final int bitrate;
    public final int width;
    public final int height;
    public final String id;
    public final String orientation;
    public final String delivery;
    public final String intro;
    public final String outro;

    public static final Creator<VASTMedia> CREATOR = new Creator<VASTMedia>() {
        public VASTMedia createFromParcel(Parcel in) {
            return new VASTMedia(in);
        }

        public VASTMedia[] newArray(int size) {
            return new VASTMedia[size];
        }
    };

    public VASTMedia(String url, String type, int bitrate, int width, int height, String id,
                     String orientation, String delivery, String intro, String outro) {
        super(url, type);
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.id = id;
        this.orientation = orientation;
        this.delivery = delivery;
        this.intro = intro;
        this.outro = outro;
    }

    public VASTMedia(Parcel in) {
        super(in);
        // These reads must mirror writeToParcel exactly: three ints, then five strings. A mismatch
        // would shift every later field into the wrong slot.
        bitrate = in.readInt();
        width = in.readInt();
        height = in.readInt();
        id = in.readString();
        orientation = in.readString();
        delivery = in.readString();
        intro = in.readString();
        outro = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(bitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(id);
        dest.writeString(orientation);
        dest.writeString(delivery);
        dest.writeString(intro);
        dest.writeString(outro);
    }

    @Override
    public String toString() {
        // For example, bitrate 128 in landscape prints as "url (audio/mpeg, 128, landscape)";
        // width and height are left out.
        return url + " (" + type + ", " + bitrate + ", " + orientation + ")";
    }
}
