/*
 * Parses a message of headers and a JSON body and, based on its Path header, turns the body into a
 * result, error or transcript model that callers fetch by type. The model is built during
 * construction.
 */
package com.pelrorio.voice.message;

import com.pelrorio.voice.core.model.ErrorModel;
import com.pelrorio.voice.core.model.Model;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessage extends StringMessage {
    public static final String VOICE_RESULT = "voice.result";
    public static final String VOICE_TRANSCRIPT = "voice.transcript";
    public static final String ERROR = "error";
    public static final String AUDIO_STOP = "audio.stop";

    public JsonMessage(Map<String, String> headers, String data) throws JSONException {
        super(headers, data);
    }

    /**
     * This initializer runs right after the superclass constructor, which is why the constructor
     * declares JSONException.
     */
    protected Object model = parseModel();

    private Object parseModel() throws JSONException {
        // The body is parsed as JSON for every path, so non-JSON data throws even when the path
        // maps to no model.
        JSONObject object = new JSONObject(data);
        Model result = null;

        switch (getPath()) {
            case VOICE_RESULT:
                result = new ResponseModel();
                break;
            case ERROR:
                result = new ErrorModel();
                break;
            case VOICE_TRANSCRIPT:
                result = new TranscriptModel();
                break;
        }

        if (result != null) {
            result.fromJSON(object);
        }

        return result;
    }

    public String getPath() {
        return headers.get("Path");
    }

    public <T> T getModel(Class<T> clazz) {
        // An unknown path leaves model null, and isInstance(null) is false, so this returns null
        // then as well as on a type mismatch.
        return clazz.isInstance(model) ? clazz.cast(model) : null;
    }

    public static JsonMessage parse(String text) throws JSONException {
        // Headers end at the first blank line; without one, indexOf returns -1 and substring
        // throws.
        int separatorPos = text.indexOf("\r\n\r\n");

        Map<String, String> headers = parseHeaders(text.substring(0, separatorPos));
        String data = text.substring(separatorPos + 4);

        return new JsonMessage(headers, data);
    }

}
