package com.pelrorio.voice.android.sdk.impl;

import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.pelrorio.voice.android.sdk.util.Pcm;

import java.nio.ByteBuffer;

/**
 * Class receives incoming bytes and calculates current volume.
 * Current volume may be retrieved using {@link CalculateVolumeByteOutput#getVolume()}
 */
public class CalculateVolumeByteOutput implements ByteOutput {

    private volatile int volume;

    @Override
    public void onStart() {

    }

    @Override
    public void onBytes(ByteBuffer buffer) {
        // Uses position and limit as the range within the backing array, so it relies on the
        // splitter handing over rewound buffers.
        volume = Pcm.computeVolume(buffer.array(), buffer.position(), buffer.limit());
        // This output owns the buffer it receives and must return it to the pool, otherwise the
        // pool cannot reuse it.
        ByteBufferPool.getInstance().releaseBuffer(buffer);
    }

    @Override
    public void onStop() {

    }

    public int getVolume() {
        return volume;
    }
}
