package com.pelrorio.adman.recognition;

import android.os.Bundle;

import java.io.InputStream;

/**
 * A speech recognizer that AdmanVoice can use: the SDK's own, or one the app embeds and sets
 * through AdmanVoice.setVoiceRecognition.
 */
public interface IVoiceRecognition {
    /**
     * Receives the recording, transcript, response, error and abort callbacks of the sessions
     * started here.
     */
    void setListener(IVoiceRecognitionListener listener);

    /**
     * Starts a session that reads audio given by setStreamAudio instead of the microphone, when
     * one was set.
     */
    void start();

    /**
     * abort drops the session; otherwise recording stops and the answer is still awaited.
     */
    void stop(boolean abort);

    /**
     * The keys of AdmanVoice.getParameters().
     */
    void setParameters(Bundle parameters);

    /**
     * The audio of the current session, so that another recognizer can hear it again.
     */
    InputStream getStreamAudio();

    /**
     * Audio for the next session instead of the microphone.
     */
    void setStreamAudio(InputStream audioInputStream);
}
