package com.pelrorio.vast.model;

import java.util.List;

/**
 * One VAST response: its parsed ads and the raw bytes they came from.
 */
public class VAST {
    public final List<VASTAd> ads;
    /**
     * The raw response bytes, kept alongside the parsed ads.
     */
    public final byte[] byteArray;

    public VAST(List<VASTAd> ads, byte[] byteArray) {
        this.ads = ads;
        this.byteArray = byteArray;
    }

    public boolean isWrapper() {
        return getWrapper() != null;
    }

    /**
     * The first wrapper ad, or null.
     */
    public VASTWrapper getWrapper() {
        // The list order decides; a list that mixes kinds is both a wrapper and inline.
        for (VASTAd ad : ads) {
            if (ad instanceof VASTWrapper) return (VASTWrapper) ad;
        }
        return null;
    }

    public boolean isInline() {
        return getInline() != null;
    }

    /**
     * The first inline ad, or null.
     */
    public VASTInline getInline() {
        for (VASTAd ad : ads) {
            if (ad instanceof VASTInline) return (VASTInline) ad;
        }
        return null;
    }
}
