/*
 * Wraps one optional inline ad, held in the public field ad, and answers the player's questions
 * about it, leaving the choice of media file and companion image to a VASTSelector. Every getter
 * checks for a missing ad first and then returns null, false, -1 or a new empty list. The media
 * list comes from the dialog's values when the ad has a dialog, and from the ad's own medias
 * otherwise.
 */
package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTDialogStep;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTTrackingEvent;
import com.pelrorio.vast.model.VASTValues;

import java.util.ArrayList;
import java.util.List;

public class AdSelector {

    protected VASTSelector selector = new VASTSelector();
    public VASTInline ad;

    public VASTSelector getSelector() {
        return selector;
    }

    public boolean isVoice() {
        return ad == null ? false : ad.isVoice();
    }

    public boolean isVideo() {
        return ad == null ? false : ad.isVideo();
    }

    public String getOpenLink() {
        if (null == ad) {
            return null;
        }

        // The video click-through is preferred, and the chosen companion's click-through is used
        // only when it is null.
        String url = ad.videoClicks.clickThrough;
        if (null == url) {
            VASTCompanion companion = selector.selectCompanion(this.ad.companions);
            url = null == companion ? null : companion.clickThrough;
        }

        return url;
    }

    public VASTCompanion selectCompanion() {
        return null == ad ? null : selector.selectCompanion(ad.companions);
    }

    public String getMediaUrlIntroduction(boolean isTablet) {
        if (null == ad) {
            return null;
        }

        // A tablet asks for portrait media and a phone asks for landscape.
        String orientation = isTablet ? "portrait" : "landscape";
        VASTMedia media = selector.selectMedia(
                ad.hasDialog() ? VASTValues.getMediaValue(ad.dialog.values.values) : ad.medias,
                orientation
        );
        return media != null ? media.url : null;
    }

    public VASTMedia getMedia(boolean portrait){
        if (null == ad){
            return null;
        }
        String orientation = portrait ? "portrait" : "landscape";
        // This is the same choice as in getMediaUrlIntroduction, but it returns the whole media
        // entry and takes the orientation directly.
        return selector.selectMedia(
                ad.hasDialog() ? VASTValues.getMediaValue(ad.dialog.values.values) : ad.medias,
                orientation
        );
    }

    public int getDurationIntroduction() {
        if (null == ad) {
            return -1;
        }

        // With a dialog, the duration is read from the dialog's media values instead of the ad's
        // duration field.
        return ad.hasDialog() ? VASTValues.getDurationFromMediaValue(ad.dialog.values.values) : ad.duration;
    }

    public VASTDialogStep getDialog() {
        return null == ad ? null : ad.dialog;
    }

    public List<VASTTrackingEvent> getEvents() {
        // When an ad is set, the ad's own list object is returned, so changes made by a caller are
        // visible in the ad.
        return null == ad ? new ArrayList<VASTTrackingEvent>() : ad.events;
    }

    public List<String> getVideoClickTracking() {
        return null == ad ? new ArrayList<String>() : ad.videoClicks.clickTracking;
    }

    public List<String> getImpressions() {
        return null == ad ? new ArrayList<String>() : ad.impressions;
    }

    public List<String> getErrors() {
        return null == ad ? new ArrayList<String>() : ad.errors;
    }
}
