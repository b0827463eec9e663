/*
 * Streams recorded audio to a voice server over an OkHttp WebSocket and passes the server's
 * replies to a Listener. start() launches a ConnectThread, which arms a 30-second timeout on this
 * instance's own handler thread and opens the socket. Once the socket opens, a single-thread
 * executor sends the request JSON. It then drains inputQueue into audio messages and closes with
 * an audio-end message. The volatile running flag is shared by the caller, the writer and the
 * socket callbacks, and stop() clears it before interrupting the writer.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.pelrorio.voice.core.model.ErrorModel;
import com.pelrorio.voice.core.model.RequestModel;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;
import com.pelrorio.voice.message.BytesMessage;
import com.pelrorio.voice.message.JsonMessage;
import com.pelrorio.voice.message.MessageBuilder;

import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;

public class WebsocketVoiceConnection implements VoiceConnection {

    /**
     * Used both as OkHttp's connect timeout and as the overall deadline: 30 seconds becomes 30 *
     * 1000 = 30000 ms in postDelayed.
     */
    private static final long ABSOLUTE_TIMEOUT = 30; // Seconds.
    private final String LOG_TAG = "websocket";

    private final Uri uri;
    private final RequestModel request;
    private final MessageBuilder.AudioType audioType;
    private final Handler handler;
    private final HandlerThread handlerThread;

    private Listener listener;
    private ConnectThread connectThread;

    /**
     * Written on OkHttp's callback thread when the server sends "audio.stop" and read by the
     * writer loop, hence volatile; it is never reset to false.
     */
    private volatile boolean audioStopped;
    private volatile boolean running;
    /**
     * Producers put audio buffers here and end the stream with ByteOutput.STOP, which is matched
     * by identity. Sent data buffers are handed back to ByteBufferPool.
     */
    private BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<ByteBuffer>();

    /**
     * Guards connectThread so start() and stop() never see a half-assigned thread.
     */
    private final Object threadLock = new Object();

    public WebsocketVoiceConnection(VoiceConnectionConfig config) {
        uri = config.getEndpoint();
        request = config.getRequestInfo();
        // The compress flag picks the AudioType used for every audio and audio-end message.
        audioType = MessageBuilder.AudioType.resolve(config.isCompressAudio());
        running = false;

        handlerThread = new HandlerThread("Websocket Timeout");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public BlockingQueue<ByteBuffer> getAudioDataInputQueue() {
        return inputQueue;
    }

    @Override
    public void setListener(Listener listener){
        this.listener = listener;
    }

    @Override
    public void start() {
        synchronized (threadLock) {
            Log.d(LOG_TAG, "start()");
            // Set before the thread starts so the writer loop and the timeout and error callbacks
            // already see true.
            running = true;
            connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void stop() {
        Log.d(LOG_TAG, "stop()");
        // Cleared first so the writer loop ends and a pending timeout or error callback, which
        // checks running, does nothing.
        running = false;

        // HandlerThread.getLooper() returns null once the thread is no longer alive, so quit is
        // skipped then; quitting drops the pending timeout.
        if(handlerThread.getLooper() != null) {
            handlerThread.getLooper().quit();
        }

        synchronized (threadLock) {
            if (connectThread != null) {
                connectThread.interrupt();
                // The writer is interrupted too: it leaves take() and closes the socket.
                connectThread.writeExecutor.shutdownNow();
                connectThread = null;
            }
        }
    }

    private class ConnectThread extends Thread {
        private final WebsocketCallbackListener websocketListener = new WebsocketCallbackListener();
        private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

        @Override
        public void run() {
            // The deadline is absolute: it is not cancelled when the socket opens. It only acts if
            // a listener is set and running is still true 30 s after run() began.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callTimeoutListener();
                }
            }, ABSOLUTE_TIMEOUT * 1000);

            // Construct client
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(ABSOLUTE_TIMEOUT, TimeUnit.SECONDS)
                    .build();

            // Construct request
            Request request = new Request.Builder().url(uri.toString()).build();

            // Sending
            client.newWebSocket(request, websocketListener);

            // Shut down the dispatcher's executor.
            client.dispatcher().executorService().shutdown();
        }

        /**
         * Always the first frame, so the server gets the request model before any audio.
         */
        private void sendRequestInfo(WebSocket socket) throws JSONException {
            socket.send(MessageBuilder.json("request", request).pack());
        }

        private void sendAudioData(WebSocket socket) throws InterruptedException {
            Log.d(LOG_TAG, "Entering sendAudioData()");
            // isInterrupted() reads the ConnectThread's flag, which stop() sets, although this
            // loop runs on the executor's thread.
            while (!this.isInterrupted() && running && !audioStopped) {
                // Blocks until data arrives; an interrupt from shutdownNow() throws here, skipping
                // the audio-end frame.
                ByteBuffer buffer = inputQueue.take();
                boolean isStopData = (buffer == ByteOutput.STOP);

                if (!isStopData) {
                    // Sets position to 0. The copy below takes bytes 0..limit of the backing array
                    // no matter the position, so the buffer must be array-backed.
                    buffer.rewind();

                    ByteString message = ByteString.of(
                            MessageBuilder.audio(
                                    Arrays.copyOfRange(buffer.array(), 0, buffer.limit()),
                                    audioType
                            ).pack()
                    );
                    socket.send(message);

                    // Safe to recycle only because the bytes were copied into the message above.
                    ByteBufferPool.getInstance().releaseBuffer(buffer);

                } else {
                    Log.d(LOG_TAG, "sendAudioData() got ByteOutput.STOP");
                    break;
                }
            }
            Log.d(LOG_TAG, "Sending end of data");
            // Reached on STOP, on a server "audio.stop", or when running or the interrupt flag
            // ends the loop.
            socket.send(ByteString.of(MessageBuilder.audioEnd(audioType).pack()));
        }

        /**
         * Holds the open socket so the writer and the server callbacks can close it;
         * closeConnection nulls it, so a second close does nothing.
         */
        private class WebsocketCallbackListener extends WebSocketListener {
            private WebSocket webSocket = null;

            public void setWebSocket(WebSocket webSocket) {
                this.webSocket = webSocket;
            }

            private void closeConnection() {
                if (this.webSocket != null) {
                    // 1000 is the WebSocket normal-closure code.
                    this.webSocket.close(1000, "");
                    this.webSocket = null;
                }
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                this.webSocket = webSocket;

                // Writing runs on writeExecutor so the blocking take() never holds OkHttp's
                // callback thread.
                writeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendRequestInfo(webSocket);
                            sendAudioData(webSocket);
                        } catch (InterruptedException e) {
                            if (webSocket != null) {
                                closeConnection();
                            }
                        } catch (Exception e) {
                            System.err.println("Unable to send messages: " + e.getMessage());
                        } finally {
                            // The one write is over, so the executor's thread ends.
                            writeExecutor.shutdown();
                        }
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JsonMessage serverMessage = JsonMessage.parse(text);
                    Log.d(LOG_TAG, "onMessage() received: " + serverMessage.pack());
                    // Paths not listed are ignored, and a JSON parse failure is only printed.
                    switch (serverMessage.getPath()) {
                        case "voice.result":
                            // A final result ends the exchange, so the socket is closed right
                            // after the listener returns.
                            listener.onResponse(serverMessage.getModel(ResponseModel.class), "");
                            closeConnection();
                            break;
                        case "voice.transcript":
                            listener.onPartialTranscript(serverMessage.getModel(TranscriptModel.class));
                            break;
                        case "error":
                            String error = serverMessage.getModel(ErrorModel.class).getError();
                            // Only reported; unlike onFailure this does not call stop(), so
                            // running stays true.
                            listener.onConnectionError(error, new ConnectException(error));
                            break;
                        case "audio.stop":
                            listener.onAudioStop();
                            // Set after the listener call. The writer sees it only when its
                            // current take() returns, then sends audio-end.
                            audioStopped = true;
                            break;
                    }

                }
                catch(JSONException e) {
                    System.err.println("Unable to receive message: " + e.getMessage());
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are parsed and logged only; nothing reaches the listener.
                BytesMessage response = BytesMessage.parse(bytes.toByteArray());
                Log.d(LOG_TAG, "onMessage() received: " + response);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d(LOG_TAG, "onClosing()");
                // Answers the server's close handshake by closing from this side.
                closeConnection();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.d(LOG_TAG, "onClosed() received");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(LOG_TAG, "onFailure", t);
                // Goes through callErrorListener, which stops the connection before notifying.
                callErrorListener("WebSocket Error", t);
            }
        }
    }

    /**
     * Because stop() clears running before the listener is called, a later timeout or error on the
     * same run sees false and reports nothing.
     */
    private void callTimeoutListener() {
        if (listener != null && running) {
            stop();
            listener.onConnectionTimeout();
        }
    }

    private void callErrorListener(String message, Throwable e) {
        if (listener != null && running) {
            stop();
            listener.onConnectionError(message, e);
        }
    }
}
