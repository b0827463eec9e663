package com.pelrorio.voice.android.sdk.impl.connection;

import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * A connection to the recognizer: audio goes in through the queue (ByteOutput.STOP ends it),
 * answers come back through the listener.
 */
public interface VoiceConnection {

    interface Listener {
        void onAudioStop();

        void onPartialTranscript(TranscriptModel transcript);

        void onResponse(ResponseModel response, String rawResponse);

        void onConnectionError(String message, Throwable e);

        void onConnectionTimeout();
    }

    BlockingQueue<ByteBuffer> getAudioDataInputQueue();

    void setListener(Listener listener);

    void start();

    boolean isRunning();

    void stop();
}
