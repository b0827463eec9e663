/*
 * Runs one voice recognition session at a time through the voice SDK and relays its callbacks to a
 * single listener. setParameters must run before start, which copies the stored endpoint, ids and
 * delay into the request. start then picks an injected stream or a fresh default audio source and
 * builds the session. stop ends the session by aborting or by finishing recording, then drops the
 * session and both streams, so the next start builds everything anew.
 */
package com.pelrorio.adman.recognition;

import android.os.Bundle;
import android.util.Log;

import com.pelrorio.voice.android.fd.SkippedInputStream;
import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.android.sdk.VoiceSearchInfo;
import com.pelrorio.voice.android.sdk.VoiceSearchListener;
import com.pelrorio.voice.android.sdk.audio.SimpleAudioByteStreamSource;
import com.pelrorio.voice.core.model.RequestModel;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

import java.io.InputStream;

public class VoiceRecognition implements IVoiceRecognition {
    private static final String TAG = VoiceRecognition.class.getSimpleName();
    private IVoiceRecognitionListener listener;
    private String endpoint;
    private Integer site_id;
    private String ad_id;
    private Integer responseDelay;
    private String user_agent;
    private String advertising_id;
    private boolean vad;
    private VoiceSearch voiceSearch;
    private VoiceSearchListenerImpl voiceListener;
    private String lastTranscription;
    /**
     * Stream the current session reads from, exposed by getStreamAudio; it is null before the
     * first start and after stop.
     */
    private InputStream audioInputStream;
    /**
     * Stream injected through setStreamAudio; only the next start uses it, because stop clears it.
     */
    private InputStream audioExternal;

    public VoiceRecognition() {
        voiceListener = new VoiceSearchListenerImpl();
    }


    @Override
    public void setListener(IVoiceRecognitionListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        Log.d(TAG, "start, voiceSearch: " + (voiceSearch == null));
        // A second start while a session exists is ignored rather than replacing that session.
        if(voiceSearch != null) {
            Log.w(TAG, "start, voiceSearch != null");
            return;
        }
        lastTranscription = "";

        if (voiceSearch == null) {
            VoiceSearch.Builder builder = new VoiceSearch.Builder();
            builder.setEndpoint(endpoint);
            // responseDelay is boxed and only assigned in setParameters, so calling start before
            // that throws here. A delay of 3 passes through as the double 3.0.
            builder.setRequestInfo(new RequestModel(1, site_id, ad_id, Double.parseDouble(responseDelay.toString()), user_agent, advertising_id, vad));
            // An injected stream takes precedence; otherwise each session gets its own newly built
            // default source.
            audioInputStream = audioExternal != null ? audioExternal: getAudioInputStream();
            builder.setAudioSource(audioInputStream);
            builder.setServerVadWindow(0);
            builder.setCompressAudio(false);
            builder.setListener(voiceListener);
            voiceSearch = builder.build();
        }
        voiceSearch.start();
    }

    @Override
    public void stop(boolean abort) {
        Log.d(TAG, "stop");
        if(voiceSearch != null) {
            if (abort) {
                voiceSearch.abort();
            } else {
                voiceSearch.stopRecording();
            }
            // Cleared so that a later start passes the guard and builds a new session. With no
            // session, stop only clears the transcription.
            voiceSearch = null;
            audioInputStream = null;
            audioExternal = null;
        }
        if(lastTranscription != null) {
            lastTranscription = null;
        }
    }

    @Override
    public void setParameters(Bundle parameters) {
        // A null bundle keeps the previous values.
        if(parameters == null) {
            return;
        }
        endpoint = parameters.getString("adman.vast.EndpointVR");
        ad_id = parameters.getString("adman.vast.AdId");
        // Missing keys fall back to Bundle defaults: null for strings, false for vad, and 0 for
        // site id and delay.
        responseDelay = parameters.getInt("adman.vast.ResponseDelay", 0);
        vad = parameters.getBoolean("adman.vad");
        site_id = parameters.getInt("adman.request.SiteId");
        user_agent = parameters.getString("adman.DeviceInfo");
        advertising_id = parameters.getString("adman.AdvertisingId");
    }

    @Override
    public InputStream getStreamAudio() {
        return audioInputStream;
    }

    @Override
    public void setStreamAudio(InputStream audioInputStream) {
        audioExternal = audioInputStream;
    }

    /**
     * Wraps a new default audio source with a fixed minimum size, once per session that has no
     * injected stream.
     */
    private InputStream getAudioInputStream() {
        SimpleAudioByteStreamSource simpleAudioStream = new SimpleAudioByteStreamSource();
        int minSizeDefault = 9600;
        return new SkippedInputStream(simpleAudioStream, minSizeDefault);
    }



    /**
     * Forwards each SDK callback to whatever listener is set at call time and drops the SDK info
     * objects. With no listener set, the callback is discarded.
     */
    class VoiceSearchListenerImpl implements VoiceSearchListener {
        @Override
        public void onTranscriptionUpdate(TranscriptModel result) {
            // Only the latest chunk is forwarded; lastTranscription is not updated here.
            String lastChunk = result.getTranscript();
            if(listener != null) {
                listener.onTranscriptionUpdate(lastChunk);
            }
        }

        @Override
        public void onResponse(ResponseModel responseModel, VoiceSearchInfo info) {
            String action = responseModel.getAction();
            String transcript = responseModel.getTranscript();
            if(listener != null) {
                listener.onResponse(action, transcript);
            }
        }

        @Override
        public void onError(Throwable e, VoiceSearchInfo info) {
            if(listener != null) {
                listener.onError(e);
            }
        }

        @Override
        public void onAbort(VoiceSearchInfo info) {
            if(listener != null) {
                listener.onAbort();
            }
        }

        @Override
        public void onRecordingStarted() {
            if(listener != null) {
                listener.onRecordingStarted();
            }
        }

        @Override
        public void onRecordingStopped() {
            if(listener != null) {
                listener.onRecordingStopped();
            }
        }
    }
}
