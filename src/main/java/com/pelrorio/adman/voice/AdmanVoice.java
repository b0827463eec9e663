/*
 * Runs the spoken reply of a voice ad. STARTED marks a voice ad READY, and its COMPLETED switches
 * to PROCESS and starts a recognizer chosen by the machine. Each spoken or clicked answer is
 * mapped by the selector to values that the runner plays. While those values continue the dialog
 * it listens again; otherwise it ends the dialog. Control handling and dialog setup are posted to
 * the main looper, where the recognition callbacks also run. Each voice step is dispatched as a
 * VoiceEvent and, until doneBroadcast, sent as a broadcast too.
 */
package com.pelrorio.adman.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.adman.recognition.IVoiceRecognition;
import com.pelrorio.adman.recognition.IVoiceRecognitionListener;
import com.pelrorio.adman.recognition.VoiceRecognitionMachine;
import com.pelrorio.core.android.ActionIntentStorage;
import com.pelrorio.core.net.Loader;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTValues;

/**
 * The voice part of a voice ad: when the ad's audio is over it listens for the answer, runs the
 * values the dialog gives for it, and goes on while the dialog has steps; then it sends COMPLETED
 * again so that views close. Positive and negative buttons answer without speech.
 */
public class AdmanVoice extends BaseAdmanModule implements AdmanEvent.Listener, ControlEvent.Listener, IVoiceRecognitionListener {
    public static final String ID = "voice";
    private static final String TAG = "Adman." + AdmanVoice.class.getSimpleName();
    private static final String SENDER_MIC = "mic";
    public static final String ACTION_VOICE_EVENTS = "com.pelrorio.adman.voiceEvents";

    /**
     * READY: a voice ad plays and will listen after it; PROCESS: listening or answering.
     */
    public enum State {
        NONE, READY, PROCESS
    }

    private final Context context;
    private final VoiceRecognitionMachine machine;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because event callbacks and runnables posted to the main looper both read and write
     * it. NONE becomes READY on a voice ad's STARTED and PROCESS on its COMPLETED, then returns to
     * NONE when the dialog stops or the READY ad is skipped or fails.
     */
    private volatile State state = State.NONE;
    private VoiceAdSelector selector;
    private ResponseRunner runner;
    /**
     * The recognizer of the current step; null between steps, while a response plays. It is set
     * only by listen, after the selector exists, so its null check also guards the selector.
     */
    private IVoiceRecognition recognition;
    /** Voice events also go out as broadcasts, for a view in broadcast mode, until doneBroadcast. */
    private volatile boolean broadcast = true;

    public AdmanVoice(Context context) {
        this.context = context;
        machine = new VoiceRecognitionMachine(this);
        ActionIntentStorage.init(context);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public EventType[] eventTypes() {
        return new EventType[]{AdmanEvent.TYPE, ControlEvent.TYPE};
    }

    @Override
    public void setAdman(IAdman adman) {
        // Unbinding ends any dialog first, without dispatching COMPLETED.
        if (adman == null) stopDialog();
        super.setAdman(adman);
        machine.setAdman(adman);
    }

    public void doneBroadcast() {
        broadcast = false;
    }

    public State getState() {
        return state;
    }

    /**
     * An embedded recognizer, tried first; the SDK's own retries what it does not understand.
     */
    public void setVoiceRecognition(IVoiceRecognition voiceRecognition) {
        machine.setVoiceRecognition(voiceRecognition);
    }

    /**
     * What the recognizer needs to know of the current ad and request.
     */
    public Bundle getParameters() {
        Bundle bundle = new Bundle();
        IAdman adman = getAdman();
        // Without an adman the bundle is empty rather than null.
        if (adman == null) return bundle;
        VASTInline ad = adman.getCurrentAd();
        if (ad != null) {
            // The AdId extension's value, when present, wins over the ad's own id.
            bundle.putString("adman.vast.AdId", ad.extensions.containsKey("AdId") ? ad.extensions.get("AdId").value : ad.id);
            if (ad.extensions.containsKey("ResponseDelay")) {
                // Parsed after trimming, with 0 passed as the fallback value.
                bundle.putInt("adman.vast.ResponseDelay", VASTAd.intValueOfDef(ad.extensions.get("ResponseDelay").value.trim(), 0));
            }
        }
        String endpoint = selector != null ? selector.getEndpointVoiceRecognition() : null;
        // An endpoint from the dialog's selector wins; with no dialog yet, or none found, the
        // region's voice server is used.
        bundle.putString("adman.vast.EndpointVR", endpoint != null ? endpoint : adman.getRequest().region.voiceServer);
        bundle.putInt("adman.request.SiteId", adman.getRequest().siteId);
        bundle.putString("adman.DeviceInfo", Loader.getUserAgent());
        bundle.putString("adman.AdvertisingId", adman.getUser().advertisingId);
        return bundle;
    }

    //region Events
    @Override
    public void onAdmanEvent(AdmanEvent event) {
        IAdman adman = getAdman();
        VASTInline ad = adman == null ? null : adman.getCurrentAd();
        switch (event.getType()) {
            case STARTED:
                // Decided again at each ad start: READY only when an ad is current and it is a
                // voice ad.
                state = ad != null && ad.isVoice() ? State.READY : State.NONE;
                break;
            case COMPLETED:
                if (state == State.READY) startDialog(adman, ad);
                break;
            case SKIPPED:
            case FAILED:
                // A skipped or failed voice ad drops READY, so any later COMPLETED starts nothing;
                // a running dialog in PROCESS is left alone.
                if (state == State.READY) state = State.NONE;
                break;
            default:
                break;
        }
    }

    @Override
    public void onControlEvent(final ControlEvent event) {
        // Posted to the main looper so that control handling runs on the same thread as the
        // recognition callbacks and the dialog steps.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                processControl(event);
            }
        });
    }
    //endregion

    //region IVoiceRecognitionListener: called on the main thread
    @Override
    public void onRecordingStarted() {
        dispatch(VoiceEvent.Type.START);
    }

    @Override
    public void onRecordingStopped() {
        dispatch(VoiceEvent.Type.STOP);
    }

    @Override
    public void onTranscriptionUpdate(String transcript) {
        Log.d(TAG, "transcript: " + transcript);
    }

    @Override
    public void onResponse(String action, String transcript) {
        Log.d(TAG, "response: " + action + ", " + transcript);
        IAdman adman = getAdman();
        // Answers that come after the dialog ended or after unbinding are dropped.
        if (state != State.PROCESS || adman == null) return;
        dispatch(VoiceEvent.Type.RESPONSE);
        if (transcript != null && transcript.length() > 0) {
            // A non-empty transcript is reported through a new VoiceStatisticLoader, even when the
            // answer leads to another listening step.
            new VoiceStatisticLoader().send(adman, transcript);
        }
        // The machine takes the stream of an embedded recognizer before it is stopped.
        machine.updateState(action);
        stopRecognition();
        // If the machine has a further recognizer to try, listen starts it on the same answer
        // without answering; otherwise the action is answered as coming from the microphone.
        if (machine.isAdditional()) {
            listen();
        } else {
            answer(action, SENDER_MIC);
        }
    }

    @Override
    public void onError(Throwable e) {
        Log.w(TAG, "recognition failed", e);
        // Errors and aborts share failed, which answers with the error action so the selector can
        // map it like any other answer.
        failed();
    }

    @Override
    public void onAbort() {
        failed();
    }
    //endregion

    private void processControl(ControlEvent event) {
        // Playback controls go to the runner in any state; only the answer clicks below need
        // PROCESS.
        if (runner != null) {
            switch (event.getType()) {
                case PAUSE:
                    runner.pause();
                    break;
                case RESUME:
                    runner.resume();
                    break;
                case SKIP:
                    runner.skip();
                    break;
                default:
                    break;
            }
        }
        if (state != State.PROCESS) return;
        switch (event.getType()) {
            case CLICK_POSITIVE:
                answerWithoutSpeech(VASTValues.ACTION_POSITIVE, VASTValues.SENDER_BUTTON);
                break;
            case CLICK_NEGATIVE:
                answerWithoutSpeech(VASTValues.ACTION_NEGATIVE, VASTValues.SENDER_BUTTON);
                break;
            case CLICK:
                // A plain click counts only when the event names the ADMAN_VOICE module, and it is
                // then answered as a positive banner answer.
                if (event.getModule() == ControlEvent.Modules.ADMAN_VOICE) {
                    answerWithoutSpeech(VASTValues.ACTION_POSITIVE, VASTValues.SENDER_BANNER);
                }
                break;
            default:
                break;
        }
    }

    private void startDialog(final IAdman adman, final VASTInline ad) {
        // PROCESS is set at once, before the posted setup runs, so a second COMPLETED arriving in
        // between no longer finds READY.
        state = State.PROCESS;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The machine is cleared and the selector and runner are created before listen,
                // because listen and the answers that follow need all three.
                machine.clear();
                selector = new VoiceAdSelector(ad, adman.getSelector(), VoiceAdSelector.getListVoiceResponse(ad));
                runner = new ResponseRunner(adman.getSelector(), adman);
                listen();
            }
        });
    }

    private void listen() {
        // Guards the posted continuations: if the dialog stopped while a response was playing,
        // listening does not restart.
        if (state != State.PROCESS) return;
        recognition = machine.getCurrent();
        recognition.setListener(this);
        recognition.start();
    }

    private void stopRecognition() {
        if (recognition != null) {
            // The listener is cleared before stop(true), so an abort callback from that stop
            // cannot re-enter failed.
            recognition.setListener(null);
            recognition.stop(true);
            recognition = null;
        }
    }

    private void failed() {
        // Errors after the dialog ended are ignored, so a late error cannot answer a second time.
        if (state != State.PROCESS) return;
        dispatch(VoiceEvent.Type.FAIL);
        stopRecognition();
        answer(VASTValues.ACTION_ERROR, SENDER_MIC);
    }

    private void answerWithoutSpeech(String action, String sender) {
        // A button answer needs a live recognizer, so a click while the runner plays between steps
        // is ignored.
        if (recognition == null) return;
        stopRecognition();
        dispatch(VoiceEvent.Type.RESPONSE);
        answer(action, sender);
    }

    /**
     * Runs the values of the answer, then listens again while the dialog goes on.
     */
    private void answer(String action, String sender) {
        // With no values for the action the dialog ends at once. Otherwise the runner plays the
        // values and calls back when done. That callback is posted to the main looper, where next
        // chooses between another listening step and the end.
        final VASTValues values = selector.getResponse(action);
        if (values == null) {
            endDialog();
            return;
        }
        final boolean next = selector.isContinue(values);
        runner.start(context, values, next, sender, new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (next) listen();
                        else endDialog();
                    }
                });
            }
        });
    }

    private void endDialog() {
        // Runs at most once per dialog, because stopDialog sets NONE and any later call returns
        // here.
        if (state != State.PROCESS) return;
        stopDialog();
        IAdman adman = getAdman();
        // This COMPLETED reaches onAdmanEvent as well, but the state is already NONE, so it does
        // not start another dialog.
        if (adman != null) adman.getDispatcher().dispatch(new AdmanEvent(AdmanEvent.Type.COMPLETED));
    }

    private void stopDialog() {
        state = State.NONE;
        stopRecognition();
        // Asks the runner to skip whatever it is playing. The runner is not cleared, so later
        // playback controls still reach it.
        if (runner != null) runner.skip();
    }

    private void dispatch(VoiceEvent.Type type) {
        IAdman adman = getAdman();
        if (adman != null) adman.getDispatcher().dispatch(new VoiceEvent(type));
        // The type enum travels as a Serializable extra under "type".
        if (broadcast) context.sendBroadcast(new Intent(ACTION_VOICE_EVENTS).putExtra("type", type));
    }
}
