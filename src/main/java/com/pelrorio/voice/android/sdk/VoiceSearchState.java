/*
 * Lists the states that a voice search reports through getState.
 */
package com.pelrorio.voice.android.sdk;

public enum VoiceSearchState {
    STATE_INIT,
    STATE_STARTED,
    STATE_SEARCHING,
    STATE_FINISHED,
    STATE_ERROR,
    STATE_ABORTED
}
