package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message body of the recognizer protocol, read from and written to JSON.
 */
public abstract class Model {
    /**
     * Fills this object's fields from json in place rather than making a new object.
     */
    public abstract void fromJSON(JSONObject json) throws JSONException;

    public abstract JSONObject toJSON() throws JSONException;
}
