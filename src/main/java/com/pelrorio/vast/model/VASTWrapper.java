package com.pelrorio.vast.model;

import java.util.List;

/**
 * An ad that points to another VAST document; its tracking is merged into the inline ad found
 * there.
 */
public class VASTWrapper extends VASTAd {
    public final String adTagURI;

    public VASTWrapper(String id, Integer sequence, List<String> impressions, List<String> errors,
                       List<VASTTrackingEvent> events, VASTVideoClicks videoClicks, String adTagURI, String adSystem) {
        // The type is always "wrapper". toVASTInline drops wrappers by class, not by this type.
        super(id, "wrapper", sequence, impressions, errors, events, videoClicks, adSystem);
        this.adTagURI = adTagURI;
    }
}
