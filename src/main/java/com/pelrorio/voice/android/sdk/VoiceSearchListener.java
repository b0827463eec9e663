/*
 * Callbacks for a voice search: recording start and stop, transcript updates, and a response,
 * abort or error.
 */
package com.pelrorio.voice.android.sdk;

import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

public interface VoiceSearchListener {

    void onRecordingStarted();

    void onRecordingStopped();

    void onTranscriptionUpdate(TranscriptModel text);

    /**
     * Response, abort and error each also receive a VoiceSearchInfo.
     */
    void onResponse(ResponseModel response, VoiceSearchInfo info);

    void onAbort(VoiceSearchInfo info);

    void onError(Throwable throwable, VoiceSearchInfo info);
}
