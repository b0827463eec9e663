/*
 * Runs one voice search as a sequence of Runnable events on a main-looper Handler.
 * StartSearchEvent opens the connection and starts a ByteSplitter that feeds the audio to a volume
 * meter and, through WavEncoderRunner, to the connection's audio queue. Connection and splitter
 * callbacks post further events: a stop request or server audio stop moves the state from STARTED
 * to SEARCHING, and a response, error or abort ends in FINISHED, ERROR or ABORTED. Each of these
 * three calls completeStop, reports to the listener and clears pending events. After a terminal
 * callback sets isFinished, postSearchEvent drops any new events.
 */
package com.pelrorio.voice.android.sdk.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.android.sdk.VoiceSearchInfo;
import com.pelrorio.voice.android.sdk.VoiceSearchListener;
import com.pelrorio.voice.android.sdk.VoiceSearchState;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteSplitter;
import com.pelrorio.voice.android.sdk.impl.connection.AuthenticationException;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnection;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnectionConfig;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnectionFactory;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;
import com.pelrorio.voice.core.util.Utils;

import java.io.InputStream;
import java.util.concurrent.TimeoutException;

public class VoiceSearchImpl extends VoiceSearch {

    public static final String LOG_TAG = "VOICE_DEBUG";
    /**
     * Static, so the value assigned by the most recently constructed instance is the one every
     * instance prints.
     */
    private static boolean sendRequestInfoInHttpHeader = false;
    /**
     * Every event runs on the main thread in posting order, so state changes made inside events
     * never overlap each other.
     */
    private final Handler searchEventHandler = new Handler(Looper.getMainLooper());
    private VoiceSearchListener listener;
    private VoiceConnection voiceConnection;
    private volatile VoiceSearchState state = VoiceSearchState.STATE_INIT;
    private ByteSplitter byteSplitter;
    private CalculateVolumeByteOutput calculateVolumeOutput = new CalculateVolumeByteOutput();

    private VoiceSearchInfo.Builder searchInfoBuilder;

    private long startTime;
    /**
     * Once true, postSearchEvent drops new events. Events that are already queued still run unless
     * they are removed.
     */
    private volatile boolean isFinished;

    private final InputStream audioInputStream;
    private final VoiceConnectionConfig connectionConfig;
    private final boolean compressAudio;
    /**
     * Milliseconds, as printed by getConfigAsString. It is both the delay before a VAD check and
     * the silence limit that check tests, and zero takes special paths in vadCheckRunnable.
     */
    private final long serverVadWindow;
    /**
     * In this class it is only assigned MANUAL (by stopRecording) or SERVER (by AudioStopEvent).
     * The last assignment wins.
     */
    private volatile VoiceSearchInfo.VadSource vadSource;
    private String inputLanguageEnglishName;
    private String inputLanguageIetfTag;

    public VoiceSearchImpl(VoiceSearch.Builder builder) {
        setState(VoiceSearchState.STATE_INIT);

        this.audioInputStream = builder.audioInputStream;

        this.compressAudio = builder.compressAudio;
        this.connectionConfig = VoiceConnectionConfig.fromVoiceSearchBuilder(builder);
        this.serverVadWindow = builder.serverVadWindow;
        this.listener = builder.listener;
        this.inputLanguageEnglishName = builder.inputLanguageEnglishName;
        this.inputLanguageIetfTag = builder.inputLanguageIetfTag;
        this.sendRequestInfoInHttpHeader = builder.sendRequestInfoInHttpHeader;
        this.searchInfoBuilder = new VoiceSearchInfo.Builder();
    }

    /**
     * Never updated, so the VAD check compares the elapsed time against zero.
     */
    private volatile long lastPartialDuration = 0;

    private void postSearchEvent(Runnable r, long delay) {
        if (!isFinished) {
            searchEventHandler.postDelayed(r, delay);
        }
    }

    private void postSearchEvent(Runnable r) {
        postSearchEvent(r, 0);
    }

    /**
     * A null runnable removes every pending event of this search.
     */
    private void removeSearchEvent(Runnable r) {
        if (r == null) {
            searchEventHandler.removeCallbacksAndMessages(null);
        } else {
            searchEventHandler.removeCallbacks(r);
        }
    }

    public void start() {
        if (debug) {
            Log.d(LOG_TAG, "start() called ");
        }
        // This only queues the start. The connection and splitter are created later on the main
        // thread.
        postSearchEvent(new StartSearchEvent());
    }

    private class StartSearchEvent implements Runnable {

        @Override
        public void run() {
            if (debug) {
                Log.d(LOG_TAG, "Starting VoiceSearch with config: \n" + getConfigAsString());
            }
            setState(VoiceSearchState.STATE_STARTED);
            // The connection must exist first, because setupBytePump hands its audio queue to
            // WavEncoderRunner. startTime is taken only after the splitter has started.
            startConnection();
            setupBytePump();
            byteSplitter.start();
            startTime = getTimestamp();
            searchInfoBuilder.withStartTime(startTime);
            if (listener != null) {
                listener.onRecordingStarted();
            }
        }
    }

    public void stopRecording() {
        if (debug) {
            Log.d(LOG_TAG, "stopRecording() called " + Utils.getStackTrace());
        }
        // The source is recorded at once on the caller's thread, so it is kept even if the queued
        // StopRecordingEvent is dropped or returns early.
        markVadTimestamp(VoiceSearchInfo.VadSource.MANUAL);
        postSearchEvent(new StopRecordingEvent());
    }

    private class StopRecordingEvent implements Runnable {

        @Override
        public void run() {
            if(debug) {
                Log.d(LOG_TAG, "StopRecordingEvent.run() called");
            }
            // Guards against a double stop. If stopRecording and AudioStopEvent both queue a
            // StopRecordingEvent, the first moves the state to SEARCHING and the second returns
            // here.
            if(state != VoiceSearchState.STATE_STARTED) {
                return;
            }
            removeSearchEvent(vadCheckRunnable);
            setState(VoiceSearchState.STATE_SEARCHING);
            // This only clears the read flag. The pump then closes the input and queues the stop
            // marker to each output, while the connection stays open to await the response.
            byteSplitter.stopReading();
            searchInfoBuilder.withRecordingEndTime(getTimestamp());
            if (listener != null) {
                listener.onRecordingStopped();
            }
        }
    }

    public void abort() {
        if (debug) {
            Log.d(LOG_TAG, "abort() called " + Utils.getStackTrace());
        }
        // Drops every pending event, including a queued response or error event.
        removeSearchEvent(null);
        // The abort event is queued even when a terminal event that was queued, and is now
        // dropped, already refuses later events; once a terminal event has run, there is nothing
        // to abort.
        if (state != VoiceSearchState.STATE_FINISHED && state != VoiceSearchState.STATE_ERROR && state != VoiceSearchState.STATE_ABORTED) {
            // Uses the Handler directly rather than postSearchEvent, so the abort still runs when
            // an earlier callback has already set isFinished.
            searchEventHandler.post(new AbortSearchEvent());
        }
        // Set after posting, so later events are refused.
        isFinished = true;
    }

    private class AbortSearchEvent implements Runnable {
        @Override
        public void run() {
            setState(VoiceSearchState.STATE_ABORTED);
            completeStop();
            searchInfoBuilder.withEndTime(getTimestamp());
            if (listener != null) {
                listener.onAbort(searchInfoBuilder.build());
            }
            // Clears any event posted while aborting and drops the listener, so no callback
            // follows onAbort.
            cleanUp();
        }
    }

    private void startConnection() {
        voiceConnection = VoiceConnectionFactory.createConnectionForConfig(connectionConfig);
        voiceConnection.setListener(voiceConnectionListener);
        voiceConnection.start();
    }

    private void setupBytePump() {
        // Audio flows from the input stream through the splitter into the connection's queue.
        // calculateVolumeOutput gets its own copy of each read, because distributeBytes fills a
        // separate pooled buffer for each output.
        ByteOutput wavEncoderRunner = new WavEncoderRunner(voiceConnection.getAudioDataInputQueue());
        byteSplitter = new ByteSplitter.Builder(audioInputStream)
                .errorListener(byteSplitterErrorListener)
                .output(calculateVolumeOutput)
                .output(wavEncoderRunner)
                .build();
    }

    private final ByteSplitter.ErrorListener byteSplitterErrorListener = new ByteSplitter.ErrorListener() {

        @Override
        public void onInputError(Exception e) {
            postSearchEvent(new SearchErrorEvent(e, VoiceSearchInfo.ErrorType.AUDIO));
            // Set after posting, so the error event itself is queued but later events are refused.
            isFinished = true;
        }
    };

    private final VoiceConnection.Listener voiceConnectionListener = new VoiceConnection.Listener() {
        @Override
        public void onAudioStop() {
            postSearchEvent(new AudioStopEvent());
        }


        @Override
        public void onPartialTranscript(TranscriptModel partialTranscription) {
            postSearchEvent(new PartialTranscriptReceivedEvent(partialTranscription));
        }

        @Override
        public void onResponse(ResponseModel response, String rawResponse) {
            if(debug) {
                Log.d(LOG_TAG, "onResponse() called " + Utils.getStackTrace());
            }
            postSearchEvent(new SearchResponseEvent(response, rawResponse));
            isFinished = true;
        }

        @Override
        public void onConnectionError(String message, Throwable ex) {
            if(debug) {
                Log.d(LOG_TAG, "onConnectionError() called " + Utils.getStackTrace());
            }
            // An AuthenticationException is reported as AUTHENTICATION; any other throwable is
            // reported as NETWORK.
            postSearchEvent(new SearchErrorEvent(ex, ex instanceof AuthenticationException ? VoiceSearchInfo.ErrorType.AUTHENTICATION : VoiceSearchInfo.ErrorType.NETWORK));
            isFinished = true;
        }

        @Override
        public void onConnectionTimeout() {
            if(debug) {
                Log.d(LOG_TAG, "onConnectionTimeout() called " + Utils.getStackTrace());
            }
            postSearchEvent(new SearchErrorEvent(new TimeoutException(), VoiceSearchInfo.ErrorType.TIMEOUT));
            isFinished = true;
        }
    };

    private class AudioStopEvent implements Runnable {

        @Override
        public void run() {
            removeSearchEvent(vadCheckRunnable);
            // The source is marked SERVER before the check, so it replaces MANUAL even when
            // recording had already been stopped by hand.
            markVadTimestamp(VoiceSearchInfo.VadSource.SERVER);
            // After a manual stop the splitter is no longer reading, so no second stop is queued.
            if(byteSplitter.isReading()) {
                if(debug) {
                    Log.d(LOG_TAG,"** Received safeToStopAudio");
                }
                postSearchEvent(new StopRecordingEvent());
            }
        }
    }

    private class PartialTranscriptReceivedEvent implements Runnable {

        private final TranscriptModel partialTranscription;

        private PartialTranscriptReceivedEvent(TranscriptModel partialTranscription) {
            this.partialTranscription = partialTranscription;
        }

        @Override
        public void run() {
            // Each partial transcript cancels the pending check and reschedules it serverVadWindow
            // ms later, so the check only runs after a full window with no new partial. With a
            // 2000 ms window and partials at 1.0 s and 2.5 s, it fires at 4.5 s.
            removeSearchEvent(vadCheckRunnable);
            if (listener != null) {
                listener.onTranscriptionUpdate(partialTranscription);
            }
            if(debug) {
                Log.d(LOG_TAG, "Received partial translation - posting vadCheckRunnable");
            }
            postSearchEvent(vadCheckRunnable, serverVadWindow);
        }
    }


    private class SearchResponseEvent implements Runnable {

        private final ResponseModel response;
        private final String rawResponse;

        private SearchResponseEvent(ResponseModel response, String rawResponse) {
            this.response = response;
            this.rawResponse = rawResponse;
        }

        @Override
        public void run() {
            // The state is set first, so a vadCheckRunnable or StopRecordingEvent that runs later
            // sees FINISHED and does nothing.
            setState(VoiceSearchState.STATE_FINISHED);
            completeStop();
            searchInfoBuilder.setVadSource(VoiceSearchImpl.this.vadSource);
            searchInfoBuilder.withContentBody(rawResponse);
            searchInfoBuilder.withEndTime(getTimestamp());
            listener.onResponse(response, searchInfoBuilder.build());
            cleanUp();
        }
    }

    private class SearchErrorEvent implements Runnable {
        private final Throwable ex;
        private final VoiceSearchInfo.ErrorType errorType;

        private SearchErrorEvent(Throwable ex, VoiceSearchInfo.ErrorType errorType) {
            this.ex = ex;
            this.errorType = errorType;
        }

        @Override
        public void run() {
            setState(VoiceSearchState.STATE_ERROR);
            completeStop();
            searchInfoBuilder.setVadSource(vadSource);
            searchInfoBuilder.withError(errorType, ex);
            searchInfoBuilder.withEndTime(getTimestamp());
            if (listener != null) {
                listener.onError(ex, searchInfoBuilder.build());
            }
            cleanUp();
        }
    }

    private Runnable vadCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // lastPartialDuration stays 0, so the test below reduces to duration >
            // serverVadWindow. With a 1500 ms window and 1800 ms elapsed, 1800 > 1500 passes.
            long duration = getTimestamp() - startTime;
            if(debug) {
                Log.d(LOG_TAG, "vadCheckRunnable.run() called with lastPartialDuration: " + lastPartialDuration + " search duration: " + duration + " vadSource: " + vadSource);
            }
            if (state != VoiceSearchState.STATE_STARTED) {
                return;
            }
            // When the test passes, only a LOCAL source stops recording. MANUAL, SERVER or null
            // only return or log.
            if (serverVadWindow == 0 || Math.abs(duration - lastPartialDuration) > serverVadWindow) {
                if (vadSource == VoiceSearchInfo.VadSource.LOCAL) {
                    if(debug) {
                        Log.d(LOG_TAG, "*** vadCheckRunnable.run() local vad called, stopping recording " + Utils.getStackTrace());
                    }
                    postSearchEvent(new StopRecordingEvent());
                } else {
                    if (serverVadWindow == 0) {
                        return;
                    }
                    if(debug) {
                        Log.d(LOG_TAG, "vadCheckRunnable.run() exiting with vadSource: " + vadSource);
                    }
                }
            }
        }
    };


    private void markVadTimestamp(VoiceSearchInfo.VadSource vadSource) {
        // A null source is ignored, so the previously recorded source is kept.
        if (vadSource != null) {
            this.vadSource = vadSource;
            if(debug) {
                Log.d(LOG_TAG, "markVadTimestamp() called with " + vadSource.toString() + Utils.getStackTrace());
            }
        }
    }


    private void completeStop() {
        // Both fields can be null when abort runs before StartSearchEvent, because abort removes
        // the queued start event. stopAll clears the read flag and interrupts every output thread.
        if (byteSplitter != null) {
            byteSplitter.stopAll();
        }
        if (voiceConnection != null && voiceConnection.isRunning()) {
            voiceConnection.stop();
        }
        if(debug) {
            Log.d(LOG_TAG,"Stopped by: " + (vadSource != null ? vadSource.name() : "NONE"));
        }
    }

    private void cleanUp() {
        // A null argument removes all pending events of this search, not just one.
        removeSearchEvent(null);
        listener = null;
    }


    public VoiceSearchState getState() {
        return state;
    }

    /**
     * Returns the volume computed for the most recently processed audio slice.
     * If there wasn't any slices processed by client, 0 will return
     */
    public int getCurrentVolume() {
        return calculateVolumeOutput.getVolume();
    }

    private long getTimestamp() {
        // Milliseconds since boot. The clock keeps running in deep sleep and ignores wall-clock
        // changes, so durations based on startTime stay consistent.
        return SystemClock.elapsedRealtime();
    }


    private void setState(VoiceSearchState state) {
        this.state = state;
        if(debug) {
            Log.d(LOG_TAG,"State is: " + state.toString());
        }
    }

    public String getConfigAsString() {
        StringBuilder config = new StringBuilder();
        config.append("endPoint = ");
        if (connectionConfig.getEndpoint() != null) {
            config.append(connectionConfig.getEndpoint().toString());
        } else {
            config.append("not set");
        }
        config.append("\n");
        config.append("searchingMaxDuration = ");
        // The connection's receiving timeout is printed under the label searchingMaxDuration.
        config.append(connectionConfig.getReceivingTimeout()).append(" ms\n");
        config.append("audioInputStream = ");
        if (audioInputStream != null) {
            config.append(audioInputStream.getClass().getName());
        } else {
            config.append("not set");
        }
        config.append("\n");
        config.append("serverVadWindow = ");
        config.append(serverVadWindow).append(" ms\n");
        config.append("\n");
        config.append("listener = ");
        if (listener != null) {
            config.append(listener.getClass().getName());
        } else {
            config.append(" error - not set");
        }
        config.append("\n");
        config.append("compressAudio = ");
        config.append(compressAudio).append(" \n");

        config.append("inputLanguageEnglishName = ");
        config.append(inputLanguageEnglishName).append(" \n");

        if (inputLanguageIetfTag != null) {
            config.append("inputLanguageIetfTag = ");
            config.append(inputLanguageIetfTag).append(" \n");

        }
        config.append("sendRequestInfoInHttpHeader = ");
        config.append(sendRequestInfoInHttpHeader).append(" \n");

        config.append("debug = ");
        config.append(debug).append(" \n");

        return config.toString();
    }
}
