/*
 * Runs one ByteOutput on its own thread. Producers put buffers on the queue, and the loop hands
 * them on in arrival order until it takes the STOP marker or the thread is interrupted. onStart
 * runs before the first buffer and onStop runs last.
 */
package com.pelrorio.voice.android.sdk.bytesplitter;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Feeds one ByteOutput from its own queue on its own thread, until STOP or an interrupt.
 */
public class ByteOutputThread extends Thread {
    public static final ByteBuffer STOP = ByteOutput.STOP;

    private final ByteOutput output;
    private final BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<>();

    public ByteOutputThread(ByteOutput output) {
        this.output = output;
    }

    public BlockingQueue<ByteBuffer> getInputQueue() {
        return inputQueue;
    }

    @Override
    public void run() {
        output.onStart();
        try {
            while (!isInterrupted()) {
                ByteBuffer buffer = inputQueue.take();
                // The comparison is by identity, so only the shared STOP instance ends the loop;
                // any other empty buffer is passed on as data.
                if (buffer == STOP) break;
                output.onBytes(buffer);
            }
        } catch (InterruptedException ignored) {
        } finally {
            // Placed in finally so onStop also runs when take is interrupted.
            output.onStop();
        }
    }
}
