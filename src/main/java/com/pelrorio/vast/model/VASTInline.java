/*
 * Models a playable ad and moves it across Parcels. The base class writes the shared ad fields
 * first, followed by the media and companion lists, the extension map as a count and then key and
 * value pairs, the skip offset, the dialog and the duration. The Parcel constructor reads the same
 * fields in the same order, so a field added to one method must be added to the other at the same
 * position. The static helper picks the playable ads out of a mixed list.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;

import com.pelrorio.vast.VASTExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ad that can be played: medias, companion banners, extensions by type, skip offset, an
 * optional voice dialog and the duration in milliseconds (-1 when unknown).
 */
public class VASTInline extends VASTAd {
    public final List<VASTMedia> medias;
    public final List<VASTCompanion> companions;
    public final Map<String, VASTExtension> extensions;
    public final VASTSkipOffset skipOffset;
    public final VASTDialogStep dialog;
    public final int duration;

    public static final Creator<VASTInline> CREATOR = new Creator<VASTInline>() {
        public VASTInline createFromParcel(Parcel in) {
            return new VASTInline(in);
        }

        public VASTInline[] newArray(int size) {
            return new VASTInline[size];
        }
    };

    public VASTInline(String id, Integer sequence, List<String> impressions, List<String> errors,
                      List<VASTTrackingEvent> events, VASTVideoClicks videoClicks, List<VASTMedia> medias,
                      List<VASTCompanion> companions, Map<String, VASTExtension> extensions,
                      VASTSkipOffset skipOffset, String adSystem, VASTDialogStep dialog, int duration, String type) {
        super(id, type, sequence, impressions, errors, events, videoClicks, adSystem);
        this.medias = medias;
        this.companions = companions;
        this.extensions = extensions;
        this.skipOffset = skipOffset;
        this.dialog = dialog;
        this.duration = duration;
    }

    public VASTInline(Parcel in) {
        super(in);
        // readList appends into an existing list, so each list is created just before it is
        // filled. The class loader lets the Parcel rebuild the element type.
        medias = new ArrayList<>();
        in.readList(medias, VASTMedia.class.getClassLoader());
        companions = new ArrayList<>();
        in.readList(companions, VASTCompanion.class.getClassLoader());
        extensions = new HashMap<>();
        // The count written first tells how many key and value pairs follow. With a count of 0 the
        // map stays empty.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            extensions.put(key, in.readParcelable(VASTExtension.class.getClassLoader()));
        }
        // readParcelable returns null where null was written, so an absent skip offset or dialog
        // survives the round trip as null.
        skipOffset = in.readParcelable(VASTSkipOffset.class.getClassLoader());
        dialog = in.readParcelable(VASTDialogStep.class.getClassLoader());
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(medias);
        dest.writeList(companions);
        // The size goes first because the Parcel constructor needs the count before the pairs. Map
        // order does not matter because each value travels with its own key.
        dest.writeInt(extensions.size());
        for (Map.Entry<String, VASTExtension> entry : extensions.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), 0);
        }
        dest.writeParcelable(skipOffset, 0);
        dest.writeParcelable(dialog, 0);
        dest.writeInt(duration);
    }

    /**
     * Voice ads listen for an answer after their audio: types voice_mobile and dialog_video.
     */
    public boolean isVoice() {
        return VASTValues.TYPE_VOICE_MOBILE.equalsIgnoreCase(type) || VASTValues.isVideo(type);
    }

    public boolean isVideo() {
        return VASTValues.isVideo(type);
    }

    public boolean hasDialog() {
        return dialog != null;
    }

    /**
     * The inline ads of the list, in order; wrappers and unknown ads are left out.
     */
    public static List<VASTInline> toVASTInline(List<VASTAd> ads) {
        // Keeps the input order, so [inline A, wrapper W, inline B] gives [A, B]. An empty list
        // gives an empty list.
        List<VASTInline> result = new ArrayList<>();
        for (VASTAd ad : ads) {
            if (ad instanceof VASTInline) result.add((VASTInline) ad);
        }
        return result;
    }
}
