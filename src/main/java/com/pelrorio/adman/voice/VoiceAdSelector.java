/*
 * Tracks where a voice ad's dialog stands and picks the response for each recognised action.
 * stepID is the current dialog step and prevStepID the step before it. getResponse first looks for
 * a transition from the current step, then falls back to a list of loose responses that are
 * removed as they are used. The other methods read the current step to get the recognition
 * endpoint, to decide whether the dialog continues, and to send tracking, so they reflect whatever
 * step getResponse last moved to.
 */
package com.pelrorio.adman.voice;

import android.util.Log;

import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTDialogStep;
import com.pelrorio.vast.model.VASTDialogTransition;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

public class VoiceAdSelector {
    private static final String TAG = "VoiceAdSelector";

    public VASTInline ad;
    private final VASTSelector selector;
    private final List<VoiceResponse> responses;
    /**
     * Last action recorded for each previous step id, used to spot a repeated 'unknown'.
     */
    private final Map<String, String> stepActions;
    /**
     * Endpoint from the last step that produced one, reused by steps without their own
     * responseUrl.
     */
    private String lastEndpointDialogStep;
    private boolean shouldRepeatPreviousInteractive;

    private String stepID, prevStepID;

    public VoiceAdSelector(VASTInline ad, VASTSelector selector, List<VoiceResponse> responses) {
        this.ad = ad;
        this.selector = selector;
        this.responses = responses;
        // The dialog starts at the root dialog's id. With no ad or no dialog, both ids are null.
        this.stepID = (ad != null && ad.hasDialog()) ? ad.dialog.id : null;

        stepActions = new HashMap<>();
        prevStepID = stepID;
    }

    public VASTSelector getSelector() {
        return selector;
    }

    public List<VoiceResponse> getResponses() {
        return responses;
    }

    public boolean isVoice() {
        return (ad != null && ad.isVoice());
    }

    public String getOpenLink() {
        if (ad == null) return null;

        String link = ad.videoClicks.clickThrough;
        if (link == null) {
            final VASTCompanion companion = selector.selectCompanion(ad.companions);
            link = (null != companion ? companion.clickThrough : null);
        }
        return link;
    }

    public String getEndpointVoiceRecognition() {
        if (ad == null) return null;

        String endpointVoiceRecognition = null;
        VASTDialogStep step = getDialogStep(stepID);
        if (step != null) {
            // A step without a responseUrl inherits the last endpoint found. If that still yields
            // nothing, the ad's ResponseUrl extension is tried, and otherwise null is returned.
            endpointVoiceRecognition = step.responseUrl == null ? lastEndpointDialogStep : step.responseUrl;
            Log.d(TAG,"  endpointVR: " + (endpointVoiceRecognition != null) + "; step: " + stepID + "; " + endpointVoiceRecognition);
            lastEndpointDialogStep = endpointVoiceRecognition;
        }

        if (endpointVoiceRecognition != null) return endpointVoiceRecognition;
        return (ad.extensions.containsKey("ResponseUrl")) ? ad.extensions.get("ResponseUrl").value : endpointVoiceRecognition;
    }

    public VASTValues getResponse(String action) {
        shouldRepeatPreviousInteractive = false;
        Log.d(TAG, "response for action: " + action + ", step: " + stepID);

        if(action == null) return null;

        Log.d(TAG, "currentId : " + stepID + ", prevId: " + prevStepID);

        VASTDialogTransition transition = null;

        String prevStepAction = stepActions.get(prevStepID);

        // If the action is 'unknown' and 'unknown' was already recorded for prevStepID, the
        // current step resets to prevStepID and 'unknown2' is looked up instead. For example, with
        // prev A and 'unknown' stored for A, stepID becomes A. Any other action is recorded under
        // prevStepID.
        if (action.equals("unknown") && action.equals(prevStepAction)) {
            stepID = prevStepID;
            action = "unknown2";
        } else {
            stepActions.put(prevStepID, action);
        }

        VASTDialogStep step = getDialogStep(stepID);
        transition = (step == null) ? null : step.getTransition(action);

        if (transition != null) {
            boolean isRepeat = transition.step.values.isRepeat();
            // A transition into a repeat step leaves both ids unchanged, so the same step answers
            // next time. When prevStepID is null, the ids advance as usual.
            if(isRepeat && prevStepID != null) shouldRepeatPreviousInteractive = true;
            Log.d(TAG, "isRepeat: " + isRepeat);
        }

        if (transition != null) {
            Log.d(TAG, "action: " + action + "; step: " + stepID + "; nextStep: " + transition.step.id);

            if (!shouldRepeatPreviousInteractive) {
                prevStepID = stepID;
                stepID = transition.step.id;
            }
            return transition.step.values;
        }


        // Fallback to loose responses: the first one whose type equals the action is removed and
        // returned, so each is used at most once. The list from getListVoiceResponse is sorted
        // highest priority first.
        if(responses != null) {
            for (VoiceResponse response : responses) {
                if (response.values.type.equals(action) == false) continue;
                responses.remove(response);
                return response.values;
            }
        }

        Log.d(TAG, "not found response for action: " + action + ", step: " + stepID);

        return null;
    }

    /**
     * The dialog continues when the values ask to repeat, or when the current step still has
     * transitions.
     */
    public boolean isContinue(VASTValues values) {
        boolean isContinue = values.isRepeat();

        if (!isContinue) {
            VASTDialogStep step = getDialogStep(stepID);
            isContinue = (step != null) && step.hasTransitions();
        }

        Log.d(TAG, "isContinue: " + isContinue + "; step: " + stepID);
        return isContinue;
    }

    public void dispatchEvent() {
        VASTDispatcher.send(getDialogStep(stepID));
    }

    private VASTDialogStep getDialogStep(String id) {
        VASTInline ad = this.ad;
        return ((ad != null && ad.hasDialog())) ?
                VASTDialogStep.getDialogStep(this.ad.dialog, id) :
                null;
    }

    /**
     * Parses the 'response' extension and sorts it highest priority first, so priorities 1, 5, 3
     * become 5, 3, 1. Returns null when the ad has no such extension. On a parse failure, the
     * empty list created before parsing is kept.
     */
    public static List<VoiceResponse> getListVoiceResponse(VASTInline ad) {
        List<VoiceResponse> listResponse = null;

        if (ad.extensions.containsKey("response")) {
            listResponse = new ArrayList<>();
            try {
                listResponse = VoiceResponse.fromExtension(ad.extensions.get("response"));
            } catch (XPathExpressionException e) {
                Log.e(TAG, "Failed to parse response", e);
            }

            Collections.sort(listResponse, new Comparator<VoiceResponse>() {
                @Override
                public int compare(VoiceResponse left, VoiceResponse right) {
                    return right.values.priority - left.values.priority;
                }
            });
        }

        return listResponse;
    }

    /**
     * The argument is not used. Returns only the current step's own responseUrl, without the
     * fallbacks used by getEndpointVoiceRecognition.
     */
    public String getResponseUrl(VASTValues response) {
        VASTDialogStep step = getDialogStep(stepID);

        return (step == null) ? null : step.responseUrl;
    }
}
