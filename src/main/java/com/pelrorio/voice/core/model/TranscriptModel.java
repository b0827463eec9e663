/*
 * Holds one transcript string and converts it to and from a JSON object under the key
 * "transcript".
 */
package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TranscriptModel extends Model {
    String transcript;

    public String getTranscript() {
        return transcript;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // getString throws JSONException when the key is absent, so an object without a transcript
        // fails here and does not leave the field null.
        transcript = json.getString("transcript");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("transcript", transcript);
        return json;
    }
}
