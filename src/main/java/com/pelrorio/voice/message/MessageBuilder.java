/*
 * Builds outgoing messages with Content-Type and Path headers: a JSON model as a text message, and
 * audio chunks or an empty end message as bytes.
 */
package com.pelrorio.voice.message;

import com.pelrorio.voice.core.model.Model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MessageBuilder {

    public static StringMessage json(String path, Model model) throws JSONException {
        // toString(4) pretty-prints with four-space indentation; the result is a plain
        // StringMessage, not a JsonMessage, so no model is parsed from it.
        String data = model.toJSON().toString(4);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Path", path);

        return new StringMessage(headers, data);
    }

    public static BytesMessage audio(byte[] payload, AudioType type) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", type.header);
        headers.put("Path", "audio.data");

        return new BytesMessage(headers, payload);
    }

    public static BytesMessage audioEnd(AudioType type) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", type.header);
        headers.put("Path", "audio.end");

        // The payload is empty; only the Path header sets this message apart from an audio data
        // chunk.
        return new BytesMessage(headers, new byte[0]);
    }

    public enum AudioType {
        SPEEX("audio/speex"), WAV("audio/wav");

        public final String header;

        AudioType(String header) {
            this.header = header;
        }

        /**
         * true selects SPEEX and false selects WAV.
         */
        public static AudioType resolve(boolean useSpeex) {
            return useSpeex ? SPEEX : WAV;
        }
    }

}
