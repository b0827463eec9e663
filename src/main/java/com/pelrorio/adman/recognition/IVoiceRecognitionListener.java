package com.pelrorio.adman.recognition;

/**
 * Callbacks of one recognition session, registered through IVoiceRecognition.setListener.
 */
public interface IVoiceRecognitionListener {
    void onRecordingStarted();

    void onRecordingStopped();

    void onTranscriptionUpdate(String transcript);

    /**
     * action is what the answer means: positive, negative, silence, unknown...
     */
    void onResponse(String action, String transcript);

    void onError(Throwable e);

    void onAbort();
}
