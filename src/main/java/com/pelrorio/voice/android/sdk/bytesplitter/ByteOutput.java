package com.pelrorio.voice.android.sdk.bytesplitter;

import java.nio.ByteBuffer;

/**
 * One consumer of the audio a ByteSplitter reads. It owns each buffer it gets.
 */
public interface ByteOutput {
    /**
     * Marks the end of the audio in a queue of buffers; compared by identity.
     */
    ByteBuffer STOP = ByteBuffer.allocate(0);

    /**
     * Called once on the feeding thread, before any onBytes. onStop follows once, after the last
     * buffer.
     */
    void onStart();

    void onBytes(ByteBuffer buffer);

    void onStop();
}
