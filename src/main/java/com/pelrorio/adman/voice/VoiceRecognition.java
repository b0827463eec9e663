/*
 * Builds and runs a voice search session for the adman's current ad. The endpoint and ad id come
 * from the ad's extensions when present. The site id, user agent and advertising id come from the
 * adman and the loader. startSearch always aborts any earlier session first and then builds a new
 * one. stopSearch aborts the session or stops its recording, then drops it, so each start works
 * with fresh ad data.
 */
package com.pelrorio.adman.voice;

import android.util.Log;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.Region;
import com.pelrorio.core.net.Loader;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.voice.android.fd.SkippedInputStream;
import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.android.sdk.VoiceSearchListener;
import com.pelrorio.voice.android.sdk.audio.SimpleAudioByteStreamSource;
import com.pelrorio.voice.core.model.RequestModel;

import java.io.InputStream;
import java.util.Map;

public class VoiceRecognition implements IVoiceRecognition {

    public static final String ID = "Recognition";

    /**
     * Handed to the builder only when a session is built, so a change here affects the next
     * startSearch, not a running session.
     */
    public VoiceSearchListener listener;

    private IAdman adman;
    private SourceRecognition source;
    private String languageCode;
    private boolean vad;
    private Integer responseDelay;

    private static final String TAG = AdmanVoice.class.getSimpleName();

    private VoiceSearch voiceSearch;

    /**
     * Sessions default to the AUTO source, US English and VAD off. responseDelay starts as null.
     */
    public VoiceRecognition(IAdman adman) {
        this.adman = adman;
        this.source = SourceRecognition.AUTO;
        this.languageCode = Language.ENGLISH_US.code;
        this.vad = false;
    }

    @Override
    public void setListener(VoiceSearchListener listener) {
        this.listener = listener;
    }

    @Override
    public void startSearch() {
        Log.d(TAG, "startSearch");

        // Because this clears voiceSearch, the null check below is always true and a new session
        // is built on every call.
        stopSearch(true);

        if (voiceSearch == null) {
            VoiceSearch.Builder builder = new VoiceSearch.Builder();

            VASTInline ad = adman.getCurrentAd();
            String endpoint;
            // A "ResponseUrl" extension replaces the whole URL. Otherwise it is formed as <region
            // server>/<source endpoint>?language=<code>.
            if (ad != null && ad.extensions.containsKey("ResponseUrl")) {
                endpoint = ad.extensions.get("ResponseUrl").value;
            } else {
                endpoint = Region.getVoiceServer(adman.getRequest().region)
                        + "/" + source.endpoint
                        + "?language=" + languageCode;
            }

            String adId;

            // The "AdId" extension takes priority over ad.id. With no current ad the id is null.
            if (ad != null) {
                if (ad.extensions.containsKey("AdId")) {
                    adId = ad.extensions.get("AdId").value;
                } else {
                    adId = ad.id;
                }
            } else {
                adId = null;
            }


            builder.setEndpoint(endpoint);
            builder.setRequestInfo(new RequestModel(
                    1,
                    adman.getRequest().siteId,
                    adId,
                    responseDelay,
                    Loader.getUserAgent(),
                    adman.getUser().advertisingId,
                    vad));
            builder.setAudioSource(getAudioInputStream());
            builder.setServerVadWindow(0);
            builder.setCompressAudio(false);
            builder.setListener(listener);

            voiceSearch = builder.build();
        }

        voiceSearch.start();
    }

    @Override
    public void stopSearch(boolean abort) {
        // Does nothing when no session exists. In both branches the reference is cleared, so a
        // later start rebuilds.
        if (voiceSearch != null) {
            if (abort) {
                voiceSearch.abort();
            } else {
                voiceSearch.stopRecording();
            }
            voiceSearch = null;
        }
    }

    @Override
    public void setParameters(Map<String, String> data) {

    }

    /**
     * Each call opens a new capture source, so every session gets its own stream.
     */
    public InputStream getAudioInputStream() {
        SimpleAudioByteStreamSource source = new SimpleAudioByteStreamSource();
        // Drop the first 9600 bytes of captured audio
        return new SkippedInputStream(source, 9600);
    }
}
