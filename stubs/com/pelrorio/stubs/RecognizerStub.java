package com.pelrorio.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Stand-in for the voice recognizer (not the real service): a WebSocket server on loopback that
 * speaks the protocol of WebsocketVoiceConnection. Text frames are "Name: value" header lines, a
 * blank line and JSON; binary frames are a 2-byte header length, the headers and the payload.
 * It collects the "audio.data" payloads (16-bit PCM after a WAV header), asks the client to stop
 * ("audio.stop") once it has two seconds of audio, and on "audio.end" answers "voice.transcript"
 * and "voice.result": sound gives action "positive" with transcript "yes", silence gives action
 * "silence" with an empty transcript. Every frame it gets is printed.
 */
public class RecognizerStub implements AutoCloseable {
    private static final int STOP_AFTER_BYTES = 2 * 32000;
    private static final double SOUND_RMS = 300;

    private final MockWebServer server = new MockWebServer();

    public RecognizerStub() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                log("connect " + request.getPath());
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
        server.start();
    }

    /**
     * The ws:// address to give VoiceSearch.Builder.setEndpoint or a Region's voice server.
     */
    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private static void log(String line) {
        System.out.println("[recognizer] " + line);
    }

    private static String frame(String path, String json) {
        return "Path: " + path + "\r\nContent-Type: application/json\r\n\r\n" + json;
    }

    private static class Session extends WebSocketListener {
        private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        private boolean stopSent;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            log("open");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            int separator = text.indexOf("\r\n\r\n");
            log("text " + text.substring(0, Math.max(separator, 0)).replace("\r\n", "; ")
                    + " " + text.substring(separator + 4).replaceAll("\\s+", " "));
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            byte[] frame = bytes.toByteArray();
            int headersLength = ((frame[0] & 0xFF) << 8) + (frame[1] & 0xFF);
            String headers = new String(frame, 2, headersLength, StandardCharsets.UTF_8);
            int payloadStart = 2 + headersLength;
            if (headers.contains("Path: audio.data")) {
                // The first payload of a session is the WAV header.
                if (frame.length - payloadStart >= 4 && "RIFF".equals(new String(frame, payloadStart, 4, StandardCharsets.US_ASCII))) {
                    payloadStart += 44;
                }
                pcm.write(frame, payloadStart, frame.length - payloadStart);
                if (!stopSent && pcm.size() >= STOP_AFTER_BYTES) {
                    stopSent = true;
                    log("audio.stop after " + pcm.size() + " bytes");
                    webSocket.send(frame("audio.stop", "{}"));
                }
            } else if (headers.contains("Path: audio.end")) {
                double rms = rms(pcm.toByteArray());
                boolean sound = rms > SOUND_RMS;
                String transcript = sound ? "yes" : "";
                String action = sound ? "positive" : "silence";
                log(String.format("audio.end: %d bytes, rms %.0f -> %s", pcm.size(), rms, action));
                webSocket.send(frame("voice.transcript", "{\"transcript\":\"" + transcript + "\"}"));
                webSocket.send(frame("voice.result", "{\"action\":\"" + action + "\",\"transcript\":\"" + transcript + "\"}"));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            log("closing " + code);
            webSocket.close(1000, "");
        }

        private static double rms(byte[] data) {
            long sum = 0;
            int count = data.length / 2;
            for (int i = 0; i + 1 < data.length; i += 2) {
                int sample = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
                sum += (long) sample * sample;
            }
            return count == 0 ? 0 : Math.sqrt((double) sum / count);
        }
    }
}
