/*
 * Chooses the recognizer for each voice attempt and tracks the outcomes of attempts. getCurrent is
 * called before an attempt and updateState after it with the recognized action. An injected
 * recognizer is preferred first, and after one unknown result the built-in recognizer reads that
 * recognizer's stream. A further unknown falls back to the built-in recognizer on its own audio,
 * and any other action resets the machine.
 */
package com.pelrorio.adman.recognition;

import android.util.Log;

import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.adman.statistic.LiveStatisticLoader;
import com.pelrorio.adman.voice.AdmanVoice;

import java.io.InputStream;

public class VoiceRecognitionMachine extends BaseAdmanModule {
    public static final String ID = VoiceRecognitionMachine.class.getSimpleName();
    private static final String TAG = VoiceRecognitionMachine.class.getSimpleName();

    private VoiceRecognition admanRecognition;
    private IVoiceRecognition otherVoiceRecognition = null;
    private InputStream audioOtherInputStream;

    private StateRecognition stateRecognition;
    private AdmanVoice voice;
    private Integer countActionUnknown;

    public VoiceRecognitionMachine(AdmanVoice voice) {
        this.voice = voice;
        admanRecognition = new VoiceRecognition();
        clear();
    }

    @Override
    public String getId() {
        return ID;
    }

    public void setVoiceRecognition(IVoiceRecognition voiceRecognition) {
        otherVoiceRecognition = voiceRecognition;
    }

    public enum StateRecognition {
        DEFAULT, MAIN, ADDITIONAL
    }
    public void clear() {
        audioOtherInputStream = null;
        stateRecognition = StateRecognition.DEFAULT;
        countActionUnknown = 0;
    }

    public IVoiceRecognition getCurrent() {
        Log.d(TAG, "get" +
                ", state: " + stateRecognition +
                "; otherVoiceRecognition: " + (otherVoiceRecognition != null) +
                "; countActionUnknown: " + countActionUnknown);
        IVoiceRecognition currentRecognition = null;

        // Trace with an injected recognizer. On the first call the count is 0, so the injected one
        // is used. After one unknown the state is ADDITIONAL with count 1, so the built-in one
        // reads the injected stream. After a second unknown the state is DEFAULT with count 2, so
        // the built-in one uses its own source.
        boolean useOther = stateRecognition == StateRecognition.MAIN || countActionUnknown == 0;

        if(otherVoiceRecognition != null) {
            if (useOther) {
                currentRecognition = otherVoiceRecognition;
            }
        }
        if(currentRecognition == null) {
            // Set on every call; the captured stream is non-null only in ADDITIONAL.
            admanRecognition.setStreamAudio(audioOtherInputStream);
            currentRecognition = admanRecognition;
        }
        // Re-applied on every call, so each attempt sees the voice module's current bundle.
        currentRecognition.setParameters(voice.getParameters());

        return currentRecognition;
    }

    public void updateState(String action) {
        Log.d(TAG, String.format("current state, action: %s; state: %s; countActionUnknown: %s",
                action, stateRecognition + "", countActionUnknown + ""));
        // Only null and "unknown" count as failures; "error" and "silence" take the reset branch.
        boolean empty = action == null || action.equals("unknown");
        if (empty) {
            countActionUnknown++;
            // The counter is reset only by a recognized action, so further unknowns keep the
            // machine in DEFAULT.
            if(countActionUnknown > 1) {
                // no more retries: drop the cached stream
                audioOtherInputStream = null;
                stateRecognition = StateRecognition.DEFAULT;
                return;
            }
            if(otherVoiceRecognition != null && countActionUnknown == 1) {
                audioOtherInputStream = otherVoiceRecognition.getStreamAudio();
                stateRecognition = StateRecognition.ADDITIONAL;
            } else {
                stateRecognition = StateRecognition.MAIN;
            }
            Log.d(TAG, String.format("update state, action: %s; state: %s; countActionUnknown: %s",
                    action, stateRecognition + "", countActionUnknown + ""));
        } else {
            // The statistic is sent only when the injected recognizer produced the action itself
            // and the action is not error or silence. The send runs on a new thread so that this
            // call does not wait on it.
            if(otherVoiceRecognition != null && !isAdditional() && checkRecognition(action)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LiveStatisticLoader loader = new LiveStatisticLoader();
                        loader.send(getAdman(), "embedded_response");
                    }
                }).start();
            }
            clear();
        }
    }

    public boolean isAdditional() {
        return stateRecognition == StateRecognition.ADDITIONAL;
    }

    public boolean checkRecognition(String action) {
        // Expects a non-null action; updateState rules null out before calling it.
        return !(action.equals("unknown") || action.equals("error") || action.equals("silence"));
    }


    @Override
    public EventType[] eventTypes() {
        return new EventType[0];
    }
}
