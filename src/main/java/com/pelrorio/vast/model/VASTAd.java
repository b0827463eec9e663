/*
 * Holds one parsed ad and carries it across an Android Parcel: its id, type, sequence, impression
 * and error URL lists, tracking events, video clicks and ad system. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them: version, id, type, sequence, the three
 * lists, videoClicks, then adSystem. Changing one side without the other shifts every later field.
 * The static helpers turn numeric and clock-style text into ints, and VASTSkipOffset.parse also
 * uses them.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VASTAd implements Parcelable {

    public final String id;
    public final String type;
    public final Integer sequence;
    public final List<String> impressions;
    public final List<String> errors;
    public final List<VASTTrackingEvent> events;
    public final VASTVideoClicks videoClicks;
    public final String adSystem;

    protected int version = 0;

    public static final Creator<VASTAd> CREATOR = new Creator<VASTAd>() {
        public VASTAd createFromParcel(Parcel in) {
            return new VASTAd(in);
        }

        public VASTAd[] newArray(int size) {
            return new VASTAd[size];
        }
    };

    public VASTAd(Parcel in) {
        version = in.readInt();
        id = in.readString();
        type = in.readString();
        sequence = in.readInt();

        impressions = new ArrayList<String>();
        in.readList(impressions,String.class.getClassLoader());

        errors = new ArrayList<String>();
        in.readList(errors,String.class.getClassLoader());

        events = new ArrayList<VASTTrackingEvent>();
        in.readList(events,VASTTrackingEvent.class.getClassLoader());

        videoClicks = in.readParcelable(VASTVideoClicks.class.getClassLoader());
        adSystem = in.readString();
    }

    public VASTAd(String id,
                  String type,
                  Integer sequence,
                  List<String> impressions,
                  List<String> errors,
                  List<VASTTrackingEvent> events,
                  VASTVideoClicks videoClicks,
                  String adSystem) {
        this.id = id;
        this.type = type;
        this.sequence = sequence;
        this.impressions = impressions;
        this.errors = errors;
        this.events = events;
        this.videoClicks = videoClicks;
        this.adSystem = adSystem;
    }

    @Override
    public int describeContents() {
        // Reports version as the contents flags; it is 0 unless a parcel supplied another value.
        return version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeString(id);
        dest.writeString(type);
        // A null sequence is written as 0, so it comes back as 0, not null.
        dest.writeInt(sequence == null ? 0 : sequence);
        dest.writeList(impressions);
        dest.writeList(errors);
        dest.writeList(events);
        dest.writeParcelable(videoClicks,0);
        dest.writeString(adSystem);
    }

    /**
     * Returns text parsed as an int, or the given default when parsing throws
     * NumberFormatException: ("12", -1) gives 12, ("1a", -1) gives -1.
     */
    public static int intValueOfDef(String text,int value) {
        try {
            value = Integer.valueOf(text);
        } catch (NumberFormatException exception) {
            // Nothing to do
        }
        return value;
    }

    /**
     * Reads h:m:s from the right, so "5" is 5 s and "1:05" is 65 s, then adds the digits after the
     * first dot as a plain millisecond count. For example, "00:01:05.250" gives (60 + 5) * 1000 +
     * 250 = 65250, while a ".5" suffix adds only 5.
     */
    public static int stringTime2Milliseconds(String offset) {
        String[] split = offset.split("\\.");
        int msc = 0;
        String[] time = null;
        // String.split drops trailing empty strings, so input made only of dots yields an empty
        // array.
        if(split.length > 0) {
            time = split[0].split(":");
        } else {
            time = new String[0];
        }

        if(split.length > 1) {
            msc = intValueOfDef(split[1],0);
        }

        int l = time.length;

        int h = -1;
        int m = -1;
        int s = -1;

        if(l > 0) {
            s = intValueOfDef(time[l - 1],-1);
        }
        if(l > 1) {
            m = intValueOfDef(time[l - 2],-1);
        }
        if(l > 2) {
            h = intValueOfDef(time[l - 3],-1);
        }
        // Returns -1 only when no field parses, as for "abc"; otherwise an unparsable or negative
        // field counts as 0.
        if( h < 0 && m < 0 && s < 0 ) {
            return -1;
        }
        if( h < 0 ) h = 0;
        if( m < 0 ) m = 0;
        if( s < 0 ) s = 0;
        return ( h * 60 * 60 + m * 60 + s ) * 1000 + msc;
    }
}
