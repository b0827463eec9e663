/*
 * Forwards audio to a connection's audio queue as a WAV stream. onStart queues a 16-bit mono PCM
 * header at VoiceSearch.SAMPLE_RATE, onBytes passes each buffer on unchanged, and onStop queues
 * the STOP marker so the consumer knows the stream has ended.
 */
package com.pelrorio.voice.android.sdk.impl;

import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.java.audio.WavHeader;
import com.pelrorio.voice.java.audio.WavHeaderFactory;
import com.pelrorio.voice.java.audio.WavHeaderUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class WavEncoderRunner implements ByteOutput {

    private final BlockingQueue<ByteBuffer> outputQueue;

    public WavEncoderRunner(BlockingQueue<ByteBuffer> outputQueue) {
        this.outputQueue = outputQueue;
    }

    @Override
    public void onStart() {
        WavHeader wavHeader;
        try {
            wavHeader = WavHeaderFactory.createPCM16MonoHeader(VoiceSearch.SAMPLE_RATE);
            byte[] wavHeaderBytes = WavHeaderUtil.write(wavHeader);
            outputQueue.offer(ByteBuffer.wrap(wavHeaderBytes));
        } catch (WavHeaderUtil.WavHeaderFactoryException e) {
            throw new RuntimeException("Error writing out wav header, this should never happen");
        }
    }

    @Override
    public void onBytes(ByteBuffer buffer) {
        // The buffer is not returned to ByteBufferPool here; it goes on through the queue to
        // whoever drains it.
        outputQueue.offer(buffer);
    }

    @Override
    public void onStop() {
        outputQueue.offer(ByteOutput.STOP);
    }
}
