/*
 * Every config maps to a websocket connection, and callers see only the VoiceConnection interface.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

public class VoiceConnectionFactory {
    public static VoiceConnection createConnectionForConfig(VoiceConnectionConfig config) {
        return new WebsocketVoiceConnection(config);
    }
}
