/*
 * Holds the one message of a recognizer error body, read from and written to the "error" JSON key.
 */
package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorModel extends Model {
    String error;

    public String getError() {
        return error;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // getString throws JSONException when the key is absent, so a body without "error" fails
        // to parse.
        error = json.getString("error");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("error", error);
        return json;
    }
}
