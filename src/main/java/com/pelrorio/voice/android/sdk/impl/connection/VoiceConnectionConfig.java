/*
 * Copies the settings a connection needs out of a VoiceSearch.Builder into an immutable object.
 * The endpoint string is parsed into a Uri once, at that point.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

import android.net.Uri;

import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.core.model.RequestModel;

/**
 * The settings of a VoiceSearch.Builder that a connection needs.
 */
public class VoiceConnectionConfig {
    private final Uri endpoint;
    private final RequestModel requestInfo;
    private final boolean compressAudio;
    private final int receivingTimeout;

    private VoiceConnectionConfig(Uri endpoint, RequestModel requestInfo, boolean compressAudio, int receivingTimeout) {
        this.endpoint = endpoint;
        this.requestInfo = requestInfo;
        this.compressAudio = compressAudio;
        this.receivingTimeout = receivingTimeout;
    }

    public static VoiceConnectionConfig fromVoiceSearchBuilder(VoiceSearch.Builder builder) {
        // The builder's searchingMaxDuration becomes the receiving timeout. All values are read
        // once here, so later reassignments of the builder's fields do not reach this config.
        return new VoiceConnectionConfig(Uri.parse(builder.getEndpoint()), builder.requestInfo,
                builder.compressAudio, builder.searchingMaxDuration);
    }

    public Uri getEndpoint() {
        return endpoint;
    }

    public RequestModel getRequestInfo() {
        return requestInfo;
    }

    public boolean isCompressAudio() {
        return compressAudio;
    }

    public int getReceivingTimeout() {
        return receivingTimeout;
    }
}
