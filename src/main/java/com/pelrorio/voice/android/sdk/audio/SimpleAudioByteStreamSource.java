/*
 * Exposes microphone audio as an InputStream. The first read creates and starts an AudioRecord,
 * later reads pull PCM bytes from that same record, and close stops and releases it. After close,
 * the field is null again, so another read would open a new recording.
 */
package com.pelrorio.voice.android.sdk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.pelrorio.voice.android.sdk.VoiceSearch;

import java.io.IOException;
import java.io.InputStream;

/**
 * The microphone as a stream of 16 kHz mono 16-bit PCM; recording starts at the first read and
 * ends on close.
 */
public class SimpleAudioByteStreamSource extends InputStream {
    private AudioRecord audioRecord;

    private AudioRecord getRecord() throws IOException {
        if (audioRecord == null) {
            // getMinBufferSize can return a small value or a negative error code. Taking the max
            // with 4096 keeps the buffer at 4096 bytes or more.
            int bufferSize = AudioRecord.getMinBufferSize(VoiceSearch.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, VoiceSearch.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
            // A record that failed to initialize cannot record, so the failure is reported as an
            // IOException before startRecording is reached.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("AudioRecord is not initialized");
            }
            audioRecord.startRecording();
        }
        return audioRecord;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking maps the byte to 0..255, so a byte 0xFF returns 255 and is not mistaken for the
        // end-of-stream value -1.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = getRecord().read(buffer, offset, length);
        // AudioRecord reports failures as negative return codes rather than exceptions, so they
        // are turned into IOException here.
        if (read < 0) {
            throw new IOException("AudioRecord read failed: " + read);
        }
        return read;
    }

    @Override
    public void close() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            // Nulling the field makes a second close do nothing and lets a later read start over.
            audioRecord = null;
        }
    }
}
