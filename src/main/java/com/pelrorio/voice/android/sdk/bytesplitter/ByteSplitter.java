package com.pelrorio.voice.android.sdk.bytesplitter;

import android.os.Process;

import com.pelrorio.voice.android.sdk.util.ByteBufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is designed to read raw PCM bytes from an input stream and split them to several outputs
 */
public class ByteSplitter {

    /**
     * A HashSet of outputs means each output gets its own thread and queue, and the order in which
     * outputs receive a chunk is not defined.
     */
    private final Set<ByteOutputThread> outputs = new HashSet<>();
    private final ErrorListener errorListener;
    private final InputStream input;

    private byte[] readBuffer = new byte[1024];
    private volatile boolean running = false;

    private ByteSplitter(Builder builder) {
        errorListener = builder.errorListener;
        this.input = builder.input;
        for (ByteOutput byteOutput : builder.byteOutputs) {
            outputs.add(new ByteOutputThread(byteOutput));
        }
    }

    /**
     * After calling this method, ByteSplitter stops reading the input,
     * closes it and sends the stop marker to all outputs
     */
    public void stopReading() {
        running = false;
    }

    public void start() {
        running = true;
        for (ByteOutputThread byteOutput : outputs) {
            byteOutput.start();
        }
        Thread inputPumpThread = new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                try {
                    pump();
                } catch (IOException e) {
                    if (errorListener != null) {
                        errorListener.onInputError(e);
                    }
                }
            }
        });
        inputPumpThread.start();
    }

    public boolean isReading() {
        return running;
    }

    public void stopAll() {
        stopReading();
        stopOutputs();
    }

    /**
     * Runs on the pump thread until stopReading() clears the flag, the stream ends or a read
     * fails, then closes the input and queues STOP to every output so each can finish what it
     * already queued.
     */
    private void pump() throws IOException {
        try {
            while (running) {
                // A blocking read is not interrupted by stopReading(), so the loop only notices the
                // flag after the current read returns.
                int len = input.read(readBuffer);
                // A negative count means end of stream; a zero count is legal and is skipped so no
                // empty buffer is queued.
                if (len < 0) {
                    break;
                }
                if (len > 0) {
                    distributeBytes(readBuffer, len);
                }
            }
        } finally {
            // Signal all outputs to stop
            for (ByteOutputThread out : outputs) {
                out.getInputQueue().offer(ByteOutputThread.STOP);
            }
            input.close();
        }
    }

    /**
     * Each output gets its own pooled copy of the chunk, because outputs release or forward
     * buffers on their own schedule and must never share one.
     */
    private void distributeBytes(byte[] buffer, int lenLimit) {
        for (ByteOutputThread out : outputs) {
            ByteBuffer byteBuffer = ByteBufferPool.getInstance().getBuffer(lenLimit);
            // The copy leaves position at lenLimit; setting limit to that position and rewinding
            // gives a buffer readable from 0 to lenLimit, for example 0 to 640 for a 640 byte
            // read.
            byteBuffer.put(buffer, 0, lenLimit);
            ((Buffer) byteBuffer).limit(byteBuffer.position());
            ((Buffer) byteBuffer).rewind();
            out.getInputQueue().offer(byteBuffer);
        }
    }

    /**
     * Interrupts output threads without queuing STOP, so outputs may stop before draining chunks
     * already queued.
     */
    private void stopOutputs() {
        for (ByteOutputThread out : outputs) {
            out.interrupt();
        }
    }

    public static class Builder {

        private final Set<ByteOutput> byteOutputs = new HashSet<>();
        private final InputStream input;
        private ErrorListener errorListener;

        public Builder(InputStream input) {
            this.input = input;
        }

        public Builder output(ByteOutput output) {
            byteOutputs.add(output);
            return this;
        }

        public Builder errorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public ByteSplitter build() {
            return new ByteSplitter(this);
        }
    }

    public interface ErrorListener {

        void onInputError(Exception e);
    }
}
