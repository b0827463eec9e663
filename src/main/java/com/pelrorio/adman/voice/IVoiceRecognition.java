/*
 * Contract for controlling a voice search session: attaching a listener, starting, stopping with
 * or without cancel, and passing parameters.
 */
package com.pelrorio.adman.voice;

import com.pelrorio.voice.android.sdk.VoiceSearchListener;

import java.util.Map;

public interface IVoiceRecognition {

    void setListener (VoiceSearchListener listener);

    void startSearch();

    void stopSearch(boolean cancel);

    void setParameters(Map<String, String> parameters);
}
