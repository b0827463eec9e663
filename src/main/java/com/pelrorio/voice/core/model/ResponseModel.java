/*
 * Parses the recognizer's answer JSON into an action and a transcript, and writes both back under
 * the same keys.
 */
package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recognizer's answer: what was heard and the action it means (positive, negative, silence,
 * unknown...).
 */
public class ResponseModel extends Model {
    String action;
    String transcript;

    public String getAction() {
        return action;
    }

    public String getTranscript() {
        return transcript;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // action is required, and a missing key throws JSONException. A missing transcript reads
        // as an empty string instead.
        action = json.getString("action");
        transcript = json.optString("transcript", "");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("action", action);
        json.put("transcript", transcript);
        return json;
    }
}
