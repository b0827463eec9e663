/*
 * Writes the audio it receives to a file as a WAV stream. onStart opens the file and writes a
 * 16-bit mono PCM header for the given sample rate, onBytes appends each buffer's bytes and
 * returns the buffer to the pool, and onStop flushes and closes the stream. Errors at any step go
 * to the ErrorListener instead of being thrown. The calls must come in that order, since only
 * onStart creates the stream.
 */
package com.pelrorio.voice.android.sdk.impl;

import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.pelrorio.voice.java.audio.WavHeader;
import com.pelrorio.voice.java.audio.WavHeaderFactory;
import com.pelrorio.voice.java.audio.WavHeaderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * {@link ByteOutput} implementation writing PCM bytes into file.
 * Saved data are valid WAV file.
 */
public class FileByteOutput implements ByteOutput {

    private final File outputFile;
    private final int sampleRate;
    private final ErrorListener errorListener;
    private FileOutputStream fos;

    public FileByteOutput(File outputFile, int sampleRate, ErrorListener errorListener) {
        this.outputFile = outputFile;
        this.sampleRate = sampleRate;
        this.errorListener = errorListener;
    }

    public void onStart() {
        try {
            fos = new FileOutputStream(outputFile);
            WavHeader wavHeader = WavHeaderFactory.createPCM16MonoHeader(sampleRate);
            byte[] bytesWavHeader = WavHeaderUtil.write(wavHeader);
            fos.write(bytesWavHeader);
        } catch (WavHeaderUtil.WavHeaderFactoryException | IOException e) {
            // If opening fails, fos stays null and the later onBytes and onStop calls write
            // nothing.
            errorListener.onException(e);
        }
    }

    public void onBytes(ByteBuffer buffer) {
        try {
            if (fos != null) {
                // Writes bytes from index 0 up to limit. ByteSplitter rewinds its buffers and sets
                // limit to the count read, so a 1024-byte read writes 1024 bytes.
                fos.write(buffer.array(), 0, buffer.limit());
            }
        } catch (IOException e) {
            errorListener.onException(e);
        } finally {
            // The buffer is released in finally so it goes back to the pool even when the write
            // throws or the file never opened.
            ByteBufferPool.getInstance().releaseBuffer(buffer);
        }
    }

    public void onStop() {
        try {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        } catch (IOException e) {
            errorListener.onException(e);
        }
    }

    public interface ErrorListener {

        void onException(Exception e);
    }
}
